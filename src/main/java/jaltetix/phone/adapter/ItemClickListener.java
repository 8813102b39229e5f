/*
 * Callback receiving the adapter position of a clicked row in a list.
 */
package jaltetix.phone.adapter;

public   interface ItemClickListener {

    public void onItemClick(int position);
}

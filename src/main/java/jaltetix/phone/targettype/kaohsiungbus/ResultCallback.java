package jaltetix.phone.targettype.kaohsiungbus;

/**
 * Callback interface.
 *
 */

public interface ResultCallback
{	
	/**
	 * Called with a string result. CatalogParser passes its source URL once parsing ends.
	 */
	void onResult(String result);
}

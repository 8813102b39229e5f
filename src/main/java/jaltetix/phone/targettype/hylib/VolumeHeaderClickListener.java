/*
 * Set as the volume adapter's listener, it sets the confirm menu item to the checked count plus
 * the title (two checked gives "2" + title). While any volume is checked it paints the action bar
 * with a solid #002e3e gradient; otherwise it restores the header image.
 */
package jaltetix.phone.targettype.hylib;

import android.view.View;

import jaltetix.phone.app.AppConfig;

final class VolumeHeaderClickListener
        implements View.OnClickListener {
    final ReserveBookFragment fragment;

    VolumeHeaderClickListener(ReserveBookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.menuItem.setTitle(fragment.multiChoiceAdapter.checkedCount + fragment.title);
        if (fragment.multiChoiceAdapter.checkedCount > 0)
            AppConfig.setActionBarBackground(fragment.getActivity(), ReserveBookFragment.createGradientBackground("#002e3e", "#002e3e"));
        else
            fragment.cancelAction();
    }
}

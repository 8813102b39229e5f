/*
 * Forwards a click on the site button to the pickup spinner with performClick, so its dropdown
 * opens as if the spinner were tapped.
 */
package jaltetix.phone.targettype.hylib;

import android.view.View;

final class SiteButtonClickListener
        implements View.OnClickListener {
    final ReserveBookFragment fragment;

    SiteButtonClickListener(ReserveBookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.pickupSpinner.performClick();
    }
}

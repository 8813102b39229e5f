/*
 * Spinner listener for ReserveBookFragment's pickup sites. On each selection it stores the
 * position in the fragment and shows that option's "text" in the site label. When the selection is
 * cleared, nothing changes.
 */
package jaltetix.phone.targettype.hylib;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

final class PickupSiteSelectedListener implements AdapterView.OnItemSelectedListener {
    final ReserveBookFragment fragment;

    PickupSiteSelectedListener(ReserveBookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fragment.selectedPosition = position;
        Map option = (Map)fragment.pickupOptions.get(position);
        fragment.siteNameText.setText(option.get("text").toString());
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}

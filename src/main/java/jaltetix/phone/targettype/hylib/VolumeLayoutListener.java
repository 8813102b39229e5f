/*
 * Sizes the volume ListView to the total height of all its rows. On the first global layout it
 * measures each adapter row at the content width minus 50 dp, sums the heights, adds 40 dp and the
 * divider heights, and sets the result as the list height. The fragment's volumeLayoutDone flag
 * prevents a second pass. The listener then unregisters itself.
 */
package jaltetix.phone.targettype.hylib;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;

final class VolumeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ReserveBookFragment fragment;
    final ListView listView;

    VolumeLayoutListener(ReserveBookFragment fragment, ListView listView) {
        this.fragment = fragment;
        this.listView = listView;
    }

    @Override
    public final void onGlobalLayout() {
        if (!fragment.volumeLayoutDone) {
            int dfs = 0;
            fragment.volumeLayoutDone = true;

            // Measure every row so the list can be given its full height
            double d = fragment.getResources().getDisplayMetrics().density;

            new StringBuilder("contentView.getWidth() = ").append(fragment.contentView2.getWidth());
            int i = fragment.contentView2.getWidth();

            new StringBuilder("multiChoiceListViewAdapter.getCount() = ").append(fragment.multiChoiceAdapter.getCount());
            // For example, a 360 px wide view at density 2.0 measures rows at 260 px.
            i -= (int) (50.0 * d);
            for (int j = 0; j < fragment.multiChoiceAdapter.getCount(); j++) {
                View view = fragment.multiChoiceAdapter.getView(j, null, this.listView);
                if ((view instanceof ViewGroup)) {
                    // -2 is WRAP_CONTENT for both dimensions.
                    view.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
                }
                view.setId(j);
                // 1073741824 is MeasureSpec.EXACTLY for the width and 0 is UNSPECIFIED for the
                // height, so each row reports its natural height at that width.
                view.measure(View.MeasureSpec.makeMeasureSpec(i, 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
                dfs += view.getMeasuredHeight();
            }

            //這里添加选择框的高度-------------------STARTING
            int k = (int) (dfs + 40.0D * d);
            // For example, four rows totalling 300 px at density 2.0 give 380, and three 2 px
            // dividers bring the height to 386.
            k = k + this.listView.getDividerHeight() * (fragment.multiChoiceAdapter.getCount() - 1);
            ViewGroup.LayoutParams layoutParams = this.listView.getLayoutParams();
            layoutParams.height = k;
            this.listView.setLayoutParams(layoutParams);
        }
        // Removal runs on every call, so later layouts never reach this listener;
        // removeGlobalOnLayoutListener is the name before API 16.
        if (Build.VERSION.SDK_INT >= 16)
            this.listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        else
            this.listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}

/*
 * Handles both buttons of the reader-app download prompt for the fragment it holds. The positive
 * button launches an ACTION_VIEW intent on a market: details URI through that fragment. Every
 * button, positive or not, then dismisses the dialog.
 */
package jaltetix.phone.targettype.hylib;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Answer to "download the reader app?": yes opens its store page, no closes the dialog.
 */
final class HyReadDownloadListener implements DialogInterface.OnClickListener {
    final HyLibSpecialClassInfoFragment fragment;

    HyReadDownloadListener(HyLibSpecialClassInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hyread.reader.v3")));
        }
        dialog.dismiss();
    }
}

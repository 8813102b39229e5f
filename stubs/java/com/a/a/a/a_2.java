/*
 * Shows an AlertDialog built from public fields set beforehand; the positive and neutral buttons
 * have no listener, so pressing them only dismisses it.
 */
package com.a.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the update checker's dialog: show() builds an AlertDialog from j (title),
 * k_2 (message), m (update button, which opens nothing: there is no store here) and l_2 (dismiss
 * button, whose listener is s); n would name a third button and w makes it cancelable.
 */
public class a_2 {
    /** Stand-in for the bar form of the message, which this stand-in never shows. */
    public static class Bar {
        public boolean isShown() {
            return false;
        }

        public void dismiss() {
        }
    }

    public com.a.a.a.a.b_2 c;
    public String j, k_2, m, l_2, n;
    public DialogInterface.OnClickListener s;
    public Boolean w;
    public AlertDialog u;
    public Bar v;
    private final Context context;

    public a_2(Context context) {
        this.context = context;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(j)
                .setMessage(k_2)
                .setPositiveButton(m, null)
                .setNegativeButton(l_2, s)
                .setCancelable(Boolean.TRUE.equals(w));
        if (n != null) builder.setNeutralButton(n, null);
        u = builder.show();
    }
}

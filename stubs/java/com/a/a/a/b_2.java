/*
 * The listener field b is read only when the task finishes, so it may be set after a() is called.
 * When b is null the result is dropped.
 */
package com.a.a.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

/**
 * Stand-in for the store update checker. There is no app store here, so the newest version it
 * finds is the installed one: b.a(update, false) reports it, or b.a() when the package can't be
 * read.
 */
public class b_2 {
    public interface b_3 {
        void a(com.a.a.a.c.b_2 update, Boolean isUpdateAvailable);

        void a();
    }

    public b_3 b;
    public AsyncTask<Void, Void, com.a.a.a.c.b_2> d_3;
    private final Context context;

    public b_2(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Starts the check; the listener hears from it on the main thread. */
    public void a() {
        d_3 = new AsyncTask<Void, Void, com.a.a.a.c.b_2>() {
            @Override
            protected com.a.a.a.c.b_2 doInBackground(Void... params) {
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    com.a.a.a.c.b_2 update = new com.a.a.a.c.b_2();
                    update.a = info.versionName;
                    update.b = info.versionCode;
                    return update;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(com.a.a.a.c.b_2 update) {
                if (b == null) return;
                if (update == null) b.a();
                else b.a(update, Boolean.FALSE);
            }
        };
        d_3.execute();
    }
}

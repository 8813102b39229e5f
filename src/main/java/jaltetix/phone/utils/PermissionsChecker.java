/*
 * Checks and requests run-time permissions on behalf of either a fragment or an activity.
 * requestMissingPermissions asks only for the names not yet granted, routing the request through
 * the fragment when one was given so that the fragment's result callback receives it.
 * hasUngrantedPermissions rechecks a list afterwards.
 */
package jaltetix.phone.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests run-time permissions for a fragment or an activity.
 */
public final class PermissionsChecker
{
    private Context context;
    private Fragment fragment;

    private final String logTag = "PermissionsCheckTool";

    /**
     * Request code passed with every permission request, to be matched in the result callback.
     */
    public final int requestCode = 1;
    public final int settingsRequestCode = 2;

    /**
     * When a fragment is given, its context is used and the context argument is ignored; otherwise
     * the context must be an Activity for requests to be made.
     */
    public PermissionsChecker(Context context, Fragment fragment)
    {
        this.fragment = fragment;

        if (this.fragment != null)
        {
            // getContext returns null for a fragment that is not attached, so the fragment must be
            // attached at construction.
            this.context = this.fragment.getContext();
        }
        else
        {
            this.context = context;
        }
    }

    @RequiresApi(api = 23)
    public final boolean requestMissingPermissions(String[] permissions)
    {
        List<String> requestPermissionItems = new ArrayList<>();

        for (int ii = 0; ii < permissions.length; ii++)
        {
            int ret = ActivityCompat.checkSelfPermission(this.context, permissions[ii]);

            if (ret != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissionItems.add(permissions[ii]);
            }
        }

        // Returns true once a request has been issued and false when every name is already
        // granted, including for an empty array.
        if (requestPermissionItems.size() != 0)
        {
            String[] missingPermissions = new String[requestPermissionItems.size()];

            for (int jj = 0; jj < missingPermissions.length; jj++)
            {
                missingPermissions[jj] = requestPermissionItems.get(jj);
            }

            if (fragment != null)
            {
                fragment.requestPermissions(missingPermissions, requestCode);
            }
            else
            {
                ActivityCompat.requestPermissions((Activity)context, missingPermissions, requestCode);
            }

            return true;
        }

        return false;
    }

    /**
     * True when any listed permission is still not granted according to the current check; an
     * empty array gives false.
     */
    public final boolean hasUngrantedPermissions(String[] permissions, int[] grantResults)
    {
        List<String> result = new ArrayList<>();

        for (int ii = 0; ii < permissions.length; ii++)
        {
            int r = ActivityCompat.checkSelfPermission(this.context, permissions[ii]);

            if (r != PackageManager.PERMISSION_GRANTED)
            {
                result.add(permissions[ii]);
            }
        }

        if (result.size() == 0)
        {
            return false;
        }

        return true;
    }
}

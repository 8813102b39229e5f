/*
 * A Glide module that makes Glide store its request for each view under the R.id.glide_tag id,
 * leaving the view's plain tag free for app use such as ViewHolder tags. Glide accepts this
 * setting only before its first request.
 */
package jaltetix.phone.utils;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;

import jaltetix.phone.app.R;

public class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        com.bumptech.glide.request.target.ViewTarget.setTagId(R.id.glide_tag);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Keeps the base class's manifest parsing setting unchanged.
        return super.isManifestParsingEnabled();
    }

}

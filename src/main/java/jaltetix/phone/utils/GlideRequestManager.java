/*
 * A request manager subclass that turns every options object it is given into a
 * GlideRequestOptions and hands out GlideRequestBuilder instances.
 */
package jaltetix.phone.utils;

import android.content.Context;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

final public class GlideRequestManager extends com.bumptech.glide.k {

    public GlideRequestManager(@NonNull com.bumptech.glide.c_2 glide, @NonNull com.bumptech.glide.c.h lifecycle,
                          @NonNull com.bumptech.glide.c.m requestTracker,
                          @NonNull Context context) {
        super(glide, lifecycle, requestTracker, context);
    }

    @Override
    public final void a(@NonNull com.bumptech.glide.f.f toSet) {
        // Options already of the custom type pass through; any other options are copied onto a new
        // GlideRequestOptions with applyOptions first.
        if (toSet instanceof GlideRequestOptions) {
            super.a(toSet);
        } else {
            super.a(new GlideRequestOptions().applyOptions(toSet));
        }
    }

    @Override
    @CheckResult
    @NonNull
    public final com.bumptech.glide.j a(@NonNull Class resourceClass) {
        // Passes the inherited fields a and b, together with this manager, to the builder.
        return new GlideRequestBuilder<>(a, this, resourceClass, b);
    }
}

/*
 * An options subclass whose overrides call the superclass and cast the result back, so chained
 * option calls return GlideRequestOptions.
 */
package jaltetix.phone.utils;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

public final class GlideRequestOptions extends com.bumptech.glide.f.f implements Cloneable {

    @CheckResult
    @NonNull
    @Override
    public final com.bumptech.glide.f.a_2 b(@NonNull com.bumptech.glide.f.a_2 other) {
        // Redirected to applyOptions, which calls super.b and narrows the result.
        return applyOptions(other);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions applyOptions(@NonNull com.bumptech.glide.f.a_2<?> other) {
        return (GlideRequestOptions) super.b(other);
    }

    @CheckResult
    @Override
    public final Object clone() throws CloneNotSupportedException {
        // clone returns super.b() cast to this type, not Object.clone.
        return (GlideRequestOptions) super.b();
    }
    
}

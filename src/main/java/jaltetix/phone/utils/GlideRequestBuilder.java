/*
 * A request builder subclass whose overrides each call the superclass method with the same
 * arguments and cast the result to GlideRequestBuilder, so chained calls keep this subtype. The
 * cast is unchecked for TranscodeType; if the superclass returned another class, it would throw
 * ClassCastException. GlideRequestManager creates instances through the package-private
 * constructor.
 */
package jaltetix.phone.utils;

import android.content.Context;

import androidx.annotation.CheckResult;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.g_2;

public final class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.j implements Cloneable {
    @CheckResult
    @NonNull
    @Override
    public final com.bumptech.glide.j a(@NonNull com.bumptech.glide.f.a_2 options) {
        // Options go through applyOptionsInternal, which calls the superclass a with them.
        return applyOptionsInternal(options);
    }

    @CheckResult
    @NonNull
    @Override
    public final com.bumptech.glide.f.a_2 b(@NonNull com.bumptech.glide.f.a_2 other) {
        // This b also goes through applyOptionsInternal, so it reaches the superclass a, not b.
        return applyOptionsInternal(other);
    }

    /**
     * Package-private, so only code in this package can create one; all arguments pass unchanged
     * to the superclass.
     */
    GlideRequestBuilder(@NonNull com.bumptech.glide.c_2 glide, @NonNull com.bumptech.glide.k requestManager,
               @NonNull Class transcodeClass,
               @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @CheckResult
    @NonNull
    private GlideRequestBuilder<TranscodeType> applyOptionsInternal(@NonNull com.bumptech.glide.f.a_2<?> other) {
        // The single narrowing point shared by both option overrides.
        return (GlideRequestBuilder<TranscodeType>) super.a(other);
    }

    @CheckResult
    @Override
    public final com.bumptech.glide.j a() {
        // Returns the superclass's no-argument a, cast to this type.
        return (GlideRequestBuilder<TranscodeType>) super.a();
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.j a(@Nullable String s) {
        // The string is forwarded unchanged and may be null.
        return (GlideRequestBuilder<TranscodeType>) super.a(s);
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.j a(@Nullable Object o) {
        // Any object, including null, is forwarded unchanged.
        return (GlideRequestBuilder<TranscodeType>) super.a(o);
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.j b(@Nullable com.bumptech.glide.f.e transcodeRequestListener) {
        // Same pattern as the a overload below: forward the listener, then narrow.
        return (GlideRequestBuilder<TranscodeType>) super.b(transcodeRequestListener);
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.j a(@Nullable com.bumptech.glide.f.e transcodeRequestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.a(transcodeRequestListener);
    }


    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.j a(@NonNull com.bumptech.glide.l transitionOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.a(transitionOptions);
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 a(@NonNull com.bumptech.glide.load.m transformation) {
        // Returns a_2 by signature, but the cast still requires the superclass to return this
        // builder type.
        return (GlideRequestBuilder<TranscodeType>) super.a(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 f() {
        return (GlideRequestBuilder<TranscodeType>) super.f();
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 e() {
        return (GlideRequestBuilder<TranscodeType>) super.e();
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 d() {
        return (GlideRequestBuilder<TranscodeType>) super.d();
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 c() {
        return (GlideRequestBuilder<TranscodeType>) super.c();
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 a(@NonNull com.bumptech.glide.load.d.a.l strategy) {
        // Two a overloads take differently typed strategy arguments; overload resolution picks by
        // the parameter type.
        return (GlideRequestBuilder<TranscodeType>) super.a(strategy);
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 a(@NonNull Class resourceClass) {
        return (GlideRequestBuilder<TranscodeType>) super.a(resourceClass);
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 a(@NonNull com.bumptech.glide.load.h option,
                                          @NonNull Object value) {
        return (GlideRequestBuilder<TranscodeType>) super.a(option, value);
    }

    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 b() {
        // b() calls the superclass's no-argument a(), the same call as a() above.
        return (GlideRequestBuilder<TranscodeType>) super.a();
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 a(@NonNull com.bumptech.glide.load.g option) {
        return (GlideRequestBuilder<TranscodeType>) super.a(option);
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 a(int width, int height) {
        // Width and height are forwarded without checks here.
        return (GlideRequestBuilder<TranscodeType>) super.a(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 b(boolean flag) {
        return (GlideRequestBuilder<TranscodeType>) super.b(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 a(@NonNull g_2 priority) {
        return (GlideRequestBuilder<TranscodeType>) super.a(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 a(@NonNull com.bumptech.glide.load.b.j strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.a(strategy);
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 a(boolean flag) {
        return (GlideRequestBuilder<TranscodeType>) super.a(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public final com.bumptech.glide.f.a_2 a(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // FloatRange is only a lint hint, so values outside 0.0 to 1.0 are not rejected here.
        return (GlideRequestBuilder<TranscodeType>) super.a(sizeMultiplier);
    }

    @CheckResult
    @Override
    public final Object clone() throws CloneNotSupportedException {
        // clone delegates to the superclass's no-argument a() instead of Object.clone, and never
        // throws CloneNotSupportedException itself.
        return (GlideRequestBuilder<TranscodeType>) super.a();
    }

}

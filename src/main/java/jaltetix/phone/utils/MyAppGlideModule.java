package jaltetix.phone.utils;

import android.content.Context;

import com.bumptech.glide.d_2;

import jaltetix.phone.app.R;

public class MyAppGlideModule extends com.bumptech.glide.d.a_2 {

    @Override
    public void a(Context context, d_2 builder) {
        super.a(context, builder);
        com.bumptech.glide.f.a.i.a(R.id.glide_tag);
    }

    @Override
    public boolean c() {
        return super.c();
    }

}

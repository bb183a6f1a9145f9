/*
 * Banner image loader that hands each path to Glide, which fills the ImageView and shows the ktt
 * mipmap until the image arrives.
 */
package com.fenvenex.xxyysngt.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fenvenex.xxyysngt.R;
import com.youth.banner.loader.ImageLoader;

public class GlideImageLoader extends ImageLoader {
    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        // The application context keeps the request from being tied to any one Activity.
        Glide.with(context.getApplicationContext())
                .load(path)
                .apply(new RequestOptions().placeholder(R.mipmap.ktt))
                .into(imageView);
    }
}

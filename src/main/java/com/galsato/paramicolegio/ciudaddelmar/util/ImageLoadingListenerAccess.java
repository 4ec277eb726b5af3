package com.galsato.paramicolegio.ciudaddelmar.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galsato.paramicolegio.ciudaddelmar.R;

/**
 * Fades the sponsor image back in once the next one is loaded. The caller leaves the view faded
 * out (fillAfter), so this also runs when loading fails or is cancelled, or the banner would stay
 * blank.
 */
public class ImageLoadingListenerAccess extends SimpleImageLoadingListener {

    private Context context;
    private ImageView imageView;

    public ImageLoadingListenerAccess(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        fadeIn();
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        fadeIn();
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        fadeIn();
    }

    private void fadeIn() {
        // Starting a new animation replaces the faded-out one kept by fillAfter.
        Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
        imageView.startAnimation(fadeIn);
    }
}

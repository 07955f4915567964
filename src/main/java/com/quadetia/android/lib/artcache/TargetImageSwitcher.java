/*
 * Shows Picasso results with an optional cross-fade between the old and new image. As a Picasso
 * Target it receives each loaded bitmap, sets the in and out animations from the fade mode and the
 * load source, then swaps in a BitmapDrawable. As a ViewFactory it builds the ImageView children
 * using the stored scale type.
 */
package com.quadetia.android.lib.artcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class TargetImageSwitcher extends ImageSwitcher implements ViewSwitcher.ViewFactory, Target {

    public enum FADE {
        FADE_ON,
        FADE_IF_NOT_CACHED,
        FADE_OFF
    }

    /**
     * Null until setFade is called; onBitmapLoaded then treats it as FADE_IF_NOT_CACHED and stores
     * that value.
     */
    public FADE fade;

    /**
     * Only affects ImageViews built by makeView after it is set.
     */
    ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    public TargetImageSwitcher(final Context context) {
        super(context);
    }

    public TargetImageSwitcher(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleType(final ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setFade(final FADE fade) {
        this.fade = fade;
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
        if (fade == null) {
            fade = FADE.FADE_IF_NOT_CACHED;
        }
        switch (fade) {
            case FADE_IF_NOT_CACHED:
                // A memory hit shows the image with no animation, while disk or network loads fade
                // in.
                if (from.equals(Picasso.LoadedFrom.MEMORY)) {
                    setInAnimation(null);
                    setOutAnimation(null);
                } else {
                    setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
                    setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
                }
                break;
            case FADE_ON:
                setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
                setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
                break;
            case FADE_OFF:
                setInAnimation(null);
                setOutAnimation(null);
                break;
        }
        setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * Failures and load start change nothing, so the current image stays until a bitmap arrives.
     */
    @Override
    public void onBitmapFailed(final Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(final Drawable placeHolderDrawable) {

    }

    @Override
    public View makeView() {
        final ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(scaleType);
        // Each child takes the switcher's own layout width and height, so getLayoutParams must be
        // non-null when views are made.
        imageView.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height));
        return imageView;
    }
}

/*
 * Loads art images from the API's art endpoint through Picasso and hands each result to a
 * TargetImageSwitcher. The public fetchDrawable records the fade mode on the target, then picks a
 * private loader by FLAG. Each loader builds the URL with getUrlFromFilename and then either loads
 * plainly, bypasses the memory cache, or attaches one of three nested Transformation classes that
 * replace the decoded bitmap with a blurred, circular or darkened copy. The only shared state is
 * the lazily built no-cache Picasso instance.
 */
package com.quadetia.android.lib.artcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.quadetia.android.lib.api.QuadetiaClient;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.artcache.imagetype.ImageType;
import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

/**
 * Used to fetch bitmaps for each image. The returned drawable is created via
 * Picasso for loading and cacheing and is supplied to the class loading it
 * via a callback.
 */

public class DrawableManager {

    /**
     * Selects which loader fetchDrawable uses; NONE and any value not matched in the switch give a
     * plain cached load.
     */
    public enum FLAG {
        NONE,
        BLUR,
        CIRCLE,
        DARKEN,
        NO_CACHE
    }

    /**
     * The fetch function used to create the bitmap to be used in the image
     * view.
     *
     * @param type   - the type of image this is
     * @param key    - The filename for the image
     * @param target - The Target that will receive the bitmap. This object
     *               must hold a reference to the image view being used
     * @param fade   - determines if the image should fade in the target view. Valid
     *               options are FADE_ON, FADE_IF_NOT_CACHED, and FADE_OFF.
     * @param flag   - determines the operation to transform the image.
     */
    public static void fetchDrawable(Context context, ImageType type, String key, TargetImageSwitcher target, TargetImageSwitcher.FADE fade, FLAG flag) {
        // The fade is stored before the load starts because Picasso may call onBitmapLoaded at
        // once when the image is already in memory.
        target.setFade(fade);

        // flag is optional but we set to NONE if null
        flag = flag == null ? FLAG.NONE : flag;
        // Switching on a null enum would throw NullPointerException, hence the NONE substitution
        // above; default sits with NONE so any unlisted value falls through to the plain load.
        switch (flag) {
            default:
            case NONE:
                fetchDrawable(context, type, key, target);
                break;
            case BLUR:
                fetchBlurDrawable(context, type, key, target);
                break;
            case NO_CACHE:
                fetchDrawableNoCache(context, type, key, target);
                break;
            case CIRCLE:
                fetchCircleDrawable(context, type, key, target);
                break;
            case DARKEN:
                fetchDarkenedDrawable(context, type, key, target);
                break;
        }
    }

    /**
     * Uses Picasso's shared instance, so results go through its default memory cache.
     */
    private static void fetchDrawable(final Context context, final ImageType type, final String key, final Target target) {
        Picasso.with(context)
                .load(getUrlFromFilename(context, type, key))
                .into(target);
    }

    private static Picasso sNoCachePicasso;

    private static void fetchDrawableNoCache(final Context context, final ImageType type, final String key, final Target target) {
        // Builds one shared Picasso instance with no memory cache on first use. The result is never
        // served from memory, so FADE_IF_NOT_CACHED always fades here.
        if (sNoCachePicasso == null) {
            // The application context keeps this long-lived instance from holding on to the
            // caller's context.
            final Picasso.Builder builder = new Picasso.Builder(context.getApplicationContext());
            sNoCachePicasso = builder.memoryCache(Cache.NONE).build();
        }
        final Picasso picasso = sNoCachePicasso;
        picasso.load(getUrlFromFilename(context, type, key))
                .into(target);
    }

    private static void fetchBlurDrawable(final Context context, final ImageType type, final String key, final Target target) {

        Picasso.with(context)
                .load(getUrlFromFilename(context, type, key))
                .transform(new BlurTransformation(context))
                .into(target);
    }

    private static void fetchCircleDrawable(final Context context, final ImageType type, final String key, final Target target) {

        Picasso.with(context)
                .load(getUrlFromFilename(context, type, key))
                .transform(new CircleTransformation())
                .into(target);
    }

    private static void fetchDarkenedDrawable(final Context context, final ImageType type, final String key, final Target target) {

        Picasso.with(context)
                .load(getUrlFromFilename(context, type, key))
                .transform(new DarkenTransformation(context))
                .into(target);
    }

    /**
     * Darkens a bitmap by drawing it through a color filter onto a fresh bitmap of the same size
     * and config.
     */
    private static class DarkenTransformation implements Transformation {
        private Context context;

        public DarkenTransformation(final Context context) {
            this.context = context;
        }

        @Override
        public Bitmap transform(final Bitmap bitmap) {
            final int w = bitmap.getWidth(), h = bitmap.getHeight();
            final Bitmap bitmapResult = Bitmap.createBitmap(w, h, bitmap.getConfig());
            // Create the output drawable.
            final BitmapDrawable drawableOutput = new BitmapDrawable(context.getResources(), bitmap);
            drawableOutput.setBounds(0, 0, w, h);
            // The ARGB color is combined with each pixel in PorterDuff DARKEN mode, which keeps
            // the darker of the two values.
            final int darkenColor = 0xBB666666;
            drawableOutput.setColorFilter(darkenColor, PorterDuff.Mode.DARKEN);

            final Canvas canvasDarkened = new Canvas(bitmapResult);
            drawableOutput.draw(canvasDarkened);

            // The input is recycled only after it has been drawn; Picasso expects a transformation
            // that returns a new bitmap to recycle the one it was given.
            bitmap.recycle();
            return bitmapResult;
        }

        /**
         * Picasso adds this key to the cache key, so darkened, circled and blurred versions of the
         * same URL are cached separately.
         */
        @Override
        public String key() {
            return "darken";
        }
    }

    /**
     * Crops a bitmap to a circle on a transparent square.
     */
    private static class CircleTransformation implements Transformation {

        public CircleTransformation() {

        }

        @Override
        public Bitmap transform(final Bitmap bitmap) {

            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            // For a 200x120 bitmap size is 120, giving a 120x120 output.
            final int size = Math.min(width, height);

            final Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, size, size);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawARGB(0, 0, 0, 0);
            // Draws an opaque circle as a mask; with the later SRC_IN mode the bitmap shows only
            // where this circle was drawn, leaving the corners transparent. Center and radius use
            // integer division, so size 101 gives 50.
            canvas.drawCircle(size / 2, size / 2, size / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // Source and destination are the same rect at the origin, so the top-left size-by-size
            // square of the input is used, not a centered one; for 200x120 that is columns 0 to
            // 119.
            canvas.drawBitmap(bitmap, rect, rect, paint);
            bitmap.recycle();
            return output;
        }

        @Override
        public String key() {
            return "circle";
        }
    }

    /**
     * Blurs a bitmap with RenderScript's blur intrinsic.
     */
    private static class BlurTransformation implements Transformation {
        private Context context;

        public BlurTransformation(final Context context) {
            this.context = context;
        }

        @Override
        public Bitmap transform(final Bitmap input) {

            // The mutable copy receives the blurred pixels, since the input is recycled
            // afterwards.
            final Bitmap output = input.copy(input.getConfig(), true);
            final RenderScript renderScript = RenderScript.create(context);
            final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

            final Allocation tmpIn = Allocation.createFromBitmap(renderScript, input,
                    Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            final Allocation tmpOut = Allocation.createTyped(renderScript, tmpIn.getType());
            // The radius is in pixels; the intrinsic accepts values up to 25.
            theIntrinsic.setRadius(23);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(output);

            // Destroying the context releases the RenderScript resources created for this single
            // call.
            renderScript.destroy();
            input.recycle();
            return output;
        }

        @Override
        public String key() {
            return "blur";
        }
    }

    /**
     * Builds a new client on every call and appends type, size and key to its art endpoint; for
     * type "album", size "300" and key "abc.jpg" the result is the endpoint followed by
     * "album/300_abc.jpg".
     */
    private static String getUrlFromFilename(final Context context, final ImageType type, final String key) {
        final QuadetiaClient mApiClient = new CowbellClient.Factory().build(context);
        return mApiClient.getArtEndpoint() + type.getType() + "/" + type.getSize() + "_" + key;
    }

}

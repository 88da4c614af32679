/*
 * Loads images into ImageViews through Glide, always showing the default head image while loading
 * and on error. The circle variant adds CircleTransform, which crops the decoded bitmap to a
 * centered square and paints it through a BitmapShader as a filled circle onto a new ARGB_8888
 * bitmap. Pixels outside the circle are never drawn.
 */
package com.veltera.im.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.veltera.im.R;

public class GlideLoader {

    /**
     * 加载头像，加载中与失败时显示默认头像。
     */
    public static void LoadAvatar(Context context, String url, ImageView view) {
        Glide.with(context).load(url)
                .placeholder(R.mipmap.ic_head_default)
                .error(R.mipmap.ic_head_default)
                .into(view);
    }

    /**
     * 加载圆形头像。
     */
    public static void LoadCircleAvatar(Context context, String url, ImageView view) {
        Glide.with(context).load(url)
                .placeholder(R.mipmap.ic_head_default)
                .error(R.mipmap.ic_head_default)
                .transform(new CircleTransform(context))
                .into(view);
    }

    /**
     * 以中心为准裁成圆形。
     */
    private static class CircleTransform extends BitmapTransformation {

        CircleTransform(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // Example: a 300×200 source gives size 200, x 50 and y 0, so 50 columns are trimmed
            // from each side.
            int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
            int x = (toTransform.getWidth() - size) / 2;
            int y = (toTransform.getHeight() - size) / 2;
            Bitmap squared = Bitmap.createBitmap(toTransform, x, y, size, size);

            // outWidth and outHeight are not used; the result is always size×size of the source. A
            // pooled bitmap of that size is reused when one is available.
            Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            // Radius and center are both half the side, so the circle touches all four edges.
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            return result;
        }

        @Override
        public String getId() {
            // Glide uses this ID when caching transformed results, so every CircleTransform
            // instance shares one cache entry per image.
            return "GlideLoader.CircleTransform";
        }
    }
}

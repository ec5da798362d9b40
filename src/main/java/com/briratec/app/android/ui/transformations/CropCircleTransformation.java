/*
 * Takes the largest centred square of the source bitmap and draws it as an anti-aliased circle
 * into a square ARGB_8888 bitmap, reusing one from Glide's pool when one is free.
 */
package com.briratec.app.android.ui.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * Glide transformation class that will convert a bitmap into a circle shape, for the purpose of
 * displaying circular avatar pictures with Glide. To use it, you can add
 * .bitmap().transform(new CropCircleTransformation(context)) to any Glide builder.
 */
public class CropCircleTransformation implements Transformation<Bitmap>{
    /**
     * The pool supplies the output bitmap and is handed back through the returned resource.
     */
    private final BitmapPool mBitmapPool;

    public CropCircleTransformation(Context context) {
        this(Glide.get(context).getBitmapPool());
    }

    private CropCircleTransformation(BitmapPool pool) {
        this.mBitmapPool = pool;
    }

    @Override
    public String getId() {
        // Glide uses this id in cache keys; it has no parameters, so every instance counts as the
        // same transformation.
        return "CropCircleTransformation()";
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();
        // Example: a 200x120 source gives size 120, x 40 and y 0, so 40 pixels are cut from each
        // side.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        // The pool returns null when it has no bitmap of this size and config, so a new one is
        // created.
        Bitmap result = mBitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Translating the shader by (-x, -y) puts source pixel (x, y) at the canvas origin, which
        // centres the crop.
        if (x != 0 || y != 0) {
            // source isn't square, move viewport to center
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // A radius of half the size makes the circle touch all four edges; the corners outside it
        // are not drawn.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        return BitmapResource.obtain(result, mBitmapPool);
    }
}

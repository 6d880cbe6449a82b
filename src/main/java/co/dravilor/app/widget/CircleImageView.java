/*
 * Draws the view's drawable as a center-cropped circle inside the padded content area. onDraw
 * turns the drawable into a bitmap through toBitmap, then scales and offsets it with a shader
 * matrix so that the shorter side fills the area. It then paints a circle with that bitmap shader.
 * Drawables that are not bitmaps are rendered into a buffer bitmap that is kept between draws.
 */
package co.dravilor.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image center-cropped into a circle that fills the smaller side of
 * the content area. Set images as usual (setImageResource, setImageBitmap, UIL displayImage).
 */
public class CircleImageView extends ImageView {
    
    /**
     * Anti-aliasing smooths the circle's edge and bitmap filtering smooths the scaled image; the
     * shader on this paint is replaced on every draw.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    // Reused for drawables that are not bitmaps (colors, shapes, transitions)
    private Bitmap mBuffer;
    
    public CircleImageView(Context context) {
        super(context);
    }
    
    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn until layout gives a positive content size, or while no image is set.
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        
        Bitmap bitmap = toBitmap(drawable, width, height);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        
        // Center-crop the bitmap over the content area
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        float scale;
        float dx = 0;
        float dy = 0;
        // Cross-multiplied aspect test: when the bitmap is relatively wider than the area, height
        // sets the scale and the excess width is split evenly left and right. Example: a 200x100
        // bitmap in a 100x100 area gives scale 1 and dx -50.
        if (bw * height > width * bh) {
            scale = (float) height / (float) bh;
            dx = (width - bw * scale) * 0.5f;
        } else {
            scale = (float) width / (float) bw;
            dy = (height - bh * scale) * 0.5f;
        }
        mShaderMatrix.setScale(scale, scale);
        mShaderMatrix.postTranslate(dx + getPaddingLeft(), dy + getPaddingTop());
        
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mShaderMatrix);
        mPaint.setShader(shader);
        
        // The circle's diameter is the smaller content side, so a wide view shows a centered
        // circle with empty space on either side.
        float radius = Math.min(width, height) / 2f;
        canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, mPaint);
    }
    
    private Bitmap toBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Drawables with no positive intrinsic size, such as plain colors, are drawn at the
        // content size instead.
        if (w <= 0 || h <= 0) {
            w = width;
            h = height;
        }
        // The buffer is reallocated only when the size changes; otherwise it is cleared so the
        // previous image does not show through transparent pixels.
        if (mBuffer == null || mBuffer.getWidth() != w || mBuffer.getHeight() != h) {
            mBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } else {
            mBuffer.eraseColor(Color.TRANSPARENT);
        }
        // Draw at the buffer size, then give the drawable back the bounds ImageView set
        Rect bounds = drawable.copyBounds();
        Canvas canvas = new Canvas(mBuffer);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        drawable.setBounds(bounds);
        return mBuffer;
    }
}

/*
 * Draws its bitmap as a circle whose diameter is the smaller side of the view, using the bitmap as
 * a clamped shader on an anti-aliased circle. Non-bitmap drawables, a missing bitmap or a
 * zero-sized view fall back to the normal ImageView drawing.
 */
package si.evberen.sip.client.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its bitmap clipped to a circle; other drawables are drawn as usual.
 */
public class RoundedImageView extends ImageView {

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        // A zero size is excluded because a bitmap cannot be scaled to zero pixels.
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null
                || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }

        // For a 120 by 80 view the diameter is 80: the bitmap is scaled to 80 by 80 ignoring its
        // aspect, and a circle of radius 40 is drawn at (40, 40), at the top left.
        int diameter = Math.min(getWidth(), getHeight());
        Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), diameter, diameter, true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        float radius = diameter / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
    }
}

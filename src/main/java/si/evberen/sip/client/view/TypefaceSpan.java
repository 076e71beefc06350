/*
 * A text span that sets a font loaded from assets/fonts/<name>.ttf, with subpixel text turned on,
 * both when text is measured and when it is drawn. Loaded fonts sit in a static map keyed by font
 * name and shared by every span.
 */
package si.evberen.sip.client.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws text in a font from assets/fonts/<name>.ttf. Each font is loaded once and then reused.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    /**
     * Static, so a font loaded once is reused by every later span for the rest of the process.
     */
    private static Map<String, Typeface> typefaceCache = new HashMap<>();

    private Typeface typeface;

    public TypefaceSpan(Context context, String fontName) {
        typeface = typefaceCache.get(fontName);

        if (typeface == null) {
            // A font name x maps to the asset "fonts/x.ttf", which is then stored under x.
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + fontName + ".ttf");
            typefaceCache.put(fontName, typeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);
        // Measuring uses the same font and flag as drawing, so the width laid out matches the text
        // drawn.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}

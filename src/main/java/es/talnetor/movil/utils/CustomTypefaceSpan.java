package es.talnetor.movil.utils;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span que dibuja el texto con una fuente dada (la de iconos).
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public CustomTypefaceSpan(Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }

    /**
     * Measuring with the same typeface keeps computed widths equal to the drawn glyphs.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }
}

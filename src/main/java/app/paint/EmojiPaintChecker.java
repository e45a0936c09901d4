package app.paint;

import android.text.TextPaint;

import androidx.core.graphics.PaintCompat;

/**
 * Tells whether a paint's font can draw a text as one glyph.
 */
public final class EmojiPaintChecker {
    public static boolean hasGlyph(TextPaint paint, String text) {
        return PaintCompat.hasGlyph(paint, text);
    }
}

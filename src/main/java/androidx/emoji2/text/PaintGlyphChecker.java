/*
 * Because the buffer is thread-local, checks on different threads never share one builder, while
 * each thread reuses its own.
 */
package androidx.emoji2.text;

import android.text.TextPaint;

/**
 * The glyph check made with a paint, with one reusable text buffer per thread.
 */
public class PaintGlyphChecker implements GlyphChecker {
    public static final ThreadLocal<StringBuilder> textBuffers = new ThreadLocal<>();
    public final TextPaint paint = new TextPaint();
}

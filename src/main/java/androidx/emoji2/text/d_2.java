package androidx.emoji2.text;

import android.text.TextPaint;

/**
 * The glyph check made with a paint, with one reusable text buffer per thread.
 */
public class d_2 implements h {
    public static final ThreadLocal b = new ThreadLocal();
    public final TextPaint a = new TextPaint();
}

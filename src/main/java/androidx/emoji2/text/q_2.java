package androidx.emoji2.text;

/**
 * Receives each emoji sequence the processor finds (d, false to stop) and gives the result (i).
 */
public interface q_2 {
    boolean d(CharSequence input, int start, int end, y_2 rasterizer);

    Object i();
}

package androidx.emoji2.text;

import android.text.style.ReplacementSpan;

/**
 * The span that draws one emoji sequence.
 */
public abstract class z_2 extends ReplacementSpan {
}

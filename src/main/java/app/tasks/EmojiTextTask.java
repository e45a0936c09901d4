package app.tasks;

import android.text.TextUtils;

import androidx.emoji2.text.q_2;
import androidx.emoji2.text.y_2;

/**
 * Looks up one emoji sequence: the match that covers exactly the sequence is marked excluded
 * (flag 4) and the walk stops there.
 */
public final class EmojiTextTask implements q_2 {
    public final int kind;
    public final String sequence;

    public EmojiTextTask(int kind, String sequence) {
        this.kind = kind;
        this.sequence = sequence;
    }

    @Override
    public boolean d(CharSequence input, int start, int end, y_2 rasterizer) {
        if (TextUtils.equals(input.subSequence(start, end), this.sequence)) {
            rasterizer.c |= 4;
            return false;
        }
        return true;
    }

    @Override
    public Object i() {
        return this;
    }
}

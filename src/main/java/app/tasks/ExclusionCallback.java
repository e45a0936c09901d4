/*
 * Handles emoji matches for one fixed string, used as the callback of an emoji walk. The result it
 * returns is the callback itself, so a caller gets the same object back.
 */
package app.tasks;

import android.text.TextUtils;

import androidx.emoji2.text.EmojiProcessCallback;
import androidx.emoji2.text.EmojiRasterizer;

/**
 * Looks up one emoji sequence: the match that covers exactly the sequence is marked excluded
 * (flag 4) and the walk stops there.
 */
public final class ExclusionCallback implements EmojiProcessCallback {
    public final String sequence;

    public ExclusionCallback(String sequence) {
        this.sequence = sequence;
    }

    @Override
    public boolean handleEmoji(CharSequence input, int start, int end, EmojiRasterizer rasterizer) {
        // Only a match whose text equals the sequence exactly counts. A shorter or longer match
        // leaves the glyph state untouched, and returning true lets the walk go on.
        if (TextUtils.equals(input.subSequence(start, end), this.sequence)) {
            rasterizer.glyphState |= 4;
            return false;
        }
        return true;
    }

    @Override
    public Object getResult() {
        return this;
    }
}

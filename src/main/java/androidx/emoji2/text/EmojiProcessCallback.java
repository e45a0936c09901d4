/*
 * The processor calls handleEmoji once per match with the input span and its metadata, then reads
 * getResult.
 */
package androidx.emoji2.text;

/**
 * Receives each emoji sequence the processor finds (false to stop) and gives the result.
 */
public interface EmojiProcessCallback {
    boolean handleEmoji(CharSequence input, int start, int end, EmojiRasterizer rasterizer);

    Object getResult();
}

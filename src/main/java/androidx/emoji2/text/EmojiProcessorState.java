/*
 * Tracks one walk down the emoji trie while text is scanned: reset returns the walk to the root
 * outside a candidate, and singleCodePointIsEmoji decides whether a one-code-point match at
 * current counts as an emoji.
 */
package androidx.emoji2.text;

import app.support.MetadataTable;

/**
 * The walker over the emoji trie: state is 1 outside a candidate and 2 inside one, current the
 * current node, lastMatch the node of the last match, lastCodePoint the last code point and length
 * the candidate's length in code points.
 */
public final class EmojiProcessorState {
    public int state = 1;
    public final MetadataNode root;
    public MetadataNode current;
    public MetadataNode lastMatch;
    public int lastCodePoint;
    public int length;
    public final boolean emojiStyleByDefault;
    public final int[] exceptions;

    public EmojiProcessorState(MetadataNode root, boolean emojiStyleByDefault, int[] exceptions) {
        this.root = root;
        this.current = root;
        this.emojiStyleByDefault = emojiStyleByDefault;
        this.exceptions = exceptions;
    }

    /**
     * lastMatch and lastCodePoint keep their values here; only the state, the node and the count
     * return to their start.
     */
    public void reset() {
        this.state = 1;
        this.current = this.root;
        this.length = 0;
    }

    // A single code point is an emoji when its metadata says it is one by default, when U+FE0F
    // followed it, or when emoji style is the default and there are no exceptions.
    public boolean singleCodePointIsEmoji() {
        MetadataTable table = this.current.emoji.getMetadata();
        int offset = table.offsetOf(6);
        // A zero offset is taken as no value in the table, so the byte is read only when the
        // offset is set, at the table's position plus that offset.
        if (offset != 0 && table.buffer.get(offset + table.position) != 0) {
            return true;
        }
        return this.lastCodePoint == 65039 || this.emojiStyleByDefault && this.exceptions == null;
    }
}

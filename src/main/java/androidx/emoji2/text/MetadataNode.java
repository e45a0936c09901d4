/*
 * Children are keyed by the next code point; emoji is null where no sequence ends.
 */
package androidx.emoji2.text;

import android.util.SparseArray;

/**
 * A node of the emoji trie: the children by code point, and the emoji that ends here, if any.
 */
public final class MetadataNode {
    public SparseArray<MetadataNode> children;
    public EmojiRasterizer emoji;
}

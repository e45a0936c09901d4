/*
 * Holds only the root node that every processor walk starts from.
 */
package androidx.emoji2.text;

/**
 * The emoji metadata that processing walks, from the trie's root.
 */
public final class MetadataTrie {
    public MetadataNode root;
}

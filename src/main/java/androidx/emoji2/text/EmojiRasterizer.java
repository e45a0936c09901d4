/*
 * Each trie node that ends an emoji holds one of these; getMetadata hands its table to the
 * walker's emoji checks.
 */
package androidx.emoji2.text;

import app.support.MetadataTable;

/**
 * One emoji of the metadata: its table, and the cached glyph state (1 absent, 2 present, 4
 * excluded).
 */
public final class EmojiRasterizer {
    public MetadataTable metadata;
    public int glyphState;

    public MetadataTable getMetadata() {
        return this.metadata;
    }
}

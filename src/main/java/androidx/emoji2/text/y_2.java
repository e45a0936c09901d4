package androidx.emoji2.text;

import app.support.MetadataTable;

/**
 * One emoji of the metadata: its table, and c, the cached glyph state (1 absent, 2 present,
 * 4 excluded).
 */
public final class y_2 {
    public MetadataTable metadata;
    public int c;

    public MetadataTable c() {
        return this.metadata;
    }
}

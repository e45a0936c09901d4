package androidx.emoji2.text;

import app.support.MetadataTable;

/**
 * The walker over the emoji trie: a is 1 outside a candidate and 2 inside one, c the current
 * node, d the node of the last match, e the last code point and f the candidate's length.
 */
public final class r_2 {
    public int a = 1;
    public final u_2 b;
    public u_2 c;
    public u_2 d;
    public int e;
    public int f;
    public final boolean g;
    public final int[] h;

    public r_2(u_2 root, boolean emojiStyleByDefault, int[] exceptions) {
        this.b = root;
        this.c = root;
        this.g = emojiStyleByDefault;
        this.h = exceptions;
    }

    public void a() {
        this.a = 1;
        this.c = this.b;
        this.f = 0;
    }

    // A single code point is an emoji when its metadata says it is one by default, when U+FE0F
    // followed it, or when emoji style is the default and there are no exceptions.
    public boolean b() {
        MetadataTable table = this.c.b.c();
        int offset = table.offsetOf(6);
        if (offset != 0 && table.buffer.get(offset + table.position) != 0) {
            return true;
        }
        return this.e == 65039 || this.g && this.h == null;
    }
}

package androidx.emoji2.text;

/**
 * The emoji metadata that processing walks: c holds the trie root.
 */
public final class v_2 {
    public Object a;
    public Object c;
    public Object d;

    public v_2(Object a, Object c, Object d) {
        this.a = a;
        this.c = c;
        this.d = d;
    }
}

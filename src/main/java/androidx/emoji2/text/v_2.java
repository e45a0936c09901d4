package androidx.emoji2.text;

/**
 * A result holder. For split selection: a is the list of APKs to install (base first), c the
 * package name and d the reason when nothing fits. For emoji processing, c holds the trie root.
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

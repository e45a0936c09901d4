package androidx.fragment.app;

public final class U_2 {
    private U_2() {
    }

    /** The text followed by the number. */
    public static String d(String text, int number) {
        return text + number;
    }
}

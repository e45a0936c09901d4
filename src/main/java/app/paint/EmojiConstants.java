package app.paint;

/**
 * Flags for measuring emoji text.
 */
public final class EmojiConstants {
    public static int textFlags;
}

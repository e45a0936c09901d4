package androidx.emoji2.text;

/**
 * Tells whether the device's fonts can draw an emoji.
 */
public interface GlyphChecker {
}

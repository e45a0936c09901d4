package app.appcompat;

/**
 * The location state before any location is known.
 */
public final class EmptyLocationHolder {
}

package app.xapk;

/**
 * The back-event helper for API 33.
 */
public final class Api33Helper {
}

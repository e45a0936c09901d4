package app.xapk;

/**
 * The back-event helper for API 34 and up.
 */
public final class Api34Helper {
}

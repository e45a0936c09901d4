package app.appcompat;

/**
 * The owner of a DialogDelegate. A dialog shows no action bar and starts no action mode, so the
 * delegate calls nothing back on it.
 */
public interface DialogCallback {
}

package app.xapk;

/**
 * Called back when the view's back event is received.
 */
public interface ReceiverCallback {
}

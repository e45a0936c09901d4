/*
 * Subclasses put the work to run on arrival in onBroadcast.
 */
package androidx.fragment.app;

/**
 * The callback that StatusReceiver's second kind runs when its broadcast arrives.
 */
public abstract class BroadcastCallback {
    public abstract void onBroadcast();
}

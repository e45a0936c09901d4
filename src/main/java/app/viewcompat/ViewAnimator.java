/*
 * Forwards cancel, duration and listener calls to the ViewPropertyAnimator of a view that is only
 * weakly held.
 */
package app.viewcompat;

import android.view.View;

import java.lang.ref.WeakReference;

import app.view.AnimationSetListener;

/**
 * One view's property animation; does nothing once the view is gone.
 */
public final class ViewAnimator {
    /**
     * The view is held weakly, so a pending animation does not keep it alive. Each method reads
     * the reference once and does nothing when it has been cleared. The field must be set before
     * any method is called.
     */
    public WeakReference viewRef;

    public void cancel() {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().cancel();
        }
    }

    public void setDuration(long duration) {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().setDuration(duration);
        }
    }

    public void setListener(AnimationSetListener listener) {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().setListener(listener);
        }
    }
}

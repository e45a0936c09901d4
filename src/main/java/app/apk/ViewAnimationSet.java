/*
 * Groups ViewAnimator objects so they start and cancel together. Before starting each one, it
 * applies a shared duration, interpolator and listener. The started flag makes a second start2 or
 * cancel call do nothing until the other one runs.
 */
package app.apk;

import android.view.View;
import android.view.animation.Interpolator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import app.view.AnimationSetListener;
import app.viewcompat.ViewAnimator;

public final class ViewAnimationSet {
    /**
     * Only whether this is null matters here: when it is set, each animator gets listenerHolder as
     * its listener.
     */
    public Object animatorListener;
    public Object listenerHolder;
    public Object interpolator;
    public Serializable animators;
    /**
     * A negative value leaves each animator's own duration; the default constructor sets -1.
     */
    public long duration;
    public boolean started;

    public void cancel() {
        if (!this.started) {
            return;
        }
        Iterator<ViewAnimator> it = ((ArrayList) this.animators).iterator();
        while (it.hasNext()) {
            it.next().cancel();
        }
        this.started = false;
    }

    public ViewAnimationSet() {
        this.duration = -1L;
        this.listenerHolder = new AnimationSetListener(this);
        this.animators = new ArrayList();
    }

    public void start2() {
        if (this.started) {
            return;
        }
        Iterator<ViewAnimator> it = ((ArrayList) this.animators).iterator();
        while (it.hasNext()) {
            ViewAnimator next = it.next();
            long animDuration = this.duration;
            if (animDuration >= 0) {
                next.setDuration(animDuration);
            }
            Interpolator interpolator = (Interpolator) this.interpolator;
            if (interpolator != null) {
                View view = (View) next.viewRef.get();
                if (view != null) {
                    // The interpolator is set on the view's ViewPropertyAnimator, which the start
                    // call below then starts.
                    view.animate().setInterpolator(interpolator);
                }
            }
            if (this.animatorListener != null) {
                next.setListener((AnimationSetListener) this.listenerHolder);
            }
            View animatedView = (View) next.viewRef.get();
            if (animatedView != null) {
                animatedView.animate().start();
            }
        }
        this.started = true;
    }

    /**
     * This constructor creates no animator list or listener holder and leaves duration at 0.
     */
    public ViewAnimationSet(int ignored) {
    }
}

/*
 * One listener instance is attached to every animator in a ViewAnimationSet. It counts their ends
 * and runs the set's completion once all of them have finished.
 */
package app.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.ArrayList;

import app.apk.ViewAnimationSet;
import app.common.EndAction;

/**
 * Shared by every animator of a set: once the last one has ended, the set is no longer started
 * and the set's own listener finishes.
 */
public final class AnimationSetListener extends AnimatorListenerAdapter {
    public final ViewAnimationSet set;
    public int endCount;

    public AnimationSetListener(ViewAnimationSet set) {
        this.set = set;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // With three animators, the third end makes endCount equal 3. The count is then reset to
        // 0, so the next run of the set counts from zero again.
        if (++this.endCount == ((ArrayList) this.set.animators).size()) {
            this.endCount = 0;
            this.set.started = false;
            ((EndAction) this.set.animatorListener).finish();
        }
    }
}

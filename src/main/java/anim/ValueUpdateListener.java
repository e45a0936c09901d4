/*
 * Copies each frame's animated value as text into the activity's step counter.
 */
package anim;

import android.animation.ValueAnimator;

import zx.coders.mginstaller.Activities.MainActivity;

/**
 * Kind 2 writes each animated value of the step counter into MainActivity.progressCounter.
 */
public final class ValueUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final MainActivity activity;

    public ValueUpdateListener(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Frames that arrive while the counter is null are skipped; otherwise String.valueOf shows
        // the value as it is, so an animated Integer 42 becomes "42".
        if (this.activity.progressCounter != null) {
            this.activity.progressCounter.setText(String.valueOf(animation.getAnimatedValue()));
        }
    }
}

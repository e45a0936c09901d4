/*
 * Subclasses implement finish with the work to do after the animation.
 */
package app.common;

/**
 * Base of the action bar's animation-end actions: finish runs once the animation is over.
 */
public abstract class EndAction {
    public EndAction(int ignored) {
    }

    public abstract void finish();
}

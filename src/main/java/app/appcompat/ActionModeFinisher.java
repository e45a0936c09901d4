/*
 * Runs when an action bar animation ends. Kind 0 finishes hiding the action-mode container and
 * completes any deferred mode destruction. Any other kind only clears the running animation and
 * requests a new layout of the container.
 */
package app.appcompat;

import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import app.common.EndAction;
import app.view.ActionModeCallback;
import app.viewcompat.ViewRefresher;

public final class ActionModeFinisher extends EndAction {
    public final int kind;
    public final DecorActionBar host;

    public ActionModeFinisher(DecorActionBar decorActionBar, int i) {
        super(0);
        this.kind = i;
        this.host = decorActionBar;
    }

    @Override
    public final void finish() {
        DecorActionBar actionBar = this.host;
        switch (this.kind) {
            case 0:
                // Undoes the translation of the content and container, but only when content
                // animations are enabled and a content view exists.
                if (actionBar.contentAnimations) {
                    View view = actionBar.contentView;
                    if (view != null) {
                        view.setTranslationY(0.0f);
                        actionBar.container.setTranslationY(0.0f);
                    }
                }
                actionBar.container.setVisibility(View.GONE);
                actionBar.container.setTransitioning(false);
                actionBar.currentAnimation = null;
                // A mode whose destruction ActionModeWrapper.finish deferred is destroyed now that
                // hiding is done. Both deferred fields are then cleared so onDestroy runs once.
                ActionModeCallback callback = actionBar.deferredCallback;
                if (callback != null) {
                    callback.onDestroy(actionBar.deferredMode);
                    actionBar.deferredMode = null;
                    actionBar.deferredCallback = null;
                }
                ActionBarOverlayLayout actionBarOverlayLayout = actionBar.overlayLayout;
                if (actionBarOverlayLayout != null) {
                    // Once the container is gone, the overlay layout is passed to ViewRefresher.
                    ViewRefresher.refresh(actionBarOverlayLayout);
                    break;
                }
                break;
            default:
                actionBar.currentAnimation = null;
                actionBar.container.requestLayout();
                break;
        }
    }
}

/*
 * Runs after a navigation item's pop animation and animates the item back over 160 ms to scale 1
 * with no vertical offset.
 */
package anim;

import android.view.View;

/**
 * End action of a bottom-navigation item's pop: brings the item back to its normal scale and
 * place.
 */
public final class PopEndAction implements Runnable {
    public final View itemView;

    public PopEndAction(View itemView) {
        this.itemView = itemView;
    }

    @Override
    public final void run() {
        itemView.animate().scaleX(1f).scaleY(1f).translationY(0f).setDuration(160L).start();
    }
}

package M;

import android.view.View;

/**
 * End action of a bottom-navigation item's pop: brings the item back to its normal scale and
 * place. kind tells which screen's listener started the pop (1 installed apps, 2 main, 3 tools);
 * the item returns the same way for each.
 */
public final class v_2 implements Runnable {
    public final View itemView;
    public final int kind;

    public v_2(View itemView, int kind) {
        this.itemView = itemView;
        this.kind = kind;
    }

    @Override
    public final void run() {
        itemView.animate().scaleX(1f).scaleY(1f).translationY(0f).setDuration(160L).start();
    }
}

/*
 * Builds the dialog's view tree lazily and guards the window callback. create wraps the window's
 * callback in a ContentChangeCallback and destroy puts the original back. The first setContentView
 * or initActionBar builds the sub-decor, after which every setter replaces the content frame's
 * children and passes one content-changed report through to the original callback. A title set
 * early is kept and shown once the title view exists.
 */
package app.appcompat;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatViewInflater;
import androidx.appcompat.view.WindowCallbackWrapper;
import androidx.core.view.LayoutInflaterCompat;

/**
 * Puts a sub-decor (an optional title above a content frame that takes over android.R.id.content)
 * into the dialog's window and places the content views there. A dialog has no action bar, so
 * actionBar stays null.
 */
public final class DialogDelegateImpl extends DialogDelegate implements LayoutInflater.Factory2 {
    public final Context context;
    public final Window window;
    /**
     * Wraps the window's callback as it was at construction, which destroy restores.
     */
    public final ContentChangeCallback windowCallback;
    public int themeResId;
    public ViewGroup subDecor;
    public TextView titleView;
    public CharSequence title;
    public DecorActionBar actionBar;
    /**
     * Created on the first inflation request and reused after that.
     */
    private AppCompatViewInflater viewInflater;

    public DialogDelegateImpl(Context context, Window window, DialogCallback callback, Object host) {
        this.context = context;
        this.window = window;
        this.windowCallback = new ContentChangeCallback(window.getCallback());
    }

    @Override
    public void onPreCreate() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // An inflater cloned from an AppCompat activity already has its factory.
        if (layoutInflater.getFactory() == null) {
            LayoutInflaterCompat.setFactory2(layoutInflater, this);
        }
    }

    @Override
    public void create() {
        // Both the dialog's constructor and its onCreate call this; the wrapper goes in once.
        if (window.getCallback() != windowCallback) {
            window.setCallback(windowCallback);
        }
    }

    @Override
    public void destroy() {
        // The dismissed dialog's window gets its own callback back.
        if (window.getCallback() == windowCallback) {
            window.setCallback(windowCallback.getWrapped());
        }
    }

    public void ensureSubDecor() {
        // Built at most once; later calls return at once.
        if (subDecor != null) {
            return;
        }
        // Installs the window's decor, so its content frame exists.
        window.getDecorView();
        LinearLayout decor = new LinearLayout(context);
        decor.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        decor.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout content = new FrameLayout(context);
        decor.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Views already added to the window move into the new frame, which then takes over the
        // content id.
        ViewGroup windowContent = window.findViewById(android.R.id.content);
        if (windowContent != null) {
            // Children are always taken from index 0, since each removal shifts the rest down;
            // each keeps its layout params.
            while (windowContent.getChildCount() > 0) {
                View child = windowContent.getChildAt(0);
                windowContent.removeViewAt(0);
                content.addView(child, child.getLayoutParams());
            }
            // Clearing the old frame's id makes later lookups of android.R.id.content find the new
            // frame instead.
            windowContent.setId(View.NO_ID);
        }
        content.setId(android.R.id.content);
        subDecor = decor;
        // Applies a title that was set before the sub-decor existed.
        applyTitle();
        // The window reports this as a content change, which windowCallback keeps from the dialog.
        window.setContentView(decor);
    }

    /** A dialog window shows no action bar, so only the sub-decor is made; actionBar stays null. */
    public void initActionBar() {
        ensureSubDecor();
    }

    public void invalidatePanelMenu(int featureId) {
        window.invalidatePanelMenu(featureId);
    }

    @Override
    public void setContentView(View view) {
        ensureSubDecor();
        // The lookup goes through subDecor, so the frame is the one ensureSubDecor made.
        ViewGroup content = subDecor.findViewById(android.R.id.content);
        // Removing first makes each call replace the content instead of adding to it.
        content.removeAllViews();
        content.addView(view);
        // The flag lets this one report through the wrapper; if create has not run,
        // window.getCallback() is the original callback and is called directly.
        windowCallback.notifyContentChanged(window.getCallback());
    }

    @Override
    public void setContentView(int layoutResId) {
        ensureSubDecor();
        ViewGroup content = subDecor.findViewById(android.R.id.content);
        content.removeAllViews();
        // Inflating with the frame as root attaches the layout's views to it.
        LayoutInflater.from(context).inflate(layoutResId, content);
        windowCallback.notifyContentChanged(window.getCallback());
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        // Same steps as the single-view form, but the view keeps the given layout params.
        ensureSubDecor();
        ViewGroup content = subDecor.findViewById(android.R.id.content);
        content.removeAllViews();
        content.addView(view, layoutParams);
        windowCallback.notifyContentChanged(window.getCallback());
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored even before the title view exists, so ensureSubDecor can apply it later.
        this.title = title;
        applyTitle();
    }

    // The title row shows only while there is a title.
    private void applyTitle() {
        // Example: a null or empty title hides the row, while "Install" shows it.
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (viewInflater == null) {
            viewInflater = new AppCompatViewInflater();
        }
        // Null lets the inflater create views that have no AppCompat counterpart.
        return viewInflater.createView(parent, name, context, attrs, false, false, true, false);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Without a parent the call takes the same inflater path with parent null.
        return onCreateView(null, name, context, attrs);
    }

    /**
     * Keeps the window's content-change reports from the dialog, except the ones notifyContentChanged
     * passes on after the delegate has placed new content.
     */
    public static final class ContentChangeCallback extends WindowCallbackWrapper {
        private boolean passContentChanged;

        public ContentChangeCallback(Window.Callback wrapped) {
            super(wrapped);
        }

        public void notifyContentChanged(Window.Callback callback) {
            try {
                // The finally resets the flag even if the callback throws, so later window reports
                // stay blocked.
                passContentChanged = true;
                callback.onContentChanged();
            } finally {
                passContentChanged = false;
            }
        }

        @Override
        public void onContentChanged() {
            // Reports from the window itself arrive with the flag false and are dropped.
            if (passContentChanged) {
                getWrapped().onContentChanged();
            }
        }
    }
}

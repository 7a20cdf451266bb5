/*
 * Base for the app's dialogs: a full-screen, centred window with the bg_transparent drawable and
 * no visible dimming. Subclasses must supply setMessage. The int constants name the dialog states
 * that LoadingDialog's show and refresh methods switch on.
 */
package cc.fenlabex.printservice.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cc.fenlabex.printservice.R;

public abstract class BaseDialog extends Dialog {

    public static final int LOADING = 0;
    public static final int FAIL = 1;
    public static final int SUCCESS = 2;
    public static final int DEFAULT = 16;
    public static final int SHAKE = 17;


    public BaseDialog(@NonNull Context context) {
        // A theme id of 0 makes Dialog use its default theme.
        this(context, 0);
    }

    public BaseDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);

        // FLAG_DIM_BEHIND is set, but the dimAmount of 0 below leaves the content behind undimmed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_transparent));

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.dimAmount = 0.00f;
        getWindow().setAttributes(layoutParams);
    }

    protected abstract void setMessage(CharSequence message);
}

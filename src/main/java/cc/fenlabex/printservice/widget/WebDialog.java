/*
 * Shows HTML in a WebView with a title, an optional progress row and cancel and sure buttons, on
 * BaseDialog's full-screen transparent window. Views are looked up once in the constructor from
 * dialog_web, so every setter can be used right after construction. The chained setters return the
 * dialog, and setProgress updates the bar and its number together.
 */
package cc.fenlabex.printservice.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cc.fenlabex.printservice.R;

public class WebDialog extends BaseDialog {

    private WebView webView;
    private TextView tvProgress;
    private TextView tvTitle;
    private TextView tvCancel;
    private TextView tvSure;
    private LinearLayout llProgress;
    private ProgressBar progressBar;


    public WebDialog(@NonNull Context context) {
        super(context);
        init();
    }

    private void init() {
        setContentView(R.layout.dialog_web);
        webView = findViewById(R.id.wv_message);
        tvTitle = findViewById(R.id.tv_title);
        tvProgress = findViewById(R.id.tv_progress);
        llProgress = findViewById(R.id.ll_progress);
        progressBar = findViewById(R.id.progress);
        tvCancel = findViewById(R.id.tv_cancel);
        tvSure = findViewById(R.id.tv_sure);
    }

    /**
     * Only shows the row; nothing in this class hides it again.
     */
    public void showProgressBar() {
        llProgress.setVisibility(View.VISIBLE);
    }

    public void hideButton() {
        tvCancel.setVisibility(View.GONE);
        tvSure.setVisibility(View.GONE);
    }

    public void setProgressDrawable(Drawable drawable) {
        progressBar.setProgressDrawable(drawable);
    }

    public void setIndeterminateDrawable(Drawable drawable) {
        progressBar.setIndeterminateDrawable(drawable);
    }

    public void setMax(int max) {
        progressBar.setMax(max);
    }

    /**
     * The text is the raw value, not a percentage. For example, setMax(200) then setProgress(50)
     * shows "50" with the bar a quarter full.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        tvProgress.setText(String.valueOf(progress));
    }

    @Override
    public void setMessage(CharSequence message) {
        // Loaded as UTF-8 HTML with no base URL. message must not be null, since toString is
        // called on it.
        webView.loadDataWithBaseURL(null, message.toString(), "text/html", "utf-8", null);
    }

    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        tvTitle.setText(titleId);
    }

    /**
     * A String argument selects this overload at compile time; it renders the same way but returns
     * the dialog for chaining.
     */
    public WebDialog setMessage(String message) {
        this.webView.loadDataWithBaseURL(null, message, "text/html", "utf-8", null);
        return this;
    }

    /**
     * Replaces the button text and listener. A click dismisses nothing unless the listener calls
     * dismiss itself.
     */
    public WebDialog setSureOnClickListener(int stringId, View.OnClickListener onClickListener) {
        tvSure.setText(stringId);
        tvSure.setOnClickListener(onClickListener);
        return this;
    }

    public WebDialog setSureOnClickListener(String str, View.OnClickListener onClickListener) {
        tvSure.setText(str);
        tvSure.setOnClickListener(onClickListener);
        return this;
    }

    /**
     * Same as the sure button's setter, applied to the cancel button.
     */
    public WebDialog setCancelOnClickListener(String str, View.OnClickListener onClickListener) {
        tvCancel.setText(str);
        tvCancel.setOnClickListener(onClickListener);
        return this;
    }

    public WebDialog setCancelOnClickListener(int stringId, View.OnClickListener onClickListener) {
        tvCancel.setText(stringId);
        tvCancel.setOnClickListener(onClickListener);
        return this;
    }
}

/*
 * A non-cancelable status dialog that switches between a progress spinner and a fail or success
 * icon. Its close control runs an optional listener, then dismisses. Timed dismissal goes through
 * one main-looper Handler: setTypeAndDelayed keeps a single pending runnable and replaces any
 * earlier one, while showLoading(int) posts a separate one it does not keep. The show variants
 * differ in which views they set visible before Dialog.show.
 */
package cc.fenlabex.printservice.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cc.fenlabex.printservice.R;
import cc.fenlabex.printservice.tool.DensityUtil;

import java.io.IOException;
import java.io.InputStream;

public class LoadingDialog extends BaseDialog {

    private RelativeLayout ll_control;
    private LinearLayout llCloseControl;
    private ProgressBar progressBar;
    private ImageView imageView;
    private ImageView ivClose;
    private TextView tvMessage;
    /**
     * Set through setOnCancelListener, which takes a View.OnClickListener; it is called only from
     * the close control.
     */
    private View.OnClickListener listener;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only the dismissal posted by the latest setTypeAndDelayed; it is removed from the handler
     * before being replaced.
     */
    private Runnable runnable;


    public LoadingDialog(@NonNull Context context) {
        this(context, 0);
    }

    public LoadingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    private void init() {
        // Back and outside touches don't close it. Only the close control, dismiss calls or the
        // timers do.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_loading);

        // LoadingDialog View
        llCloseControl = findViewById(R.id.ll_close_control);
        ll_control = findViewById(R.id.ll_control);
        progressBar = findViewById(R.id.progress);
        imageView = findViewById(R.id.iv_icon);
        ivClose = findViewById(R.id.iv_close);
        tvMessage = findViewById(R.id.tv_message);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(view);
                }
                dismiss();
            }
        });
    }

    public LoadingDialog backgroundTransparent() {
        // Colour 0 is fully transparent.
        getWindow().getDecorView().setBackgroundColor(0);
        return this;
    }

    @Override
    public void setMessage(CharSequence message) {
        tvMessage.setText(message);
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        // Plain show always makes the close control visible, even after showLoading hid it.
        llCloseControl.setVisibility(View.VISIBLE);
        super.show();
    }

    public void show(int type) {
        // The view is always reset to loading first. type only decides whether to animate, so any
        // value but SHAKE shows without animation.
        refresh(LOADING);
        show();

        if (type == SHAKE) {
            // Rotates ll_control from 40 degrees to 0 around a pivot at the display's horizontal
            // centre and 80 dp above its vertical centre. For example, on a 1080×1920 px display
            // where 80 dp is 240 px, the pivot is (540, 720).
            RotateAnimation rotateAnimation = new RotateAnimation(
                    40, 0, getWindow().getWindowManager().getDefaultDisplay().getWidth()/2,
                    (getWindow().getWindowManager().getDefaultDisplay().getHeight()/2 - DensityUtil.convertDpToPixel(getContext(), 80f)));

            rotateAnimation.setDuration(1500);
            rotateAnimation.setInterpolator(new AnticipateOvershootInterpolator());
            ll_control.startAnimation(rotateAnimation);
        }
    }

    public void showFail() {
        showFailDelayed(1500);
    }

    /**
     * show makes the close control visible, then refresh(FAIL) hides it again and shows the fail
     * icon until the timer dismisses.
     */
    public void showFailDelayed(int delayed) {
        show();
        setTypeAndDelayed(FAIL, delayed);
    }

    public void showLoading(int delayed) {
        showLoading();
        // This runnable isn't kept in the runnable field, so setTypeAndDelayed never cancels it;
        // it dismisses after the delay whatever is shown by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, delayed);
    }

    /**
     * 显示加载进度，隐藏关闭按钮
     * */
    public void showLoading() {
        // Calls super.show() so this class's show doesn't make the close control visible again.
        llCloseControl.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        super.show();
    }

    public void showAndDelayed(int type, int delayed) {
        show();
        setTypeAndDelayed(type, delayed);
    }

    public void setTypeAndDelayed(int type) {
        setTypeAndDelayed(type, 1500);
    }

    public void setTypeAndDelayed(int type, int delayed) {
        refresh(type);

        // A new call restarts the timer. For example, a SUCCESS with 1500 ms called 1000 ms after
        // a FAIL with 1500 ms dismisses 2500 ms after the first call, not at 1500.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }

        runnable = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };
        handler.postDelayed(runnable, delayed);
    }

    /**
     * Changes the views without scheduling any dismissal.
     */
    public void setType(int type) {
        refresh(type);
    }

    private void refresh(int type) {
        // Any value other than FAIL or SUCCESS, including DEFAULT and SHAKE, gets the loading
        // layout.
        switch (type) {
            case FAIL:
                llCloseControl.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                imageView.setImageBitmap(getBitmap(getContext(), R.drawable.fail));
                break;
            case SUCCESS:
                llCloseControl.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                imageView.setImageBitmap(getBitmap(getContext(), R.drawable.success));
                break;
            case LOADING:
            default:
                llCloseControl.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Decodes the resource's raw stream into a Bitmap. A failure to close the stream is only
     * printed, and the bitmap is still returned.
     */
    private Bitmap getBitmap(Context context, int resId) {
        InputStream in = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}

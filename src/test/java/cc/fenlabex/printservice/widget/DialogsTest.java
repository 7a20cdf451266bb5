/*
 * Robolectric tests of the app's dialog widgets: LoadingDialog's message, fail icon, timed close
 * and close button, MessageDialog's timed loading and shake display, and WebDialog's HTML body,
 * title, progress and two buttons. Each test hosts its dialogs on a main activity built for that
 * test, and the dialogs' timers are driven by advancing the main looper's clock.
 */
package cc.fenlabex.printservice.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cc.fenlabex.printservice.R;
import cc.fenlabex.printservice.ui.main.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Advances the main looper's clock by millis and runs every delayed message that falls due in
     * that time, which is where the dialogs' close timers are posted.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loadingDialogStatesCloseAndTimers() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.setMessage("Connecting");
        dialog.show();
        assertEquals("Connecting", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        // LoadingDialog shows its close control by default. MessageDialog.showLoading below hides
        // it.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_close_control).getVisibility());

        // The FAIL type swaps the progress view for an icon with a real bitmap. With a 1000 ms
        // delay, the dialog is still open at 999 ms and closes at exactly 1000 ms.
        dialog.setTypeAndDelayed(BaseDialog.FAIL, 1000);
        ImageView icon = dialog.findViewById(R.id.iv_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.progress).getVisibility());
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
        idle(999);
        assertTrue(dialog.isShowing());
        idle(1);
        assertFalse(dialog.isShowing());

        List<View> closed = new ArrayList<>();
        // The cast picks the View.OnClickListener overload over Dialog's own cancel-listener type,
        // so closed::add receives the clicked view.
        dialog.setOnCancelListener((View.OnClickListener) closed::add);
        dialog.show();
        dialog.findViewById(R.id.iv_close).performClick();
        // One click of the close icon calls the listener once and dismisses the dialog.
        assertEquals(1, closed.size());
        assertFalse(dialog.isShowing());

        MessageDialog message = new MessageDialog(activity);
        // showLoading(300) opens the dialog without a close control and closes it after 300 ms.
        message.showLoading(300);
        assertEquals(View.GONE, message.findViewById(R.id.ll_close_control).getVisibility());
        idle(300);
        assertFalse(message.isShowing());

        // The same MessageDialog can be shown again after its timed close, and the SHAKE form
        // shows the progress view.
        message.show(BaseDialog.SHAKE);
        assertTrue(message.isShowing());
        assertEquals(View.VISIBLE, message.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void webDialogShowsHtmlTitleProgressAndButtons() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<View> clicked = new ArrayList<>();
        // The setters return the dialog, so they chain. The cancel label comes from a string
        // resource, while the sure label is a plain string.
        WebDialog dialog = new WebDialog(activity).setMessage("<b>New</b>")
                .setSureOnClickListener("Update", clicked::add)
                .setCancelOnClickListener(R.string.str_cancel, clicked::add);
        dialog.setTitle("Update");
        dialog.showProgressBar();
        dialog.setMax(200);
        dialog.setProgress(50);
        dialog.show();

        // Robolectric's WebView renders nothing but records the last loadDataWithBaseURL call. The
        // data matching shows the HTML was passed through unchanged.
        assertEquals("<b>New</b>", shadowOf((WebView) dialog.findViewById(R.id.wv_message)).getLastLoadDataWithBaseURL().data);
        assertEquals("Update", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // With the maximum set to 200 and the progress to 50, the label shows only the current
        // value, "50".
        assertEquals("50", ((TextView) dialog.findViewById(R.id.tv_progress)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_progress).getVisibility());
        TextView sure = dialog.findViewById(R.id.tv_sure);
        TextView cancel = dialog.findViewById(R.id.tv_cancel);
        assertEquals("Update", sure.getText().toString());
        assertEquals(activity.getString(R.string.str_cancel), cancel.getText().toString());
        sure.performClick();
        cancel.performClick();
        // Each listener receives the clicked view, in the order the views were clicked.
        assertEquals(List.of(sure, cancel), clicked);
    }
}

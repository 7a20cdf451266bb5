/*
 * Shows the message briefly as a Snackbar anchored to view, not as a Toast.
 */
package cc.fenlabex.printservice.tool;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class AppToast {

    public static void snackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }
}

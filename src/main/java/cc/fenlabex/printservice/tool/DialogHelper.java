/*
 * Shows a modal permission dialog. setCancelable(false) blocks back and outside taps, so the user
 * must choose one of the two buttons. The settings screen's result returns to the activity's
 * onActivityResult with the given requestCode.
 */
package cc.fenlabex.printservice.tool;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

public class DialogHelper {

    /**
     * The positive button opens this app's page in the system settings for a result with
     * requestCode; the negative one runs onNegative.
     */
    public static void showLackPermissionDialog(Activity activity, String title, String message, String negative,
                                                String positive, int requestCode, DialogInterface.OnClickListener onNegative) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(negative, onNegative)
                .setPositiveButton(positive, (dialog, which) -> activity.startActivityForResult(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)), requestCode))
                .show();
    }
}

/*
 * Forwards its launching intent to SNService as a service start, then runs a permission check. If
 * any location or storage permission is missing, all three are requested with code 1000. If none
 * is missing but the coarse-location app op reports MODE_IGNORED, a dialog explains the lack and
 * offers settings; the listener given to it finishes this activity.
 */
package cc.fenlabex.printservice.ui.pdf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cc.fenlabex.printservice.R;
import cc.fenlabex.printservice.service.SNService;
import cc.fenlabex.printservice.tool.AppExecutors;
import cc.fenlabex.printservice.tool.DialogHelper;
import cc.fenlabex.printservice.tool.Permission;

import java.util.List;

/**
 * Hands the PDF it is opened with to SNService, then checks location and storage permissions.
 */
public class PDFActivity extends AppCompatActivity {

    /**
     * Handed to DialogHelper as the request code for the settings screen.
     */
    public static final int SETTING_REQUEST_CODE = 10;
    private static final int PERMISSION_REQUEST_COARSE_WRITE_EXTERNAL_STORAGE = 1000;

    private AppOpsManager appOpsManager;
    private AppExecutors appExecutors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_activity);

        // The PDF goes on to SNService: the viewed file, or the one shared as EXTRA_STREAM.
        Intent intent = getIntent().setClass(this, SNService.class);
        if (intent.getData() == null) {
            // A shared file arrives as EXTRA_STREAM rather than as data. If neither is present,
            // the data stays null and the service is still started.
            intent.setData(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        this.startService(intent);
        appExecutors = new AppExecutors();

        permission();
    }

    private void permission() {
        appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // noteOp records the coarse-location op for this app's uid and returns its mode. The mode
        // is read only in the else branch below.
        int noteOp = appOpsManager.noteOp(AppOpsManager.OPSTR_COARSE_LOCATION, android.os.Process.myUid(), getPackageName());

        List<String> permissions = Permission.checkPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A non-empty list means at least one permission is missing. All three are requested
        // again, not only the missing ones.
        if (permissions != null && permissions.size() > 0) {
            Permission.requestPermission(this,
                    PERMISSION_REQUEST_COARSE_WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // This is reached only when the list is non-null and empty. A null list skips both
            // branches, so no request and no dialog.
            if (permissions != null && (noteOp == AppOpsManager.MODE_IGNORED)) {
                // The dialog is posted through the main-thread executor.
                appExecutors.getMainThread().execute(() -> DialogHelper.showLackPermissionDialog(PDFActivity.this,
                        getString(R.string.str_warning),
                        String.format(getString(R.string.str_permission_warn_message), getString(R.string.str_bluetooth_discovery_peripherals)),
                        getString(R.string.str_cancel),
                        getString(R.string.str_setting),
                        SETTING_REQUEST_CODE,
                        (dialog, which) -> finish()));
            }
        }
    }
}

/*
 * Shows the splash layout, waits 1.5 seconds on the main looper, then opens MainActivity in a new
 * task and finishes. It reuses the intent that launched it to do so, and passes that intent's
 * original flags along as the "flags" extra.
 */
package cc.fenlabex.printservice.ui.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import cc.fenlabex.printservice.R;
import cc.fenlabex.printservice.ui.main.MainActivity;

public class LauncherActivity extends AppCompatActivity {

    private Handler handler;

    /**
     * getIntent() returns this activity's own intent, changed in place. Its flags are copied into
     * the extra before setFlags replaces them, so the copy keeps the original value.
     */
    private Runnable runnable = () -> {
        final Intent intent = getIntent();
        intent.setClass(LauncherActivity.this, MainActivity.class);
        intent.putExtra("flags", LauncherActivity.this.getIntent().getFlags());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_anim_in, R.anim.activity_anim_out);
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        handler = new Handler(getMainLooper());
        // The delay is 1500 ms. onDestroy removes this same runnable, so the field must stay the
        // one that was posted.
        handler.postDelayed(runnable, 1500);
    }

    @Override
    protected void onDestroy() {
        // leaving within the splash delay doesn't open the main screen
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
}

/*
 * Hosts the app's fragments in fl_container, starting with SettingsFragment. It relies on
 * fragmentStack, manager, addFragmentToActivity and popFragment from BaseAppActivity. Back pops
 * the top fragment while more than one is stacked.
 */
package cc.fenlabex.printservice.ui.main;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cc.fenlabex.printservice.R;
import cc.fenlabex.printservice.ui.base.BaseAppActivity;
import cc.fenlabex.printservice.ui.settings.SettingsFragment;

public class MainActivity extends BaseAppActivity {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        addFragmentToActivity(new SettingsFragment(), R.id.fl_container);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With only one fragment left, Back falls through to the default handling. For example, a
        // stack of SettingsFragment plus one added screen pops back to SettingsFragment.
        if (keyCode == KeyEvent.KEYCODE_BACK && fragmentStack.size() > 1) {
            popFragment();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fragments ask through this activity, so the answer is handed on to them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every attached fragment gets every result, whatever the requestCode. Each fragment must
        // therefore filter by its own code.
        for (Fragment fragment : manager.getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

/*
 * Base activity that keeps its own stack of fragments next to the FragmentManager.
 * addFragmentToActivity pushes onto it, while popFragment and recreate pop from it and remove the
 * fragment from the manager. isFragmentExist searches the stack by identity. The manager field is
 * set only in onCreate, so the fragment methods need onCreate to have run first. Night mode is
 * forced off for the whole app each time an instance is created.
 */
package cc.fenlabex.printservice.ui.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Iterator;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;

public class BaseAppActivity extends AppCompatActivity {

    private static final String TAG = BaseAppActivity.class.getSimpleName();
    /**
     * Newest fragment on top. The stack is updated separately from the manager, so
     * removeFragmentToActivity on its own leaves the entry in place.
     */
    protected Stack<Fragment> fragmentStack;
    protected FragmentManager manager;

    public BaseAppActivity() {
        fragmentStack = new Stack<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //关闭深色模式
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        manager = getSupportFragmentManager();
    }

    @Override
    public void recreate() {
        // The size is read once before the loop because each pop shrinks the stack. The stack is
        // empty when super.recreate runs.
        int size = fragmentStack.size();
        for (int i = 0; i < size; i++) {
            Fragment fragment = fragmentStack.pop();
            removeFragmentToActivity(fragment);
        }
        super.recreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * @param fragment       添加的Fragment
     * @param frameLayoutRes Fragment父容器控件id
     */
    public void addFragmentToActivity(Fragment fragment, int frameLayoutRes) {
        // An already added fragment is removed and re-added on top, with its earlier stack entry
        // removed too, so it is in the stack once. The removal runs first, because it clears the
        // container id that the add below sets.
        if (fragment.isAdded()){
            removeFragmentToActivity(fragment);
            manager.executePendingTransactions();
            fragmentStack.remove(fragment);
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(frameLayoutRes, fragment);
        transaction.commitAllowingStateLoss();
        // Pushed right after commit, while the add itself may still be pending in the manager.
        fragmentStack.push(fragment);
    }


    /**
     * Removes the fragment from the manager only. The commit is allowed after the state has been
     * saved, so calling this late does not throw.
     */
    public void removeFragmentToActivity(Fragment fragment) {
        manager.beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss();
    }


    /**
     * 栈中弹出fragment
     */
    public void popFragment() {
        // The bottom fragment is never popped: with one entry or none, this does nothing.
        if (fragmentStack.size() > 1) {
            Fragment fragment = fragmentStack.pop();
            removeFragmentToActivity(fragment);
        }
    }

    protected boolean isFragmentExist(Fragment fragment) {
        boolean result = false;
        Iterator<Fragment> iterator = fragmentStack.iterator();
        while (iterator.hasNext()) {
            // Matches by reference, so only the same instance counts as present.
            if (fragment == iterator.next()) {
                result = true;
                break;
            }
        }
        return result;
    }
}

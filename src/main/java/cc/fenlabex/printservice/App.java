/*
 * Application subclass that stores itself in a static context and binds to UpdateService on start,
 * keeping the returned binder in a static field. isAppDebug reads the debuggable flag through that
 * static context, so it works only after onCreate has run.
 */
package cc.fenlabex.printservice;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import cc.fenlabex.printservice.service.update.UpdateService;

public class App extends Application {

    private static final String TAG = App.class.getSimpleName();
    private static UpdateService.UpdateBind updateBind;
    private static UpdateConnect updateConnect;
    private static Context mContext;


    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        updateConnect = new UpdateConnect();
        // BIND_AUTO_CREATE starts the service if needed. The binder arrives asynchronously in
        // onServiceConnected, so updateBind stays null until then.
        bindService(new Intent(this, UpdateService.class), updateConnect, Context.BIND_AUTO_CREATE);
    }

    public static boolean isAppDebug() {
        if (mContext.getPackageName() == null || mContext.getPackageName().trim().length() == 0)
            return false;

        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0);
            // True only when FLAG_DEBUGGABLE is set in the package flags; a NameNotFoundException
            // falls through to false.
            return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    private class UpdateConnect implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast throws ClassCastException if the service hands back a binder of another
            // type.
            updateBind = (UpdateService.UpdateBind) iBinder;
        }

        /**
         * updateBind is not cleared here, so it keeps the old binder after a disconnect.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    }

}

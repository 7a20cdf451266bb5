/*
 * A LoadingDialog subclass holding a static instance field and a lock object; destroy sets that
 * static field back to null.
 */
package cc.fenlabex.printservice.widget;

import android.content.Context;

import androidx.annotation.NonNull;

public class MessageDialog extends LoadingDialog {

    private static MessageDialog messageDialog;
    private static final Object mLock = new Object();

    public MessageDialog(@NonNull Context context) {
        super(context);
    }

    public void destroy() {
        messageDialog = null;
    }
}

/*
 * Routes download messages that arrive through the activity's message handling. A cancel request
 * goes to the chapter manager's cancelTask. Cancel and finish results first update the chapter
 * manager and then reach onDownloadResult, which subclasses supply. The three other result codes
 * go straight to onDownloadResult.
 */
package com.torbedor.iReader.cartoon.ui;

import android.os.Message;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;

import app.cartoon.download.CartoonChapterManager;

public abstract class ActivityCartoonDownloadBase extends ActivityBase{
    public abstract void onDownloadResult(CartoonDownloadResult result) ;

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case 204:
                // For this code, msg.obj must hold the String id and arg1 carries the second
                // argument of cancelTask.
                String id = (String) msg.obj;
                CartoonChapterManager.getInstance().cancelTask(id, msg.arg1);
                handled = true;
                break;
            case 910004:
                CartoonDownloadResult cancel = (CartoonDownloadResult) msg.obj;
                CartoonChapterManager.getInstance().onDownloadCancel(cancel);
                onDownloadResult(cancel);
                handled = true;
                break;
            case 910003:
                CartoonDownloadResult finish = (CartoonDownloadResult) msg.obj;
                CartoonChapterManager.getInstance().onDownloadFinish(finish);
                onDownloadResult(finish);
                handled = true;
                break;
            case 910005:
            case 910006:
            case 910007:
                CartoonDownloadResult other = (CartoonDownloadResult) msg.obj;
                onDownloadResult(other);
                handled = true;
                break;
        }
        // Only codes this switch does not match reach the parent handler.
        return handled == true || super.handleMessage(msg);
    }
}

/*
 * Creates and immediately shows simple dialogs on the given activity: an alert with up to two
 * buttons taken from an array, and a progress dialog with a message.
 */
package com.fenvenex.xxyysngt.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

public class DialogMaker {
    public interface DialogCallBack {
    }

    public static Dialog showCommonAlertDialog(Activity activity, String title, String message, String[] btns,
                                               DialogCallBack callBack, boolean backable, boolean touchable,
                                               Object cbContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setCancelable(backable);
        // The first label becomes the positive button and the second the negative; labels past two
        // are ignored, and a null or empty array gives no buttons. Both buttons just dismiss.
        if (btns != null && btns.length > 0) builder.setPositiveButton(btns[0], null);
        if (btns != null && btns.length > 1) builder.setNegativeButton(btns[1], null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(touchable);
        dialog.show();
        return dialog;
    }

    public static Dialog showCommenWaitDialog(Activity activity, String message, DialogCallBack callBack,
                                              boolean backable, Object cbContext) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(backable);
        // An outside touch never closes the wait dialog; only backable decides whether back does,
        // so with backable false the caller must dismiss the returned dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}

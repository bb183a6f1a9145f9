package com.fenvenex.xxyysngt.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class DialogMaker {
    public interface DialogCallBack {
        void onButtonClicked(Dialog dialog, int position, Object tag);

        void onCancelDialog(Dialog dialog, Object tag);
    }

    public static Dialog showCommonAlertDialog(final Activity activity, String title, String message, String[] btns,
                                               final DialogCallBack callBack, boolean backable, boolean touchable,
                                               final Object cbContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setCancelable(backable);
        if (btns != null) {
            for (int i = 0; i < btns.length && i < 3; i++) {
                final int position = i;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callBack != null) callBack.onButtonClicked((Dialog) dialog, position, cbContext);
                    }
                };
                if (i == 0) builder.setPositiveButton(btns[i], listener);
                else if (i == 1) builder.setNegativeButton(btns[i], listener);
                else builder.setNeutralButton(btns[i], listener);
            }
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callBack != null) callBack.onCancelDialog((Dialog) dialog, cbContext);
            }
        });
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
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}

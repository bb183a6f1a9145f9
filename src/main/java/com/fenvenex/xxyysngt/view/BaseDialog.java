/*
 * Builds AlertDialogs, without showing them, with a title, a message and up to two buttons. The
 * shorter overloads fill in defaults and all of them route to the ten-argument one.
 */
package com.fenvenex.xxyysngt.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class BaseDialog {
    public static AlertDialog getDialog(Context context, String title, String message, Object view,
                                        String posText, DialogInterface.OnClickListener posListener,
                                        String negText, DialogInterface.OnClickListener negListener) {
        // Defaults to cancelable both by back and by a touch outside.
        return getDialog(context, title, message, view, posText, posListener, negText, negListener, true, true);
    }

    public static AlertDialog getDialog(Context context, String title, String message, Object view,
                                        String posText, DialogInterface.OnClickListener posListener,
                                        String negText, DialogInterface.OnClickListener negListener,
                                        boolean cancelable, boolean touchOutside) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setCancelable(cancelable);
        // A button is added only when its text is non-null, so null text leaves it out; non-null
        // text with a null listener still adds a button that only dismisses.
        if (posText != null) builder.setPositiveButton(posText, posListener);
        if (negText != null) builder.setNegativeButton(negText, negListener);
        AlertDialog dialog = builder.create();
        // Set on the created dialog because the builder offers no option for cancelling on an
        // outside touch.
        dialog.setCanceledOnTouchOutside(touchOutside);
        return dialog;
    }

    public static AlertDialog getDialog(Context context, String title, String message, String posText,
                                        DialogInterface.OnClickListener posListener, Object view,
                                        boolean cancelable, boolean touchOutside) {
        // Positive button only; this overload takes posText before view, unlike the other two.
        return getDialog(context, title, message, view, posText, posListener, null, null, cancelable, touchOutside);
    }
}

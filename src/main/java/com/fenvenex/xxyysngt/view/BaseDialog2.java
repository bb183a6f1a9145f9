/*
 * Builds a two-button dialog whose message is line1, a line break, then line2 and price joined by
 * a space, so "A", "B", "9.9" gives "A\nB 9.9". It uses BaseDialog's defaults, so the dialog is
 * cancelable and not yet shown.
 */
package com.fenvenex.xxyysngt.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class BaseDialog2 {
    public static AlertDialog getDialog(Context context, String title, String line1, String line2, String price,
                                        Object view, String posText, DialogInterface.OnClickListener posListener,
                                        String negText, DialogInterface.OnClickListener negListener) {
        return BaseDialog.getDialog(context, title, line1 + "\n" + line2 + " " + price, view,
                posText, posListener, negText, negListener);
    }
}

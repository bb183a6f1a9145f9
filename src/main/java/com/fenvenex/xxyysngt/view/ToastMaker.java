/*
 * Shows short or long toasts with the application context from MyApplication, so callers need no
 * Context; as with any Toast, call it from a thread with a Looper.
 */
package com.fenvenex.xxyysngt.view;

import android.widget.Toast;

import com.fenvenex.xxyysngt.application.MyApplication;

public class ToastMaker {
    public static void showShortToast(String msg) {
        Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String msg) {
        Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_LONG).show();
    }
}

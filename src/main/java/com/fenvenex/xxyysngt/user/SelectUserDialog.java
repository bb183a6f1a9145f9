/*
 * Builds a non-cancelable list dialog from the reply rows. A tap switches the session to that
 * row's account: it sets the in-memory user and book, saves the user JSON and id, resets stored
 * ads, closes every activity, and starts login fresh. It must be shown from a live Activity, which
 * is also the context for saving.
 */
package com.fenvenex.xxyysngt.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.fenvenex.xxyysngt.LoginActivity;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.util.SharedUtils;

import org.json.JSONArray;

/**
 * Lists the accounts of a wxfindpay reply (rows: paymoney, paytime, user id, book id, book name);
 * the chosen one becomes the current user and book, and the app restarts at LoginActivity.
 */
public class SelectUserDialog {
    private final Activity m_activity;
    private final JSONArray m_users;

    public SelectUserDialog(Activity activity, JSONArray users) {
        m_activity = activity;
        m_users = users;
    }

    public void Show() {
        String[] items = new String[m_users.length()];
        for (int i = 0; i < items.length; i++) {
            JSONArray user = m_users.optJSONArray(i);
            // Each label joins the user id, book id and book name; for example, a row [.., .., 12,
            // 3, "Book"] gives "A12-B3 Book". optInt yields 0 for a missing or non-numeric cell.
            items[i] = "A" + user.optInt(2) + "-B" + user.optInt(3) + " " + user.optString(4, "");
        }
        // Not cancelable, so back cannot close it and an account must be picked.
        new AlertDialog.Builder(m_activity).setTitle("请选择要登录的用户").setCancelable(false)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONArray user = m_users.optJSONArray(which);
                        // The in-memory user and the saved UserInfo take the id and book id from
                        // the same row cells, so the two stay in step.
                        MyApplication.m_User.setID(m_activity, user.optInt(2));
                        MyApplication.m_User.changebookid(user.optInt(3));
                        UserInfo info = new UserInfo();
                        info.setId(user.optString(2));
                        info.setBook_id(user.optString(3));
                        SharedUtils.putUser(m_activity, JSON.toJSONString(info));
                        SharedUtils.putUserId(m_activity, info.getId());
                        // The stored ads value is reset to an empty string as part of the account
                        // switch.
                        SharedUtils.putAppAds(m_activity, "");
                        // All activities are closed before LoginActivity starts, so the new login
                        // runs with no screens from the previous account behind it.
                        MyApplication.getInstance().finishAllActivity();
                        m_activity.startActivity(new Intent(m_activity, LoginActivity.class));
                    }
                }).show();
    }
}

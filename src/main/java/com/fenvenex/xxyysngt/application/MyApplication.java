/*
 * Process-wide state. onCreate stores the singleton, starts xUtils, restores the saved book and
 * user ids into the shared user object, and prepares a media cache path ending in a separator. It
 * keeps the list of live screens that BaseActivity adds to and removes from, so finishAllActivity
 * can close them all. The video cache proxy is built lazily.
 */
package com.fenvenex.xxyysngt.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.danikula.videocache.HttpProxyCacheServer;

import org.xutils.x;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    public static NewUserInfo m_User = NewUserInfo.getInstance();
    public static String m_cachepath;
    private static MyApplication instance;
    private static HttpProxyCacheServer proxy;
    private final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
        //读取上次保存的课本和用户ID
        SharedPreferences sp = getSharedPreferences("kaouyu", Context.MODE_PRIVATE);
        // Keys missing from the "kaouyu" preferences give 0 for both ids.
        m_User.m_CurBookid = sp.getInt("CurBook", 0);
        m_User.m_ID = sp.getInt("UserID", 0);
        // Uses the external cache when it is available and the internal one otherwise; mkdirs does
        // nothing if the folder already exists.
        File cache = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), "media");
        cache.mkdirs();
        m_cachepath = cache.getAbsolutePath() + File.separator;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static HttpProxyCacheServer getProxy() {
        // Built on first use and then shared.
        if (proxy == null) proxy = new HttpProxyCacheServer();
        return proxy;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAllActivity() {
        // Loops over a copy so that changes to the list during finishing cannot break the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }

    public void AppExit() {
        finishAllActivity();
    }
}

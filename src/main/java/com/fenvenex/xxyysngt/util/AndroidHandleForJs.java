/*
 * Exposes methods that JavaScript running in a WebView can call. A call to selectOp turns the
 * page's index string into a Message for the handler given to the four-argument constructor, so
 * the UI work runs through that handler rather than on the JavaScript bridge thread.
 */
package com.fenvenex.xxyysngt.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import androidx.viewpager.widget.ViewPager;
import android.webkit.JavascriptInterface;
import android.widget.SlidingDrawer;

import java.util.HashMap;

public class AndroidHandleForJs {

    private Context mContext;

    private Handler newHandler;

    private ViewPager vp;

    private HashMap map;

    public AndroidHandleForJs(Context context) {
        this.mContext = context;
    }

    /**
     * The pager and drawer go into the map under the keys "vp" and "slidingDrawer", and each
     * message carries that map.
     */
    public AndroidHandleForJs(Context context,ViewPager vp,Handler newHandler,SlidingDrawer slidingDrawer) {
        this.mContext = context;
        this.newHandler = newHandler;
        this.map = new HashMap();
        this.map.put("vp",vp);
        this.map.put("slidingDrawer",slidingDrawer);
    }

    @JavascriptInterface
    public void selectOp(String index){
        // The index string must hold an integer, or parseInt throws NumberFormatException.
        Message msg = new Message();
        msg.arg1 = Integer.parseInt(index);
        msg.obj = map;
        msg.what = 0;
        newHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void showSource(String html) {
    }
}

/*
 * Sets the title on create, asks AsyncHttpPost for the named document, and renders the reply as
 * HTML once it arrives on the main thread; the back area closes the screen. Subclasses change only
 * the two protected fields, and they do so in their constructors, which run before onCreate reads
 * them.
 */
package com.fenvenex.xxyysngt.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Shows a document fetched from the server by name (gethtml); the agreement and privacy screens
 * differ only in title and document name.
 */
@ContentView(R.layout.activity_about_us)
public class AboutUsActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.tv)
    TextView tv;

    protected String title = "关于我们";
    protected String file = "aboutus";

    /**
     * Bound to the main looper, so the TextView is updated on the UI thread whichever thread posts
     * the reply.
     */
    Handler htmlHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages with what 96 carry the document; any other message is ignored. The
            // reply is read as a JSONArray whose first element is the HTML, and optString falls
            // back to "" when that element is missing, which clears the text instead of throwing.
            if (msg.what == 96) {
                tv.setText(Html.fromHtml(((JSONArray) msg.obj).optString(0, "")));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText(title);
        // Sent on every onCreate, so a recreated activity fetches the document again.
        AsyncHttpPost.getInstance(htmlHandler).gethtml(file);
    }

    @Override
    protected void setListener() {
        super.setListener();
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initImmersionBar() {
        // Pads the toolbar for the status bar and turns on ImmersionBar's keyboard handling.
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }
}

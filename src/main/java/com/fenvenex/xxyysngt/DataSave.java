/*
 * Holds app-wide strings in static fields and converts HTML to styled text, treating null as
 * empty.
 */
package com.fenvenex.xxyysngt;

import android.text.Html;
import android.text.Spanned;

public class DataSave {
    public static String wx_app_id = "";
    public static String wx_app_secret = "";
    public static String off_content = "";

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }
}

/*
 * Answers lessonlist, gh_slide and gh_slideexer by filtering the lesson data file's tables on the
 * requested id and returning positional arrays. Each media column gets its address from url, and
 * for exercises of type 2 or 6, each CRLF-separated item gets its own address, joined again by
 * CRLF.
 */
package stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** 干货课堂 calls (new API): a unit's lessons, a lesson's slides and exercises, from stubs/data/lesson.json. */
class LessonApi {
    static final String MEDIA = "http://media.example/upload/lesson/";

    static void register(StubServer s) {
        s.on("lessonlist", p -> {
            JSONArray rows = new JSONArray();
            for (Object o : s.table("lesson", "lessons")) {
                JSONObject l = (JSONObject) o;
                if (!l.getString("unit").equals(p.get("unitid"))) continue;
                rows.add(new Object[]{l.getIntValue("id"), l.getString("audio"), url(l.getString("audio"), l.get("id")), l.getString("title"),
                        l.getString("subtitle"), l.getString("summary"), l.getString("teacher"), "", l.getIntValue("type")});
            }
            return rows;
        });
        s.on("gh_slide", p -> {
            JSONArray rows = new JSONArray();
            for (Object o : s.table("lesson", "slides")) {
                JSONArray r = (JSONArray) o;
                if (r.getString(0).equals(p.get("lessonid"))) rows.add(new Object[]{r.getIntValue(1), r.getString(2), r.getString(3), url(r.getString(3), r.get(1))});
            }
            return rows;
        });
        s.on("gh_slideexer", p -> {
            JSONArray rows = new JSONArray();
            for (Object o : s.table("lesson", "exercises")) {
                JSONObject e = (JSONObject) o;
                if (!e.getString("lesson").equals(p.get("lessonid"))) continue;
                int type = e.getIntValue("type");
                StringBuilder itemurls = new StringBuilder();
                if (type == 2 || type == 6) {
                    for (String item : e.getString("items").split("\r\n")) itemurls.append(itemurls.length() > 0 ? "\r\n" : "").append(url(item, e.get("id")));
                }
                String media = e.getString("media");
                rows.add(new Object[]{e.getIntValue("id"), e.getString("t"), type, e.getString("question"), e.getString("items"), itemurls.toString(),
                        e.getString("answer"), media, media.isEmpty() ? "" : url(media, e.get("id")), "", e.getString("note"), e.getString("prompt")});
            }
            return rows;
        });
    }

    /** A media file's address on the app's media host (the app adds "&filename=" for its proxy). */
    static String url(String file, Object id) {
        return MEDIA + file + "?id=" + id;
    }
}

package stub.server;

import com.alibaba.fastjson.JSONArray;

/** Explained lessons (课文讲解): lesson lists, slides and exercises, answered from stubs/data/kewen.json. */
class KewenApi {
    static void register(StubServer s) {
        s.on("kwlessonlist", p -> rows(s, "lessons", p.get("unitid")));
        s.on("kw_slide", p -> rows(s, "slides", p.get("lessonid")));
        s.on("kw_slideexer", p -> rows(s, "exercises", p.get("lessonid")));
    }

    /** The rows of a table whose first cell (unit or lesson id) is the key, without that cell. */
    static JSONArray rows(StubServer s, String table, String key) {
        JSONArray out = new JSONArray();
        for (Object o : s.table("kewen", table)) {
            JSONArray r = (JSONArray) o;
            if (r.getString(0).equals(key)) out.add(r.subList(1, r.size()));
        }
        return out;
    }
}

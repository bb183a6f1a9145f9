/*
 * Registers three handlers on the stub server that answer with positional arrays built from the
 * dialog data file. Rows are picked by comparing their unit field with the requested unit id as
 * strings, and videounit takes the book's units from BookApi.units, counting songs when type is
 * "1" and dialogs otherwise.
 */
package stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Video dialogs and songs (new API), answered from stubs/data/dialog.json: videounit, videotrack, songlist. */
class DialogApi {
    static final String MEDIA = "http://media.example/upload/";

    static void register(StubServer s) {
        s.on("videounit", p -> {
            String table = "1".equals(p.get("type")) ? "songs" : "dialogs";
            JSONArray rows = new JSONArray();
            for (JSONObject u : BookApi.units(s, p.get("bookid"))) {
                rows.add(new Object[]{u.getIntValue("id"), u.getString("name"), u.getString("en"), u.getString("zh"), 0,
                        "unit" + u.get("id") + ".jpg", MEDIA + "unit/?id=" + u.get("id"), of(s, table, u.getString("id")).size()});
            }
            return rows;
        });
        s.on("videotrack", p -> {
            JSONArray rows = new JSONArray();
            for (Object o : of(s, "dialogs", p.get("unitid"))) {
                JSONObject d = (JSONObject) o;
                JSONArray lines = d.getJSONArray("lines");
                rows.add(new Object[]{d.getIntValue("id"), d.getString("name"), d.getString("media"), lines.size(), d.getIntValue("part"),
                        d.getIntValue("type"), MEDIA + "dialog/?id=" + d.get("id"), lines});
            }
            return rows;
        });
        s.on("songlist", p -> {
            JSONArray rows = new JSONArray();
            for (Object o : of(s, "songs", p.get("unitid"))) {
                JSONObject g = (JSONObject) o;
                rows.add(new Object[]{g.getIntValue("id"), g.getString("name"), g.getString("media"), MEDIA + "song/?id=" + g.get("id"),
                        g.getIntValue("type"), g.getString("script"), g.getIntValue("part")});
            }
            return rows;
        });
    }

    /** The rows of the table that belong to the unit. */
    static JSONArray of(StubServer s, String table, String unitId) {
        JSONArray rows = new JSONArray();
        for (Object o : s.table("dialog", table)) {
            if (((JSONObject) o).getString("unit").equals(unitId)) rows.add(o);
        }
        return rows;
    }
}

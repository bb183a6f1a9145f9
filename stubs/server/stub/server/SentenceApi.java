package stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Stub-server calls of the sentence-pattern screens, answered from stubs/data/sentence.json. */
class SentenceApi {
    static final String MEDIA = "http://media.example/upload/pattern/";

    static void register(StubServer s) {
        s.on("patternunit", p -> {
            JSONArray rows = new JSONArray();
            for (JSONObject u : BookApi.units(s, p.get("bookid"))) {
                if (patterns(s, u.getString("id")).isEmpty()) continue;
                rows.add(new Object[]{u.getIntValue("id"), u.getString("name"), u.getString("en"), u.getString("zh"), 0,
                        "unit" + u.get("id") + ".jpg", "http://media.example/upload/unit/?id=" + u.get("id")});
            }
            return rows;
        });
        s.on("patternlist", p -> {
            JSONArray rows = new JSONArray();
            for (JSONObject r : patterns(s, p.get("unitid"))) {
                String media = r.getString("long");
                rows.add(new Object[]{r.getIntValue("id"), r.getString("en"), r.getString("zh"), r.getString("audio"),
                        MEDIA + r.getString("audio"), r.getString("photo"), MEDIA + "?id=" + r.get("id"), r.getIntValue("type"),
                        media, media.isEmpty() ? "" : MEDIA + media, r.getString("long_en"), r.getString("long_zh"), r.getString("notes")});
            }
            return rows;
        });
        // The score is taken only from the upload's byte count and the text's length, through
        // WordApi.score, whereas a speech-scoring service rates the recording itself.
        s.on("audioscore2", p -> new Object[]{WordApi.score(p)});
    }

    static List<JSONObject> patterns(StubServer s, String unitId) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : s.table("sentence", "patterns")) {
            if (((JSONObject) o).getString("unit").equals(unitId)) rows.add((JSONObject) o);
        }
        return rows;
    }
}

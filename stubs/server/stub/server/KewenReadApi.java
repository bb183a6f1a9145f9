/*
 * Each sentancelist row is a 69-cell array of empty strings with only the supplied cells filled.
 * For word n, the cells are 13+n, 66+n, a block from 16+10n and a block from 47+6n. For example,
 * word 1 fills cells 14, 26, 27, 29 to 34, 53, 58 and 67.
 */
package stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

/** 课文朗读 calls: textunits (a book's units) and sentancelist (a unit's sentences, 69 columns a row), from kewenread.json. */
class KewenReadApi {
    static final String MEDIA = "http://media.example/upload/text/?id=";

    static void register(StubServer s) {
        s.on("textunits", p -> {
            JSONArray rows = new JSONArray();
            for (JSONObject u : BookApi.units(s, p.get("bookid"))) {
                rows.add(new Object[]{u.getIntValue("id"), u.getString("name"), u.getString("en"), u.getString("zh"), 0,
                        "unit" + u.get("id") + ".jpg", "http://media.example/upload/unit/?id=" + u.get("id")});
            }
            return rows;
        });
        s.on("sentancelist", p -> {
            JSONArray rows = new JSONArray();
            for (Object o : s.table("kewenread", "sections")) {
                JSONObject sec = (JSONObject) o;
                if (!sec.getString("unit").equals(p.get("unitid"))) continue;
                for (Object t : sec.getJSONArray("sentences")) {
                    JSONArray st = (JSONArray) t;
                    Object[] r = new Object[69];
                    Arrays.fill(r, "");
                    r[0] = st.get(0);
                    r[1] = sec.get("id");
                    r[2] = sec.get("name");
                    r[3] = sec.get("audio");
                    r[4] = MEDIA + sec.get("unit") + "_" + sec.get("id");
                    r[5] = st.get(1);
                    r[6] = st.get(2);
                    r[7] = st.get(3);
                    r[8] = st.get(4);
                    r[11] = st.get(5);
                    r[65] = sec.get("page");
                    JSONArray words = st.getJSONArray(6);
                    for (int n = 0; n < words.size(); n++) {
                        JSONObject w = words.getJSONObject(n);
                        int b = 16 + 10 * n, x = 47 + 6 * n;
                        r[13 + n] = w.getString("en");
                        r[b] = w.getString("en");
                        r[b + 1] = w.getString("zh");
                        r[b + 3] = w.getString("en") + ".mp3";
                        r[b + 4] = MEDIA + "w" + w.get("id");
                        String[] texts = {"example", "antonym", "synonym", "collocation"};
                        for (int k = 0; k < 4; k++) r[b + 5 + k] = w.getOrDefault(texts[k], "");
                        r[x] = w.get("id");
                        r[x + 5] = w.getIntValue("xkb");
                        r[66 + n] = w.getOrDefault("forms", "");
                    }
                    rows.add(r);
                }
            }
            return rows;
        });
    }
}

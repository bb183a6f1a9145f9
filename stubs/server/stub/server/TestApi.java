package stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Unit tests (new API): the units of a book, a unit's questions from stubs/data/test.json, and the results each account submits. */
class TestApi {
    static final String MEDIA = "http://media.example/upload/quiz/?id=";
    static final AtomicInteger ids = new AtomicInteger();

    static void register(StubServer s) {
        s.on("testunits", p -> {
            JSONArray rows = new JSONArray();
            for (JSONObject u : BookApi.units(s, p.get("bookid"))) {
                rows.add(new Object[]{rows.size() + 1, u.getIntValue("id"), u.getString("name"), u.getString("zh"), u.getString("en"),
                        questions(s, u.getString("id")).size(), "0.0%", "unit" + u.get("id") + ".jpg", "http://media.example/upload/unit/?id=" + u.get("id")});
            }
            return rows;
        });
        s.on("get_testlist", p -> {
            JSONArray rows = new JSONArray();
            for (JSONObject q : questions(s, p.get("unitid"))) {
                int type = q.getIntValue("type");
                List<String> items = q.getJSONArray("items").toJavaList(String.class);
                List<String> urls = new ArrayList<>();
                for (String ignored : items) urls.add(MEDIA + q.get("id"));
                String media = q.getString("media");
                rows.add(new Object[]{q.getIntValue("id"), type, q.getString("question"), String.join(type == 5 ? "##" : "\r\n", items),
                        type == 2 || type == 6 ? String.join("\r\n", urls) : "", q.getString("answer"), media,
                        media.isEmpty() ? "" : MEDIA + q.get("id"), "", q.getString("note"), q.getString("prompt")});
            }
            return rows;
        });
        s.on("submittest", p -> {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            results(s, p).add(0, new Object[]{ids.incrementAndGet(), time, p.get("timelong"), p.get("score"), p.get("accuracy"), p.get("answers")});
            return rows(s, p);
        });
        s.on("testhistory", p -> rows(s, p));
    }

    static List<JSONObject> questions(StubServer s, String unitId) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : s.table("test", "questions")) {
            if (((JSONObject) o).getString("unit").equals(unitId)) list.add((JSONObject) o);
        }
        return list;
    }

    /** The account's results for the request's unit, newest first: id, create_time and the texts sent (time_long, score, accuracy, answers). */
    @SuppressWarnings("unchecked")
    static List<Object[]> results(StubServer s, Map<String, String> p) {
        Map<String, List<Object[]>> units = (Map<String, List<Object[]>>) s.account(p).computeIfAbsent("tests", k -> new ConcurrentHashMap<>());
        return units.computeIfAbsent(p.get("unitid"), k -> new ArrayList<>());
    }

    static JSONArray rows(StubServer s, Map<String, String> p) {
        JSONArray rows = new JSONArray();
        for (Object[] r : results(s, p)) {
            rows.add(new Object[]{r[0], r[1], Integer.parseInt((String) r[2]), Double.parseDouble((String) r[3]), r[4]});
        }
        return rows;
    }
}

package stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Word calls: a book's word units, a unit's words from stubs/data/word.json as 44-column rows carrying the stars the
 * account sent back (completed_task1/2/3), and a stand-in for the speech-scoring service (audioscore).
 */
class WordApi {
    /** Columns 0-27 of a wordlist row; "" marks the URL column of the file named just before it. */
    static final String[] COLS = {"id", "en", "zh", "phonetic", "audio_0", "", "audio_1", "", "animate", "", "photo", "",
            "video_brush", "", "antonym", "synonym", "derived", "collocation", "example", "example_audio", "", "spelling",
            "textbook", "textbook_audio", "", "forms", "notes", "difference"};
    static final String[] EX = {"id", "type", "instruction", "question", "items", "", "answer", "media", "", "notes", "prompt"};

    static void register(StubServer s) {
        s.on("wordunit", p -> BookApi.unitRows(s, p.get("bookid")));
        s.on("wordlist", p -> {
            JSONArray rows = new JSONArray();
            for (Object o : s.table("word", "words")) {
                JSONObject w = (JSONObject) o;
                if (!w.getString("unit").equals(p.get("unitid"))) continue;
                Object[] row = new Object[44];
                fill(row, w, COLS);
                for (int i = 28; i < 42; i++) row[i] = 0;
                int[] t = tasks(s, p).getOrDefault(w.getString("id"), new int[3]);
                row[41] = t[0];
                row[33] = t[1];
                row[35] = t[2];
                JSONArray ex = new JSONArray();
                for (Object e : w.getJSONArray("ex") == null ? new JSONArray() : w.getJSONArray("ex")) {
                    Object[] er = new Object[EX.length];
                    fill(er, (JSONObject) e, EX);
                    ex.add(er);
                }
                row[42] = ex;
                row[43] = "";
                rows.add(row);
            }
            return rows;
        });
        for (int n = 1; n <= 3; n++) {
            final int task = n - 1;
            s.on("completed_task" + n, p -> {
                tasks(s, p).computeIfAbsent(p.get("wordid"), k -> new int[3])[task] = Integer.parseInt(p.get("task"));
                return new Object[]{1};
            });
        }
        s.on("audioscore", p -> new Object[]{score(p)});
    }

    /**
     * Silence is all the recorder stand-in gives, so the length is what is scored: an AMR upload carries 650 bytes a
     * second after its 6-byte header (taken to a tenth of a second), against a reading time of one second per five
     * letters plus one.
     */
    static String score(Map<String, String> p) {
        double secs = Math.round((Integer.parseInt(p.getOrDefault("audio", "0")) - 6) / 65.0) / 10.0;
        double want = p.getOrDefault("text", "").length() / 5.0 + 1;
        return String.valueOf(secs <= 0 ? 0 : Math.round(100 * Math.min(secs, want) / Math.max(secs, want)));
    }

    /** Values by column name; a "" column gets one media URL per "##" or line part of the file name before it. */
    static void fill(Object[] row, JSONObject o, String[] cols) {
        for (int i = 0; i < cols.length; i++) {
            if (!cols[i].isEmpty()) {
                row[i] = o.containsKey(cols[i]) ? o.get(cols[i]) : "";
                continue;
            }
            String names = String.valueOf(row[i - 1]);
            String sep = names.contains("##") ? "##" : "\r\n";
            StringBuilder urls = new StringBuilder();
            for (String name : names.isEmpty() ? new String[0] : names.split(sep)) {
                urls.append(urls.length() > 0 ? sep : "").append("http://media.example/upload/word/?id=").append(o.get("id"));
            }
            row[i] = urls.toString();
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, int[]> tasks(StubServer s, Map<String, String> p) {
        return (Map<String, int[]>) s.account(p).computeIfAbsent("wordtasks", k -> new ConcurrentHashMap<String, int[]>());
    }
}

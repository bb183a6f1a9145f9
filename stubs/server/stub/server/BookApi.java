/*
 * Registers the book-choice handlers on the stub server and offers the lookups that AccountApi
 * also uses. Rows are built from the books table as positional arrays; new_books puts the twelve
 * feature flags first, the book's details at fixed slots and its paid state last, leaving the
 * other slots null, and answers null for an unknown book.
 */
package stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Book choice and start-up calls (new API), answered from stubs/data/books.json. */
public class BookApi {
    static final String HOST = "http://books.example";

    static void register(StubServer s) {
        s.on("book_type", p -> s.table("books", "types"));
        s.on("allbook_list", p -> {
            JSONArray rows = new JSONArray();
            for (Object o : s.table("books", "books")) {
                JSONObject b = (JSONObject) o;
                rows.add(new Object[]{b.getString("publisher"), b.getIntValue("id"),
                        b.getString("grade"), b.getString("semester"), cover(b), HOST + "/upload/book/?id=" + b.get("id"),
                        b.getString("detail"), b.getIntValue("price"), "", b.getString("publisher")});
            }
            return rows;
        });
        s.on("new_books", p -> {
            JSONObject b = book(s, p.get("bookid"));
            if (b == null) return null;
            JSONObject has = b.getJSONObject("has");
            Object[] row = new Object[34];
            String[] flags = {"word", "diandu", "spoken", "textbook", "read", "notes", "gh", "kwjj", "jx", "song", "video", "exer"};
            for (int i = 0; i < flags.length; i++) row[i] = has.getIntValue(flags[i]);
            row[22] = b.getString("publisher");
            row[23] = b.getString("grade") + b.getString("semester");
            row[24] = cover(b);
            row[25] = HOST + "/upload/book/?id=" + b.get("id");
            row[26] = b.getIntValue("price");
            row[27] = b.getIntValue("sale_price");
            row[28] = b.getString("ad_info");
            row[29] = b.getString("detail");
            row[33] = paid(s, p, b.getString("id")) ? 1 : 0;
            return row;
        });
        s.on("gh_units", p -> unitRows(s, p.get("bookid")));
        s.on("new_book_status", p -> new Object[]{p.get("bookid"), p.get("userid"), paid(s, p, p.get("bookid")) ? "1" : "0"});
    }

    /** A book's units as the unit calls give them: id, name, "", name_zh, 0, photo, photourl. */
    static JSONArray unitRows(StubServer s, String bookId) {
        JSONArray rows = new JSONArray();
        for (JSONObject u : units(s, bookId)) {
            rows.add(new Object[]{u.getIntValue("id"), u.getString("name"), "", u.getString("zh"), 0, "unit" + u.get("id") + ".jpg",
                    "http://media.example/upload/unit/?id=" + u.get("id")});
        }
        return rows;
    }

    /** The units of a book, in order: id, name ("Unit 1"), en (its title), zh. */
    public static List<JSONObject> units(StubServer s, String bookId) {
        List<JSONObject> units = new ArrayList<>();
        for (Object o : s.table("books", "units")) {
            if (((JSONObject) o).getString("book").equals(bookId)) units.add((JSONObject) o);
        }
        return units;
    }

    static String cover(JSONObject b) {
        return "book" + b.get("id") + ".jpg";
    }

    static JSONObject book(StubServer s, String id) {
        for (Object o : s.table("books", "books")) {
            if (((JSONObject) o).getString("id").equals(id)) return (JSONObject) o;
        }
        return null;
    }

    /** The books this account has paid for (only tests put a book in it). */
    @SuppressWarnings("unchecked")
    public static Set<String> paidBooks(StubServer s, Map<String, String> p) {
        return (Set<String>) s.account(p).computeIfAbsent("paid", k -> ConcurrentHashMap.newKeySet());
    }

    public static boolean paid(StubServer s, Map<String, String> p, String bookId) {
        return paidBooks(s, p).contains(bookId);
    }
}

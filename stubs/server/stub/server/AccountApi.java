/*
 * Registers user-centre handlers on the stub server; they answer from the account data and from
 * PayApi and BookApi lookups, and a WeChat code yields its linked users' paid books, or a row of
 * zeros for a user with none.
 */
package stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/** User centre calls (new API): orders, documents, the service account and the accounts of a WeChat login. */
class AccountApi {
    static void register(StubServer s) {
        s.on("new_myorder", p -> {
            JSONArray rows = new JSONArray();
            for (Map<String, Object> o : PayApi.orders(s, p)) {
                JSONObject b = BookApi.book(s, (String) o.get("book"));
                boolean paid = BookApi.paid(s, p, (String) o.get("book"));
                rows.add(new Object[]{b.getString("publisher"), b.getString("grade") + b.getString("semester"), o.get("price"),
                        o.get("no"), o.get("time"), paid ? "一年" : "未支付", "", "", o.get("kind")});
            }
            return rows;
        });
        s.on("gethtml", p -> {
            String html = s.data.get("account").getJSONObject("docs").getString(p.get("name"));
            return html == null ? null : new Object[]{html};
        });
        s.on("service_qcode", p -> {
            JSONObject sv = s.data.get("account").getJSONObject("service");
            return new Object[]{sv.getString("name"), sv.getString("file"), sv.getString("qrurl"), sv.getString("corp"), sv.getString("url")};
        });
        s.on("servicecode", p -> new Object[]{s.data.get("account").getJSONObject("service").getString("prefix") + p.get("userid")});
        s.on("wxfindpay", p -> {
            JSONArray rows = new JSONArray();
            for (Object o : s.table("account", "wxusers")) {
                JSONArray link = (JSONArray) o;
                if (!link.getString(0).equals(p.get("code"))) continue;
                Map<String, String> account = Map.of("userid", link.getString(1));
                for (String id : BookApi.paidBooks(s, account)) {
                    JSONObject b = BookApi.book(s, id);
                    rows.add(new Object[]{b.getIntValue("sale_price"), 1, link.getIntValue(1), b.getIntValue("id"),
                            b.getString("publisher") + " " + b.getString("grade") + b.getString("semester")});
                }
                if (BookApi.paidBooks(s, account).isEmpty()) rows.add(new Object[]{0, 0, link.getIntValue(1), 0, ""});
            }
            return rows;
        });
    }
}

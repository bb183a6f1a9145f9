package stub.server;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Purchase calls (new API). payorder stores an unpaid order for the account (kind 0/2 WeChat, 1/3 Alipay; 2 and 3
 * are QR orders); the order queries and bookdetail report paid only for books in the account's paid set, which
 * only tests fill (BookApi.paidBooks).
 */
class PayApi {
    static void register(StubServer s) {
        s.on("bookdetail", p -> {
            JSONObject b = BookApi.book(s, p.get("bookid"));
            if (b == null) return null;
            boolean paid = BookApi.paid(s, p, b.getString("id"));
            Map<String, Object> o = latest(s, p, b.getString("id"), -1);
            String time = o == null ? "" : (String) o.get("time");
            return new Object[]{b.getString("id"), b.getString("price"), b.getString("sale_price"), b.getString("detail"),
                    b.getString("ad_info"), paid ? b.getIntValue("sale_price") : -1, paid ? time : "", paid ? "一年" : ""};
        });
        s.on("payorder", p -> {
            JSONObject b = BookApi.book(s, p.get("bookid"));
            if (b == null) return null;
            int kind = Integer.parseInt(p.get("kind"));
            List<Map<String, Object>> orders = orders(s, p);
            String no = (kind % 2 == 0 ? "wx" : "ali") + p.get("userid") + "x" + (orders.size() + 1);
            orders.add(Map.of("no", no, "kind", kind % 2, "book", b.getString("id"), "price", b.getIntValue("sale_price"),
                    "time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
            if (kind % 2 == 1) {
                return new Object[]{no, kind == 3 ? "https://qr.alipay.example/" + no : "out_trade_no=" + no + "&total_amount=" + b.getIntValue("sale_price")};
            }
            // WeChat Pay issues the prepay id from its own servers and the sign is a hash computed
            // with a merchant key; in this stub prepayid, noncestr and sign are only the order
            // number with a prefix, and appid and partnerid are fixed values.
            JSONObject wx = new JSONObject();
            wx.put("return_code", "SUCCESS");
            wx.put("result_code", "SUCCESS");
            wx.put("appid", "wxapp");
            wx.put("partnerid", "1900000000");
            wx.put("prepayid", "prepay_" + no);
            wx.put("noncestr", no);
            wx.put("package", "Sign=WXPay");
            wx.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            wx.put("sign", "sign_" + no);
            wx.put("code_url", "weixin://wxpay/bizpayurl?pr=" + no);
            return new Object[]{0, "success", no, wx};
        });
        s.on("new_wxqueryorder", p -> new Object[]{state(s, p, 0, "SUCCESS", "NOTPAY")});
        s.on("new_aliqueryorder", p -> new Object[]{state(s, p, 1, "TRADE_SUCCESS", "WAIT_BUYER_PAY")});
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> orders(StubServer s, Map<String, String> p) {
        return (List<Map<String, Object>>) s.account(p).computeIfAbsent("orders", k -> new CopyOnWriteArrayList<>());
    }

    /** The account's last order for the book, of the kind given (-1 any). */
    static Map<String, Object> latest(StubServer s, Map<String, String> p, String book, int kind) {
        Map<String, Object> last = null;
        for (Map<String, Object> o : orders(s, p)) {
            if (o.get("book").equals(book) && (kind < 0 || o.get("kind").equals(kind))) last = o;
        }
        return last;
    }

    static String state(StubServer s, Map<String, String> p, int kind, String paid, String unpaid) {
        if (BookApi.paid(s, p, p.get("bookid"))) return paid;
        return latest(s, p, p.get("bookid"), kind) == null ? "" : unpaid;
    }
}

/*
 * Holds one order record: body text, out_trade_no, a creation time string and an int usertype,
 * plus a public validdate field with no getter or setter.
 */
package com.fenvenex.xxyysngt.user;

public class UserOrder {
    public String validdate;
    private String body;
    private String out_trade_no;
    private String create_time;
    /**
     * Defaults to 0 when never set.
     */
    private int usertype;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public int getUsertype() {
        return usertype;
    }

    public void setUsertype(int usertype) {
        this.usertype = usertype;
    }
}

/*
 * Shows the "xieyi" document under its own title through AboutUsActivity.
 */
package com.fenvenex.xxyysngt.user;

public class UserXieyiActivity extends AboutUsActivity {
    public UserXieyiActivity() {
        title = "用户服务协议";
        file = "xieyi";
    }
}

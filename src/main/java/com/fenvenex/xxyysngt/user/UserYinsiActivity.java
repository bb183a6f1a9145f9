/*
 * Shows the "yinsi" document under its own title through AboutUsActivity.
 */
package com.fenvenex.xxyysngt.user;

public class UserYinsiActivity extends AboutUsActivity {
    public UserYinsiActivity() {
        title = "用户隐私政策";
        file = "yinsi";
    }
}

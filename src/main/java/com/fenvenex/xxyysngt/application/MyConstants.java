/*
 * Holds the fixed server addresses the app uses: a site root for building image paths, an API
 * root, three section-listing endpoints for dialogs, texts and songs, and four OAuth endpoints for
 * getting, refreshing and checking an access token and for reading user info.
 */
package com.fenvenex.xxyysngt.application;

public class MyConstants {
    /**
     * Cover image paths are built by appending "/upload/book/" and a photo name to this root, so
     * it carries no trailing slash.
     */
    public static final String siteUrl                      =   "http://books.example";
    public static final String xxrootUrl                    =   "http://books.example/index.php/api/";


    public static final String APP_ID                       =   "YOUR_APP_ID";

    public static final String dialog_section_url                           =   "http://books.example/get_renjiao3/get_sections/dialog/";
    public static final String kewen_section_url                            =   "http://books.example/get_renjiao3/get_sections/text/";
    public static final String song_section_url                             =   "http://books.example/get_renjiao3/get_sections/song/";

    public static final String WX_APP_Access_Token_Url      =   "https://api.weixin.qq.com/sns/oauth2/access_token";
    public static final String WX_APP_Refresh_Token_Url     =   "https://api.weixin.qq.com/sns/oauth2/refresh_token";
    public static final String WX_APP_User_Info             =   "https://api.weixin.qq.com/sns/userinfo";
    public static final String WX_APP_Volidate_Access_Token_Url = "https://api.weixin.qq.com/sns/auth";
}

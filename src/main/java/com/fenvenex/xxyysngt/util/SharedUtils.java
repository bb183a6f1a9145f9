/*
 * Reads and writes single app settings in one private SharedPreferences file named by FIIL_NAME.
 * Every put method opens an editor, writes one key and calls commit, which writes synchronously on
 * the calling thread. Every get returns a fixed default when its key is absent. clearAll removes
 * all keys in the file at once.
 */
package com.fenvenex.xxyysngt.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedUtils {

    /**
     * Every accessor goes through this name, so changing it makes all previously saved values read
     * back as defaults.
     */
    public static final String FIIL_NAME = "kaouyu";
    private static final String NODE_NAME = "welcome";

    /**
     * MODE_PRIVATE limits the file to this app; the context only locates the file, so any Context
     * of the app yields the same preferences.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(FIIL_NAME, Activity.MODE_PRIVATE);
    }
    
    public static void putBookId(Context context,String bookid){
    	SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putString("book_id", bookid);
        // commit blocks until the write is done and returns a success flag that is ignored here;
        // the same pattern repeats in every put below.
        editor.commit();
    }
    
    public static String getBookId(Context context){
    	// An unset id reads back as an empty string, so callers cannot tell "never saved" from a
    	// saved empty value.
    	return getSharedPreferences(context).getString("book_id", "");
    }
    
    public static void putWordRdJg(Context context,int jg){
    	SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putInt("word_rd_jg", jg);
        editor.commit();
    }
    
    public static int getWordRdJg(Context context){
    	// Defaults to 2000 when unset.
    	return getSharedPreferences(context).getInt("word_rd_jg", 2000);
    }
    
    public static void putWordRdCs(Context context,int cs){
    	SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putInt("word_rd_cs", cs);
        editor.commit();
    }
    
    public static int getWordRdCs(Context context){
    	// Defaults to 2 when unset.
    	return getSharedPreferences(context).getInt("word_rd_cs", 2);
    }
    
    public static void putDataBookId(Context context,String bookid){
    	SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putString("data_book_id", bookid);
        editor.commit();
    }
    
    /**
     * "data_book_id" is a separate key from "book_id", so the two ids change independently.
     */
    public static String getDataBookId(Context context){
    	return getSharedPreferences(context).getString("data_book_id", "");
    }
    
    public static void putXieyi(Context context,int xieyi){
    	SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putInt("xieyi", xieyi);
        editor.commit();
    }
    
    public static int getXieyi(Context context){
    	// Returns 0 until putXieyi stores a value.
    	return getSharedPreferences(context).getInt("xieyi", 0);
    }
    
    public static void putUser(Context context,String user){
    	SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putString("user", user);
        editor.commit();
    }
    
    
    public static String getUser(Context context){
    	return getSharedPreferences(context).getString("user", "");
    }
    
    public static void putBook(Context context,String book){
    	SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putString("book", book);
        editor.commit();
    }
    
    public static String getBook(Context context){
    	return getSharedPreferences(context).getString("book", "");
    }
    
    public static void putOut_trade_no(Context context,String out_trade_no){
    	SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putString("out_trade_no", out_trade_no);
        editor.commit();
    }
    
    public static String getOut_trade_no(Context context){
    	return getSharedPreferences(context).getString("out_trade_no", "");
    }
    
    public static void putUserId(Context context,String user_id){
    	SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putString("user_id", user_id);
        editor.commit();
    }
    
    public static String getUserId(Context context){
    	// Returns "" when no id was saved; UserOrderActivity passes this result straight into its
    	// order request.
    	return getSharedPreferences(context).getString("user_id", "");
    }
    
    /**
     * The parameter named book_id is stored under the key "book_status".
     */
    public static void putBookStatus(Context context,String book_id){
    	SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putString("book_status", book_id);
        editor.commit();
    }
    
    public static String getBookStatus(Context context){
    	return getSharedPreferences(context).getString("book_status", "");
    }


    public static void putAppShares(Context context,String app_shares){
        SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putString("app_shares", app_shares);
        editor.commit();
    }

    public static String getAppShares(Context context){
        return getSharedPreferences(context).getString("app_shares", "");
    }

        /**
         * Stored under "show_date", which getAdshow reads back.
         */
        public static void putAdShow(Context context,String b){
            SharedPreferences preferences = getSharedPreferences(context);
            Editor editor = preferences.edit();
            editor.putString("show_date", b);
            editor.commit();
        }

        public static String getAdshow(Context context){
            return getSharedPreferences(context).getString("show_date", "");
        }

    public static void putAppAds(Context context,String app_ads){
        SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putString("app_ads", app_ads);
        editor.commit();
    }

    public static String getAppAds(Context context){
        return getSharedPreferences(context).getString("app_ads", "");
    }

    public static void putWelcomeAd(Context context,int welcome_ad_no){
        SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putInt("welcome_ad", welcome_ad_no);
        editor.commit();
    }

    public static int getWelcomeAd(Context context){
        return getSharedPreferences(context).getInt("welcome_ad", 0);
    }

    /**
     * Despite the parameter name, the value goes to "home_ad", a key separate from "welcome_ad".
     */
    public static void putHomeAd(Context context,int welcome_ad_no){
        SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putInt("home_ad", welcome_ad_no);
        editor.commit();
    }

    public static int getHomeAd(Context context){
        return getSharedPreferences(context).getInt("home_ad", 0);
    }

    /**
     * Likewise stored under its own key, "tbkt_info".
     */
    public static void putTbktInfo(Context context,int welcome_ad_no){
        SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putInt("tbkt_info", welcome_ad_no);
        editor.commit();
    }

    public static int getTbktInfo(Context context){
        return getSharedPreferences(context).getInt("tbkt_info", 0);
    }

    public static void putTestStartTime(Context context,long l){
        SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putLong("test_start_time", l);
        editor.commit();
    }

    /**
     * The primitive long from getLong is boxed into Long, 0 when unset, so this method never
     * returns null.
     */
    public static Long getTestStartTime(Context context){
        return getSharedPreferences(context).getLong("test_start_time", 0);
    }

    public static void putTestEndTime(Context context,long l){
        SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putLong("test_end_time", l);
        editor.commit();
    }

    /**
     * With both times unset, end minus start is 0.
     */
    public static Long getTestEndTime(Context context){
        return getSharedPreferences(context).getLong("test_end_time", 0);
    }

    public static void putFdOut_trade_no(Context context,String out_trade_no){
        SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putString("fd_out_trade_no", out_trade_no);
        editor.commit();
    }

    /**
     * "fd_out_trade_no" is separate from "out_trade_no", so both order numbers can be kept at
     * once.
     */
    public static String getFdOut_trade_no(Context context){
        return getSharedPreferences(context).getString("fd_out_trade_no", "");
    }

    /**
     * Reads "if_free", 0 when unset.
     */
    public static int getIfFree(Context context){
        return getSharedPreferences(context).getInt("if_free", 0);
    }

    /**
     * Stored under the plain key "openid".
     */
    public static void putWXOpenId(Context context,String openid){
        SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putString("openid", openid);
        editor.commit();
    }

    public static String getWXOpenId(Context context){
        return getSharedPreferences(context).getString("openid", "");
    }

    /**
     * "aliuserid" is a separate key from the "user_id" written by putUserId.
     */
    public static void putAliUserId(Context context,String user_id){
        SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putString("aliuserid", user_id);
        editor.commit();
    }

    public static String getAliUserId(Context context){
        return getSharedPreferences(context).getString("aliuserid", "");
    }

    //临时存储阅读器位置信息
    public static void putLessonPosition(Context context,String position){
        // The position is stored as the given String; getLessonPosition returns "" when none was
        // saved.
        SharedPreferences preferences = getSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putString("lesson_position", position);
        editor.commit();
    }

    public static String getLessonPosition(Context context){
        return getSharedPreferences(context).getString("lesson_position", "");
    }


    //清空sharedpreferences
    public static void clearAll(Context context){
        // clear marks every key in this file for removal, including all values written by the
        // methods above.
        SharedPreferences sp = getSharedPreferences(context);
        Editor ed = sp.edit();
        ed.clear();
        // apply, unlike commit in the put methods, updates memory at once and writes to disk in
        // the background, so a read right after clearAll already sees defaults.
        ed.apply();
    }

}

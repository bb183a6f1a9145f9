/*
 * Keeps one shared in-memory record of the signed-in user: the id, the current book and its label,
 * resource and data versions, flags for which content kinds are enabled, and other plain public
 * fields that callers read and write directly. Callers reach the record through getInstance, which
 * builds it on first use. Only changebookid and setID also write their value to the "kaouyu"
 * private preferences so the next start can read it back. All other fields live only in memory.
 */
package com.fenvenex.xxyysngt.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public class NewUserInfo { //用户信息（单例）
    private static NewUserInfo f_User = null;
    public int m_ID = 0;            //用户ID
    public int m_verResource = 100;
    public int m_verData = 0;
    public int m_CurBookid = 0;
    public String m_BookName = "您尚未选择课本";           //当前课本名字
    public String m_GradeSem = "";      //当前课本年级和册别
    public int Logintimes = 0;

    //-------- Set Book Info ----------------------------

    private NewUserInfo() {
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static NewUserInfo getInstance() {
        if (f_User == null) {
            f_User = new NewUserInfo();

        }
        return f_User;
    }


    @Override
    protected void finalize() {


    }

    /**
     * Returns early when the book is already current, so the preference write is skipped; commit
     * writes synchronously, unlike the apply in setID.
     */
    public void changebookid(int newbookid) {
        if (this.m_CurBookid == newbookid) return;  //同课本，不做改变

        this.m_CurBookid = newbookid;
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences("kaouyu", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("CurBook", this.m_CurBookid);
        edit.commit();      //写入，下次启动时读取
    }

    public void setID(Context mainAct, int getid) {
        // A zero id is ignored, so both m_ID and the stored UserID keep their previous values.
        if (getid == 0) return;
        this.m_ID = getid;
        //保存ID号，供下次启动读取
        SharedPreferences sp = mainAct.getApplicationContext().getSharedPreferences("kaouyu", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("UserID", m_ID);
        edit.apply();
    }
    public int m_Hasgame = 0;
    public int m_Hasdialog = 0;
    public int m_Haslistenning = 0; //0不可用，1，可用
    public int m_Hasnotes = 0;
    public int m_Hasdrycargo = 0;
    public int m_Haskewen = 0;
    public int m_Haspattern = 0;
    public int m_Hassongs = 0;
    public int m_Hasvideo = 0;
    public int m_Hasspoken = 0;
    /**
     * Word, exercise and dictation start enabled at 1, and every other m_Has flag starts at 0.
     */
    public int m_Hasword = 1;
    public int m_Hasexercise = 1;
    public int m_Hasdictation = 1; //0不可用，1可用
    public int m_Hasdiandu = 0;
    public int m_Hastext = 0;
    public boolean m_olduser = false;
    public String m_apkFilename;
    public int m_apkType;
    public String m_apkDetail;
    public int m_OldID;
    public String m_aliTradeNo;
    public String m_wxTradeNo;
    public String m_CurTradeNo;
    public long m_QcodeCreateTime;
    public Bitmap m_WXPayQcode,m_AliPayQcode;
    public String m_WXstate;
    public boolean m_checkstatus=false;
    private int freecount=0;

    /**
     * Counts calls on this object and returns true only for the first three: freecount goes 1, 2,
     * 3 (true), then 4 and above (false); nothing in this class resets the count.
     */
    public boolean iffree()
    {
        freecount++;
        if(freecount<4)
            return true;
        return false;
    }

}

/*
 * Base for the app's fragments that injects annotated views with xUtils, applies the immersion
 * title bar to the injected toolbar, then runs the initData, initView and setListener hooks in
 * that order once the view exists. One MediaPlayer is shared by the two feedback-sound methods. It
 * is created on attach and released on detach. One dialog field is shared by the show and dismiss
 * helpers, so at most one of these dialogs is tracked at a time. The attached context must be an
 * Activity, since it is cast and kept for dialogs and the title bar.
 */
package com.fenvenex.xxyysngt.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.components.SimpleImmersionFragment;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.view.DialogMaker;

import java.io.IOException;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public abstract class BaseFragment extends SimpleImmersionFragment {

    @ViewInject(R.id.toolbar)
    Toolbar toolbar;
    /**
     * 是否注入过了
     */
    private boolean injected = false;
    private MediaPlayer mp;
    protected Activity mActivity;
    protected Dialog dialog;
    /**
     * Holds the user object reference read from MyApplication when this fragment instance is
     * created.
     */
    public final NewUserInfo myuser = MyApplication.m_User;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException here if the fragment is attached to a context that is not an
        // Activity.
        this.mActivity = (Activity) context;
        mp = new MediaPlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Marks that views were injected here, so onViewCreated skips a second injection; a
        // subclass that overrides this without calling super leaves the flag false and gets
        // injected from getView() instead.
        injected = true;
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!injected) {
            x.view().inject(this, this.getView());
        }
        // Runs after injection so the toolbar field is filled; the hooks then run data first, then
        // views, then listeners.
        ImmersionBar.setTitleBar(mActivity, toolbar);
        initData();
        initView();
        setListener();
    }

    /**
     * 用于去初始化数据
     */
    protected void initData() {

    }

    /**
     * 用于去初始化布局
     */
    protected void initView() {

    }

    /**
     * 用于去设置监听器
     */
    protected void setListener() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * showAlertDialog
     *
     * @param title   提示信息标题
     * @param message 提示信息主要内容
     * @param btns    显示按钮
     * @param that    回调
     * @param backable 是否可以back键退出
     * @param touchable 触屏是否消失
     * @param cbContext 回调数据内容
     */
    public Dialog showAlertDialog(String title, String message,
                                   String[] btns, DialogMaker.DialogCallBack that,
                                   boolean backable, boolean touchable,Object cbContext) {
        // Reuses a dialog that is still showing instead of stacking a second one; in that case the
        // new title, message and buttons are ignored and the existing dialog is returned.
        if(this.dialog == null || !this.dialog.isShowing()){
            this.dialog = DialogMaker.showCommonAlertDialog(mActivity, title, message,
                    btns, that,backable,touchable,cbContext);
        }
        return this.dialog;
    }

    /**
     * showWaitDialog
     *
     * @param message 显示等待信息
     * @param backable 是否可以back键退出
     * @param cbContext 回调数据内容
     */
    public Dialog showWaitDialog(String message,boolean backable,Object cbContext) {
        if(this.dialog == null || !this.dialog.isShowing()){
            this.dialog= DialogMaker.showCommenWaitDialog(mActivity, message,null,backable,cbContext);
        }
        return this.dialog;
    }

    public void playRightAudio(){
        AssetFileDescriptor fileDescriptor = getResources().openRawResourceFd(R.raw.correct);
        try {
            // Reset returns the shared player to its idle state so a new source can be set even if
            // a previous clip is playing or has finished.
            mp.reset();
            mp.setDataSource(fileDescriptor.getFileDescriptor(),fileDescriptor.getStartOffset(),fileDescriptor.getLength());
            mp.prepare();
            fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mp.start();
    }

    public void playErrorAudio(){
        AssetFileDescriptor fileDescriptor = getResources().openRawResourceFd(R.raw.error);
        try {
            mp.reset();
            mp.setDataSource(fileDescriptor.getFileDescriptor(),fileDescriptor.getStartOffset(),fileDescriptor.getLength());
            mp.prepare();
            fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mp.start();
    }

    public void dismissDialog(){
        // Only the most recently stored dialog is dismissed; the field keeps the reference, and
        // the not-showing check in the show methods lets it be replaced later.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    @Override
    public void initImmersionBar() {
        //设置共同沉浸式样式
        ImmersionBar.with(this)
                .keyboardEnable(true)
                .init();
    }

    @Override
    public void onDetach() {
        // Releases the native player and clears the field so its resources are not held after the
        // fragment leaves its activity.
        if (mp!=null){
            mp.release();
            mp=null;
        }
        super.onDetach();
    }
}

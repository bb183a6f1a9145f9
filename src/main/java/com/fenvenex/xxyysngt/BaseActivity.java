/*
 * Base for the app's screens. onCreate registers the screen with MyApplication, injects its layout
 * and views with xUtils, and then calls four hooks that subclasses override: initImmersionBar,
 * initData, initView and setListener, in that order. It also keeps one wait dialog, plays short
 * sounds from raw resources through one reused MediaPlayer, and relays permission results to a
 * single listener. onDestroy unregisters the screen and frees the player.
 */
package com.fenvenex.xxyysngt;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.view.DialogMaker;
import com.gyf.immersionbar.ImmersionBar;

import org.xutils.x;

import java.io.IOException;

public class BaseActivity extends AppCompatActivity {
    /**
     * The single wait dialog; showWaitDialog builds a new one only when none is showing.
     */
    protected Dialog dialog;
    /**
     * Created by the first sound and reused for every later one.
     */
    private MediaPlayer mp;
    /**
     * Only the listener from the most recent requestPermission call is kept, so a request still
     * pending reports to the newer listener.
     */
    private AndroidBasePermissionListener permissionListener;

    public interface AndroidBasePermissionListener {
        void permissionResult(int requestCode, int[] grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        // Injection sets the @ContentView layout and the @ViewInject fields, so it must run before
        // the hooks that read those fields.
        x.view().inject(this);
        initImmersionBar();
        initData();
        initView();
        setListener();
    }

    @Override
    protected void onDestroy() {
        MyApplication.getInstance().removeActivity(this);
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    protected void initImmersionBar() {
        ImmersionBar.with(this).keyboardEnable(true).init();
    }

    protected void initData() {
    }

    protected void initView() {
    }

    protected void setListener() {
    }

    public Dialog showWaitDialog(String message, boolean backable, Object cbContext) {
        // A call made while the dialog is showing returns that same dialog and ignores the new
        // message.
        if (dialog == null || !dialog.isShowing()) {
            dialog = DialogMaker.showCommenWaitDialog(this, message, null, backable, cbContext);
        }
        return dialog;
    }

    /**
     * Plays a raw resource from its start; a new call cuts off any sound still playing, because it
     * resets the shared player.
     */
    private void playRaw(int resId) {
        AssetFileDescriptor fileDescriptor = getResources().openRawResourceFd(resId);
        try {
            if (mp == null) mp = new MediaPlayer();
            // reset returns the player to idle, so a new data source can be set whatever state the
            // last sound left it in.
            mp.reset();
            mp.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            // prepare is synchronous, so start can follow at once.
            mp.prepare();
            fileDescriptor.close();
            mp.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void playRightAudio() {
        playRaw(R.raw.correct);
    }

    public void playErrorAudio() {
        playRaw(R.raw.error);
    }

    public void playRightAudioDing() {
        playRaw(R.raw.ding);
    }

    /**
     * Answers at once through the listener when every permission is already held; otherwise it
     * asks the system and the answer arrives later through onRequestPermissionsResult.
     */
    public void requestPermission(int requestCode, AndroidBasePermissionListener listener, String... permissions) {
        permissionListener = listener;
        // granted stays true only if every permission is already held, and it also stays true for
        // an empty list.
        boolean granted = true;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            // A new int array is all 0, and 0 is PackageManager.PERMISSION_GRANTED, so the
            // listener reads every permission as granted.
            int[] results = new int[permissions.length];
            listener.permissionResult(requestCode, results);
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards every request code; the listener must check requestCode itself.
        if (permissionListener != null) {
            permissionListener.permissionResult(requestCode, grantResults);
        }
    }
}

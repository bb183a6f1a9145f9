/*
 * Settings screen that clears cached content: tapping the single row asks for confirmation, and on
 * confirm shows a wait dialog while a background thread deletes every file under the app's
 * internal files directory, then closes the dialog. Subdirectories are emptied but kept.
 */
package com.fenvenex.xxyysngt.set;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.view.BaseDialog;

import java.io.File;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_clear)
public class ClearActivity extends BaseActivity {
	
	@ViewInject(R.id.title_tv)
	private TextView title_tv;
	@ViewInject(R.id.left_ll)
	LinearLayout left_ll;
	@ViewInject(R.id.ll1)
	private LinearLayout ll1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title_tv.setText("清除缓存");
	}
	
	@Override
	protected void initView() {
		super.initView();
	}
	
	@Override
	protected void setListener() {
		super.setListener();
		left_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ll1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseDialog.getDialog(ClearActivity.this, "缓存的存在将为您节省流量，确定要清空吗？", null, null, "确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss(); // 关闭dialog
						// showWaitDialog comes from BaseActivity; its result may be null, which
						// the thread checks before dismissing.
						final Dialog dialog2 = showWaitDialog("", true,null);
						// Deletion runs off the UI thread so a large cache does not freeze the
						// screen.
						new Thread(new Runnable() {
						    @Override
						    public void run() {
						    	deleteFile(getApplicationContext().getFilesDir());
						    	if(dialog2!=null && dialog2.isShowing()){
						    		dialog2.dismiss();
						    	}
						    }
						}).start();
					}
				}, "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss(); // 关闭dialog
					}
				}, false, false).show();
			}
		});
		
	}

	/**
	 * Overloads Context.deleteFile(String); passing a File selects this recursive version.
	 * listFiles returns null for a non-directory or on an I/O error, and then nothing happens.
	 * Failed deletes go unnoticed because the result of delete is not checked.
	 */
	public void deleteFile(File file){
		File[] files = file.listFiles();
		File f = null;
		if(files!=null){//递归删除文件夹下的所有文件，文件夹本身保留
			for(int i=0;i<files.length;i++){
				// Prints the parent directory's name once per child, not the child's name.
				String juedui = file.getName();
				System.out.println(juedui);
				f=files[i];
				if(f.isDirectory()){
					deleteFile(f);
				}else{
					f.delete();
				}
			}	
		}
	}
	
	

}

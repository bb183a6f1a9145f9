/*
 * Shows a grid of twelve textbook volumes, grades one to six with an upper and a lower term each,
 * and opens BookDetailActivity for the one tapped. initView builds the label list and hands it to
 * the grid adapter. The adapter's click handler cuts each label into the grade and semester
 * extras. setListener makes the back area close the screen, and initImmersionBar lays out the
 * status bar around the toolbar.
 */
package com.fenvenex.xxyysngt.book;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 课本模块
 */
@ContentView(R.layout.activity_book)
public class BookActivity extends BaseActivity {

    @ViewInject(R.id.gridView)
    GridView gridView;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll; //返回点击事件：关闭当前activity
    ArrayList<String> mNameList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initView() {
        super.initView();
        // The order of adds is the order of cells in the grid. Every label is exactly five
        // characters, three for the grade and two for the term, and the click handler's substring
        // cuts depend on that.
        mNameList = new ArrayList<>();
        mNameList.add("一年级上册");
        mNameList.add("一年级下册");
        mNameList.add("二年级上册");
        mNameList.add("二年级下册");
        mNameList.add("三年级上册");
        mNameList.add("三年级下册");
        mNameList.add("四年级上册");
        mNameList.add("四年级下册");
        mNameList.add("五年级上册");
        mNameList.add("五年级下册");
        mNameList.add("六年级上册");
        mNameList.add("六年级下册");

        // The adapter gets this same list instance, so datas.get(position) in getView and
        // mNameList.get(position) in the click handler read the same entry.
        gridView.setAdapter(new GridAdapter(BookActivity.this,mNameList));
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
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar
                .with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    private class GridAdapter extends SimpleBaseAdapter {
        public GridAdapter(Context context,ArrayList<String> mDatas){
            super(context,mDatas);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag textViewTag;
            // A null convertView means a new cell must be inflated and its TextView cached in a
            // tag. A recycled cell reuses its tag and skips findViewById.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.book_grid_item,null);
                TextView mName = (TextView) convertView.findViewById(R.id.tv);

                textViewTag = new TextViewTag(mName);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag) convertView.getTag();
            }
            textViewTag.mName.setText((String) datas.get(position));

            // The listener is replaced on every bind, so a recycled cell opens the book now at
            // this position, not the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, "三年级下册" gives substring(0,3) = "三年级" and substring(3,5) = "下册".
                    Intent intent = new Intent(getApplicationContext(),BookDetailActivity.class);

                    //grade = 三年级 semester = 下册
                    intent.putExtra("grade",mNameList.get(position).substring(0,3));
                    intent.putExtra("semester",mNameList.get(position).substring(3,5));
                    startActivity(intent);
                }
            });

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply list positions, since the labels carry no other key.
            return position;
        }

        class TextViewTag {
            protected TextView mName;

            public TextViewTag(TextView mName){
                this.mName = mName;
            }
        }
    }

}

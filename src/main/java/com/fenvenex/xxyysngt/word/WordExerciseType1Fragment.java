/*
 * Shows one multiple-choice word exercise (one page of a word-exercise sequence) and grades the
 * first option the user taps. load() must run first, because it stores the word list, the page
 * index and the exercise index that initData reads. initData splits the question into English and
 * Chinese text, loads the exercise media into iv and turns the newline-separated options into
 * DataObj rows for ListViewAdapter. The fragment and the adapter share the if_submitted flag: the
 * first tap sets it, and every later redraw then shows the correct and error icons while further
 * taps are ignored.
 */
package com.fenvenex.xxyysngt.word;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_word_exercise1)
public class WordExerciseType1Fragment extends BaseFragment {

    /**
     * Whole word list; only its size is used here, for the page counter in the title.
     */
    List<Word> wordArrayList;

    private Word nowword;

    /**
     * Becomes true on the first option tap and never goes back to false while this view exists, so
     * only one answer per exercise is graded.
     */
    private boolean if_submitted;

    /**
     * Zero-based position of this page's word in wordArrayList.
     */
    private int _index;

    private ListViewAdapter listViewAdpater;
    /**
     * Index into the current word's exercise list, set by load().
     */
    private int ex_index;
    private Word.ExercisesBean exercise;

    @ViewInject(R.id.listview)
    private ListView listview;

    @ViewInject(R.id.title_tv)
    TextView title_tv;

    @ViewInject(R.id.iv)
    ImageView iv;
    @ViewInject(R.id.iv2)
    ImageView iv2;

    @ViewInject(R.id.tv1)
    TextView tv1;
    @ViewInject(R.id.tv2)
    TextView tv2;

    //放音频按钮的LinearLayout
    @ViewInject(R.id.iv_ll)
    LinearLayout iv_ll;

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;



    ImageOptions imageOptions;

    /**
     * Needs the injected views and a prior load() call, since it reads nowword and ex_index and
     * writes straight into tv1, tv2 and iv.
     */
    @Override
    protected void initData() {

        if_submitted = false;



        imageOptions = new ImageOptions.Builder()
                        .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                        .setRadius(DensityUtil.dip2px(5))
                        .setImageScaleType(ImageView.ScaleType.FIT_XY)
                        // 设置加载过程中的图片
                        .setLoadingDrawableId(R.mipmap.ic_launcher)
                        .setFailureDrawableId(R.mipmap.ic_launcher)
                        .build();



        // Throws if ex_index is outside the word's exercise list.
        exercise = nowword.getExercises().get(ex_index);
        String question = exercise.getQuestion();
        //题目格式为 英文^中文
        String[] question_array = question.split("\\^");
        // Handles "apple^苹果", which gives English "apple" and Chinese "苹果". Any other part count,
        // such as a question with no ^ or one with three parts, keeps only the first part and
        // clears the Chinese text.
        if(question_array.length == 2){
            exercise.setQuestion_en(question_array[0]);
            exercise.setQuestion_zh(question_array[1]);
            tv1.setText(exercise.getQuestion_en());
            tv2.setText(exercise.getQuestion_zh());

        }else if(question_array.length > 0){
            exercise.setQuestion_en(question_array[0]);
            exercise.setQuestion_zh("");
            tv1.setText(question_array[0]);
            tv2.setText("");
        }

        // Without media, iv_ll keeps the visibility set in the layout.
        if(exercise.getMedia() !=null && !exercise.getMedia().equals("")){
            iv_ll.setVisibility(View.VISIBLE);

            // Old users load the media straight from the file path by name. Others pass mediaurl
            // plus "&filename=" plus the name through the app proxy and load the URL it returns.
            if(myuser.m_olduser) {
                x.image().bind(iv,"http://files.example/upload/exercise/mp3/" + exercise.getMedia() , imageOptions, null);
            }else {
                //通过代理服务器处理url
                String proxyUrl = MyApplication.getProxy().getProxyUrl(exercise.mediaurl + "&filename=" + exercise.getMedia());

                x.image().bind(iv, proxyUrl , imageOptions, null);
            }
        }


        // Old users' option lists are separated by "\n", and everyone else's by "\r\n".
        String[] items_array;
        if(myuser.m_olduser) {
            items_array = exercise.getItems().split("\n");
        }else{
            items_array = exercise.getItems().split("\r\n");
        }
        // The answer is a zero-based option index. For example, items "cat\r\ndog\r\nfish" with
        // answer "1" mark "dog" as correct. A non-numeric answer makes parseInt throw
        // NumberFormatException.
        int answer_number = Integer.parseInt(exercise.getAnswer());
        if(items_array.length > 0){
            ArrayList<DataObj> dataObjs = new ArrayList<>();
            for(int i=0;i<items_array.length;i++){
                DataObj dataobj = new DataObj();
                dataobj.setItem_(items_array[i]);
                dataobj.setIf_select(false);

                // Both flags are set for every row here, so the Boolean unboxing in getView never
                // meets null.
                if(i == answer_number){
                    dataobj.setIf_answer(true);

                }else{
                    dataobj.setIf_answer(false);

                }

                dataObjs.add(dataobj);
            }

            // This field is what the tap handler uses to refresh every row after grading.
            listViewAdpater = new ListViewAdapter(getContext(),dataObjs);
            listview.setAdapter(listViewAdpater);
        }
    }

    @Override
    protected void initView() {
        // For example, _index 2 in a list of 10 words gives "单词练习3/10".
        title_tv.setText("单词练习" + (_index + 1) + "/" + wordArrayList.size());

    }

    @Override
    protected void setListener() {
        // Tapping iv hides it, loads the same media into iv2 and shows iv2. Tapping iv2 switches
        // back, so exactly one of the two is shown after each tap.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);

                if(myuser.m_olduser) {
                    x.image().bind(iv2,"http://files.example/upload/exercise/mp3/" + exercise.getMedia() , imageOptions, null);
                }else {
                    //通过代理服务器处理url
                    String proxyUrl = MyApplication.getProxy().getProxyUrl(exercise.mediaurl + "&filename=" + exercise.getMedia());

                    x.image().bind(iv2, proxyUrl, imageOptions, null);
                }

                iv2.setVisibility(View.VISIBLE);
            }
        });

        iv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);

                iv.setVisibility(View.VISIBLE);
            }
        });

        // The back area closes the whole hosting activity, not just this page.
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    getActivity().finish();
                }
            }
        });

    }


    @Override
    public void initImmersionBar() {
        ImmersionBar.with(this).statusBarColorTransformEnable(false)
                .keyboardEnable(false).init();
    }

    /**
     * Has to be called before initData and initView. The get(index) call throws if index is out of
     * range.
     */
    public void  load(List<Word> wordArrayList, int index, int ex_index){//获取数据源
        this.wordArrayList = wordArrayList;
        this._index = index;
        this.ex_index = ex_index;

        nowword = wordArrayList.get(index);
    }

    /**
     * One option row: its text, whether the user picked it, and whether it is the correct answer.
     */
    private static class DataObj{

        private  String item_;
        private Boolean if_select;
        private Boolean if_answer;

        public String getItem_() {
            return item_;
        }

        public void setItem_(String item_) {
            this.item_ = item_;
        }

        public Boolean getIf_select() {
            return if_select;
        }

        public void setIf_select(Boolean if_select) {
            this.if_select = if_select;
        }

        public Boolean getIf_answer() {
            return if_answer;
        }

        public void setIf_answer(Boolean if_answer) {
            this.if_answer = if_answer;
        }
    }


    /**
     * View holder cached in each row's tag, so that recycled rows skip findViewById.
     */
    private static class TextViewTag{
        public TextView textView;
        public ImageView imageView;

        public TextViewTag(TextView textView, ImageView imageView) {
            this.textView = textView;
            this.imageView = imageView;
        }
    }


    private  class ListViewAdapter extends SimpleBaseAdapter<DataObj> {

        public ListViewAdapter(Context ctx, List<DataObj>  dataObjs) {
            super(ctx, dataObjs);

        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when no recycled view is given, and otherwise reuses the cached
         * holder.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewTag viewHolder  = null;
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.word_option_item, parent,false);

                TextView textView = (TextView)convertView.findViewById(R.id.tv);
                ImageView img_view = (ImageView)convertView.findViewById(R.id.img);

                viewHolder = new TextViewTag(textView,img_view);

                convertView.setTag(viewHolder);

            } else {



                viewHolder = (TextViewTag)convertView.getTag();
            }

            final DataObj dataObj = datas.get(position);
            viewHolder.textView.setText(dataObj.getItem_());



            // Before submission the icon is left as it is. After submission a picked row shows
            // correct or error, an unpicked correct row shows correct, and all other rows hide the
            // icon.
            if(if_submitted){
                //如果被选择了
                if(dataObj.getIf_select()) {
                    if(dataObj.getIf_answer()){
                        viewHolder.imageView.setImageResource(R.mipmap.correct);

                    }else{
                        viewHolder.imageView.setImageResource(R.mipmap.error);
                    }

                    viewHolder.imageView.setVisibility(View.VISIBLE);

                }else{
                    //如果未被选择
                    if(dataObj.getIf_answer()) {
                        viewHolder.imageView.setImageResource(R.mipmap.correct);
                        viewHolder.imageView.setVisibility(View.VISIBLE);

                    }else{

                        // INVISIBLE instead of GONE keeps the row's layout the same width as rows
                        // that show an icon.
                        viewHolder.imageView.setVisibility(View.INVISIBLE);
                    }

                }


            }

            // A listener is set on every bind, so each recycled text view answers for the row it
            // currently shows.
            viewHolder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //单击后，会让列表不可用

                    if(!if_submitted) {



                        // Marks the row and locks the list before the refresh, so the redraw shows
                        // the result icons.
                        dataObj.setIf_select(true);
                        if_submitted = true;
                        listViewAdpater.notifyDataSetChanged();

                        // tv2 holds the Chinese part of the question.
                        tv2.setVisibility(View.VISIBLE);


                        // Calls playRightAudio for a correct pick and playErrorAudio otherwise.
                        if(dataObj.getIf_answer()) {

                            playRightAudio();
                        }else{
                            playErrorAudio();
                        }
                    }
                }
            });


            return convertView;
        }
    }
}

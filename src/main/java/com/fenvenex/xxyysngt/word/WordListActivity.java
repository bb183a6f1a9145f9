/*
 * Shows the words of one unit in a list and lets the user open three study screens or a single
 * word. onCreate asks the server for the words with one of two requests, chosen by whether the
 * current user is an old user. The reply reaches unitsHandler on the main thread. Code 3 carries a
 * ready list of words. Code 131 carries raw positional JSON rows, which the handler turns into
 * Word objects with their exercises before binding the adapter. wordArrayList is null until the
 * handler assigns it, and every button and row click serializes that whole list with fastjson into
 * the "words" extra.
 */
package com.fenvenex.xxyysngt.word;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.ToastMaker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_word_list)
public class WordListActivity extends BaseActivity {

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;

    @ViewInject(R.id.title_tv)
    TextView title_tv;

    @ViewInject(R.id.bt1)
    Button bt1;
    @ViewInject(R.id.bt2)
    Button bt2;
    @ViewInject(R.id.bt3)
    Button bt3;
    @ViewInject(R.id.listview)
    ListView listview;

    /**
     * Read from the launching intent; book_id and unit_id go into the request and are copied onto
     * every Word built from raw rows.
     */
    private String book_id;
    private String unit_id;

    /**
     * Assigned only in unitsHandler; the click listeners and the adapter rows all read this same
     * list.
     */
    ArrayList<Word> wordArrayList;

    /**
     * Captured once when the activity is constructed; its m_olduser flag picks which request
     * onCreate sends.
     */
    private final NewUserInfo myuser = MyApplication.m_User;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default title, kept unless the intent supplies a non-empty unit_name.
        title_tv.setText("单词趣背");

        Intent intent=getIntent();
        book_id=intent.getStringExtra("book_id");
        unit_id=intent.getStringExtra("unit_id");
        String unit_name=intent.getStringExtra("unit_name");
        if(unit_name!=null && !unit_name.equals("")){
            title_tv.setText(unit_name);
        }

        // Old users fetch by user id, book and unit; everyone else fetches by unit with a second
        // argument of 1. Either reply is delivered to unitsHandler, which handles only codes 3 and
        // 131.
        if(myuser.m_olduser)
        {
            AsyncHttpPost.getInstance(unitsHandler).words(SharedUtils.getUserId(WordListActivity.this),book_id,unit_id);
        }else {
            AsyncHttpPost.getInstance(unitsHandler).wordlist(unit_id,1);
        }


    }

    /**
     * Hook from BaseActivity where the click listeners are attached.
     */
    @Override
    protected void setListener() {
        super.setListener();

        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(WordListActivity.this, WordOrderPlayActivity.class);
                Bundle bundle = new Bundle();
                // The whole list travels as one JSON string under "words", so the receiving screen
                // must parse it back into words.
                String gson = JSON.toJSONString(wordArrayList);
                bundle.putString("words", gson);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent wordlrintent=new Intent(WordListActivity.this,WordLRActivity.class);
                Bundle bundle = new Bundle();
                String gson = JSON.toJSONString(wordArrayList);
                bundle.putString("words", gson);
                wordlrintent.putExtras(bundle);
                startActivity(wordlrintent);
            }
        });

        bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(WordListActivity.this,WordActivity.class);
                Bundle bundle = new Bundle();
                String gson = JSON.toJSONString(wordArrayList);
                bundle.putString("words", gson);
                // Starts the single-word screen at the first word; row clicks send their own index
                // instead.
                bundle.putInt("_position",0);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WordListActivity.this.finish();
            }
        });

    }

    /**
     * Binds each Word to a three-line row; datas is the list handed to the constructor, which is
     * wordArrayList in both places the adapter is created.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<Word> {

        public ListViewAdapter(Context context, ArrayList<Word> list) {
            super(context, list);

        }

        @Override
        public long getItemId(int arg0) {
            // The row id is just the position, so ids change if the list is rebuilt.
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {

            // The holder pattern: a recycled row keeps its TextViews in its tag, so findViewById
            // runs only when a row is first inflated.
            TextViewTag tag;
            // 如果第一次加载,则实例化对象 否则利用曾经的对象
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_list_item, arg2, false);
                TextView t1 = convertView.findViewById(R.id.tv);
                TextView t2 = convertView.findViewById(R.id.tv2);
                TextView t3 = convertView.findViewById(R.id.tv3);

                tag = new TextViewTag(t1,t2,t3);
                convertView.setTag(tag);
            } else {
                tag = (TextViewTag) convertView.getTag();
            }

            Word word = datas.get(position);
            tag.setWordId( word.getWord_id() );
            // Null fields are set to an empty string, so a recycled row never shows text left over
            // from the word it showed before.
            if(word.getEn()!=null) tag.textView.setText(word.getEn());
            else tag.textView.setText("");
            if(word.getPhonetic()!=null) tag.textView2.setText(word.getPhonetic());
            else tag.textView2.setText("");
            if(word.getZh()!=null) tag.textView3.setText(word.getZh());
            else tag.textView3.setText("");

            // A fresh listener is set on every bind so that it captures the current position; a
            // recycled row then opens the word it now shows, not the one it was first made for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(WordListActivity.this,WordActivity.class);
                    Bundle bundle = new Bundle();
                    // Serializes wordArrayList, the same list the adapter shows, so the position
                    // sent below indexes the right word on the next screen.
                    String gson = JSON.toJSONString(wordArrayList);
                    bundle.putString("words", gson);
                    bundle.putInt("_position",position);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            return convertView;
        }

    }

    /**
     * Row holder stored in each row view's tag; the three TextViews hold the English word, the
     * phonetic and the Chinese meaning.
     */
    public static class TextViewTag {
        public TextView textView;
        public TextView textView2;
        public TextView textView3;
        public String wordId;

        public TextViewTag(TextView t1, TextView t2, TextView t3){
            textView = t1;
            textView2 = t2;
            textView3 = t3;
        }

        public String getWordId() {
            return wordId;
        }

        public void setWordId(String wordId) {
            this.wordId = wordId;
        }
    }

    @Override
    protected void initImmersionBar() {
        // Lays the toolbar out below the status bar and makes the bar adjust when the keyboard
        // opens.
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    /**
     * Built on the main looper, so handleMessage runs on the UI thread and can set the list
     * adapter directly.
     */
    Handler unitsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg==null) return;

            // 3: already parsed word list; 131: raw word rows as JSON arrays
            if(msg.what== 3)
            {
                // The cast is unchecked: a code-3 message is taken to carry an ArrayList of Word.
                wordArrayList = (ArrayList<Word>) msg.obj;
                // An empty list sets no adapter, so the list keeps whatever it showed before.
                if(wordArrayList.size() > 0 ){
                    listview.setAdapter(new ListViewAdapter(getBaseContext(),wordArrayList));
                }
            }else if(msg.what== 131){
                // Each element is itself a JSON array of fields read by position: 0 is the id, 1
                // the English word, 2 the Chinese meaning, up to 43 for homonyms, and index 42
                // holds the exercises.
                JSONArray wordsVal = (JSONArray) msg.obj;
                if(wordsVal != null){
                    wordArrayList = new ArrayList<>();
                    // Each row gives one Word, in server order.
                    for (int i = 0; i< wordsVal.length() ; i++){
                        Word word = new Word();
                        JSONArray wordArray = wordsVal.optJSONArray(i);
                        // Every read has a default, so a short or missing field becomes 0 or ""
                        // rather than throwing.
                        int wordId = wordArray.optInt(0,0);   //原来的数据.
                        String en = wordArray.optString(1,""); //原来的数据.
                        String zh = wordArray.optString(2,"");   //原始的数据.
                        String phonetic = wordArray.optString(3,""); //原始的数据.
                        String audio_0 = wordArray.optString(4,""); //原始的数据.
                        String audiourl_0 = wordArray.optString(5,""); //原始的数据.
                        String audio_1 = wordArray.optString(6,""); //原始的数据.
                        String audiourl_1 = wordArray.optString(7,""); //原始的数据.
                        String animate = wordArray.optString(8,""); //原始的数据.
                        String animateurl = wordArray.optString(9,""); //原始的数据.
                        String photo = wordArray.optString(10,""); //原始的数据.
                        String photourl = wordArray.optString(11,""); //原始的数据.
                        String video_brush = wordArray.optString(12,"");
                        String video_brushurl = wordArray.optString(13,"");
                        String antonym = wordArray.optString(14,"");
                        String synonym = wordArray.optString(15,""); //原始的数据.
                        String derived = wordArray.optString(16,""); //原始的数据.
                        String collocation = wordArray.optString(17,""); //原始的数据.
                        String example = wordArray.optString(18,"");   //原始的数据. 例句(或者 课本的内容)..
                        String example_audio = wordArray.optString(19,""); //原始的数据.
                        String example_audiourl = wordArray.optString(20,""); //原始的数据.
                        String spelling = wordArray.optString(21,""); //原始的数据.
                        String textbook = wordArray.optString(22,"");   //原始的数据.(课本的内容).
                        String textbook_audio = wordArray.optString(23,""); //原始的数据.
                        String textbook_audiourl = wordArray.optString(24,""); //原始的数据.
                        String forms = wordArray.optString(25,""); //原始的数据.
                        String notes = wordArray.optString(26,"");   //原始的数据.
                        String difference = wordArray.optString(27,""); //原始的数据.
                        String updateAt = wordArray.optString(28,""); //原始的数据.
                        int num0 = wordArray.optInt(29,0);
                        int num1 = wordArray.optInt(30,0);
                        int num2 = wordArray.optInt(31,0);
                        int num3 = wordArray.optInt(32,0);
                        // The three task values sit at indexes 41, 33 and 35; only these three of
                        // the numeric fields are stored on the Word.
                        int itask2 = wordArray.optInt(33,0);
                        int num5 = wordArray.optInt(34,0);
                        int itask3 = wordArray.optInt(35,0);
                        int num6 = wordArray.optInt(36,0);
                        int num7 = wordArray.optInt(37,0);
                        int num8 = wordArray.optInt(38,0);
                        int num9 = wordArray.optInt(39,0);
                        int num10 = wordArray.optInt(40,0);
                        int itask1 = wordArray.optInt(41,0);
                        JSONArray exercisesArray =  wordArray.optJSONArray(42);
                        String homonym = wordArray.optString(43,""); //原始的数据.

                        List<Word.ExercisesBean> beanList = new ArrayList<>();
                        // The null check sits in the loop condition, so a word without an exercise
                        // array gets an empty list.
                        for (int j = 0; exercisesArray != null && j< exercisesArray.length() ; j++)
                        {
                            // Each exercise is another positional array: 0 id, 1 type, 2
                            // instruction, 3 question, 4 items, up to 10 prompt.
                            JSONArray exeArray = exercisesArray.optJSONArray(j);
                            int exeId = exeArray.optInt(0,0);
                            int dtype = exeArray.optInt(1,0);
                            String instruction = exeArray.optString(2,""); //原始的数据.
                            String question = exeArray.optString(3,""); //原始的数据.
                            String items = exeArray.optString(4,""); //原始的数据.
                            String itemsurl = exeArray.optString(5,""); //原始的数据.
                            String answer = exeArray.optString(6,""); //原始的数据.
                            String media = exeArray.optString(7,""); //原始的数据.
                            String mediaurl = exeArray.optString(8,""); //原始的数据.
                            String nnotes = exeArray.optString(9,""); //原始的数据.
                            String prompt = exeArray.optString(10,""); //原始的数据.

                            // type 4: mark highlighted parts; type 5: split lines
                            if(dtype==4){
                                // For type 4, red-font spans become @...$ and &nbsp; becomes #.
                                // The converted notes are appended after "^". Example: question
                                // "Fill" with notes <font color="red">go</font>&nbsp;home gives
                                // "Fill^@go$#home". Note that items get the font markers but not
                                // the # replacement.
                                items = items.replace("<font color=\"red\">","@").replace("</font>","$");
                                String tquestion = nnotes.replace("<font color=\"red\">","@").replace("</font>","$");
                                tquestion = tquestion.replace("&nbsp;","#");
                                question = question + "^" + tquestion;
                            }
                            else if(dtype==5)
                            {
                                // Type 5 items use "##" as a line break, so "A##B" becomes "A",
                                // CRLF, "B".
                                items = items.replace("##","\r\n");
                            }

                            // Ids, type and order are stored as strings; sort_order is the
                            // exercise's index j in the server array, so it starts at "0".
                            Word.ExercisesBean exercisesBean = new Word.ExercisesBean();
                            exercisesBean.setId(String.valueOf(exeId));
                            exercisesBean.setWord_id(String.valueOf(wordId));
                            exercisesBean.setType(String.valueOf(dtype));
                            exercisesBean.setQuestion(question);
                            exercisesBean.setItems(items);
                            exercisesBean.setAnswer(answer);
                            exercisesBean.setMedia(media);
                            exercisesBean.setSort_order(String.valueOf(j));
                            exercisesBean.itemsurl = itemsurl;
                            exercisesBean.mediaurl = mediaurl;
                            exercisesBean.notes = nnotes;
                            exercisesBean.prompt = prompt;
                            exercisesBean.instruction = instruction;

                            beanList.add(exercisesBean);

                        }

                        word.setBook_id(book_id);
                        word.setUnit_id(unit_id);
                        word.setWord_id(String.valueOf(wordId));
                        word.setEn(en);
                        word.setPhonetic(phonetic);
                        word.setAudio_0(audio_0);
                        word.audio0url = audiourl_0;
                        word.setAudio_1(audio_1);
                        word.audio1url = audiourl_1;
                        // Both the video and the animate field take the value at index 8.
                        word.setVideo(animate);
                        word.videourl = animateurl;
                        word.setAnimate(animate);
                        word.setPhoto(photo);
                        word.photourl = photourl;
                        word.setVideo_brush(video_brush);
                        word.videobrushurl = video_brushurl;

                        word.setAntonym(antonym);
                        word.setSynonym(synonym);
                        word.setHomonym(homonym);
                        word.setDerived(derived);
                        word.setCollocation(collocation);
                        word.setDifference(difference);
                        word.setSpelling(spelling);
                        word.textbook = textbook;
                        word.textbook_audio = textbook_audio;
                        word.textbook_audiourl = textbook_audiourl;
                        word.forms = forms;
                        word.notes = notes;
                        // Each task is stored twice, as a string and as an int, from the same
                        // number.
                        word.setTask1(String.valueOf(itask1));
                        word.setItask1(itask1);
                        word.setTask2(String.valueOf(itask2));
                        word.setItask2(itask2);
                        word.setTask3(String.valueOf(itask3));
                        word.setItask3(itask3);

                        // A value counts as present only if it is longer than three characters. If
                        // both are present, the textbook text follows the example on a new line;
                        // if only the textbook is present, it takes the example's place; if
                        // neither is, the result is "". For example "ab" with textbook "Hello"
                        // gives "Hello".
                        if(example.length()>3)
                        {
                            if(textbook.length()>3)
                            {
                                example += "\r\n" + textbook; //组合起来
                            }
                        }
                        else {  //使用课本的内容替换例句..
                            if(textbook.length()>3) example = textbook;
                            else example = "";
                        }

                        // The same present-or-absent rule as for the example text, applied to the
                        // audio names.
                        if(example_audio.length()>3)
                        {
                            if(textbook_audio.length()>3)
                            {
                                example_audio += "\r\n" + textbook_audio; //组合起来
                            }
                        }
                        else {  //使用课本的内容替换例句..
                            if(textbook_audio.length()>3) example_audio = textbook_audio;
                            else example_audio = "";
                        }

                        // And again to the audio URLs, so the merged example text, names and URLs
                        // line up as example first, textbook second.
                        if(example_audiourl.length()>3)
                        {
                            if(textbook_audiourl.length()>3)
                            {
                                example_audiourl += "\r\n" + textbook_audiourl; //组合起来
                            }
                        }
                        else {  //使用课本的内容替换例句..
                            if(textbook_audiourl.length()>3) example_audiourl = textbook_audiourl;
                            else example_audiourl = "";
                        }

                        // The split to "\r\n" runs after the merge, so "##" breaks from both
                        // sources become line breaks.
                        example_audio = example_audio.replace("##","\r\n");
                        example_audiourl = example_audiourl.replace("##","\r\n");
                        // Chinese meanings separated by "|" go on separate lines: "走|去" becomes
                        // two lines.
                        String zh_zh = zh.replace("|","\r\n");

                        // Pipes are removed from the example entirely, not turned into breaks.
                        word.setExample(example.replace("|",""));
                        word.setExample_audio(example_audio);
                        word.example_audiourl = example_audiourl;
                        word.setZh(zh_zh);

                        word.setExercises(beanList);

                        // Measured on the merged example before the pipes are removed: "a|b|c|d"
                        // has length 7, so it gives 3, even though the stored "abcd" is only four
                        // characters long.
                        word.exercount = (example.length()>5)?3:2;

                        wordArrayList.add(word);
                    }

                    // As in code 3, an empty result leaves the list without a new adapter.
                    if(wordArrayList.size() > 0 ){
                        listview.setAdapter(new ListViewAdapter(getBaseContext(),wordArrayList));
                    }
                }
            }
            else
            {
                // Every other message code gets this toast; code 131 with a null payload changes
                // nothing and shows no toast.
                ToastMaker.showShortToast("未获取到单词！");
            }

        }
    };

}

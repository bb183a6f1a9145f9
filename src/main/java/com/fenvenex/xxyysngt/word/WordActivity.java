/*
 * Turns a JSON list of words into a swipeable run of pages and opens it at the word the caller
 * picked. initData parses the list, builds every page up front in word order, and hands that fixed
 * list to a pager adapter. The detail, reading and spelling pages report list changes through the
 * three listener methods, which replace the activity's list. finish() marks the page on screen as
 * no longer visible before the screen closes.
 */
package com.fenvenex.xxyysngt.word;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.view.ToastMaker;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Pages of the words: per word its detail, reading and spelling pages, then one page per exercise of types 1 to 4.
 */
@ContentView(R.layout.activity_word)
public class WordActivity extends BaseActivity implements WordDetailFragment.OnDetailBundleDataChangeListener,
        WordReadFragment.OnReadBundleDataChangeListener, WordSpellFragment.OnSpellBundleDataChangeListener {
    @ViewInject(R.id.viewpager)
    ViewPager viewpager;

    List<Word> wordArrayList;
    final List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void initData() {
        // The words arrive as JSON text under the "words" extra.
        wordArrayList = JSON.parseArray(getIntent().getExtras().getString("words"), Word.class);
        // On a bad list no adapter is set and the pager stays empty; the guard in finish() covers
        // this case.
        if (wordArrayList == null || wordArrayList.isEmpty()) {
            ToastMaker.showLongToast("数据错误！");
            return;
        }
        // position ends as the page index of the chosen word's detail page, taken as
        // fragments.size() before that page is added; a missing _position reads as 0. If word 0
        // has two exercises of known types it fills pages 0 to 4, so _position 1 opens page 5.
        int position = 0;
        for (int i = 0; i < wordArrayList.size(); i++) {
            if (i == getIntent().getExtras().getInt("_position")) position = fragments.size();
            WordDetailFragment detail = new WordDetailFragment();
            // The detail page also gets its own page index and the pager.
            detail.load(wordArrayList, i, fragments.size(), viewpager);
            fragments.add(detail);
            WordReadFragment read = new WordReadFragment();
            read.load(wordArrayList, i);
            fragments.add(read);
            WordSpellFragment spell = new WordSpellFragment();
            spell.load(wordArrayList, i);
            fragments.add(spell);
            List<Word.ExercisesBean> exercises = wordArrayList.get(i).getExercises();
            // Types other than "1" to "4" add no page, but j still counts them, so the index
            // passed on is the exercise's place in the word's list.
            for (int j = 0; exercises != null && j < exercises.size(); j++) {
                String type = exercises.get(j).getType();
                if ("1".equals(type)) {
                    WordExerciseType1Fragment f = new WordExerciseType1Fragment();
                    f.load(wordArrayList, i, j);
                    fragments.add(f);
                } else if ("2".equals(type)) {
                    WordExerciseType2Fragment f = new WordExerciseType2Fragment();
                    f.load(wordArrayList, i, j);
                    fragments.add(f);
                } else if ("3".equals(type)) {
                    WordExerciseType3Fragment f = new WordExerciseType3Fragment();
                    f.load(wordArrayList, i, j);
                    fragments.add(f);
                } else if ("4".equals(type)) {
                    WordExerciseType4Fragment f = new WordExerciseType4Fragment();
                    f.load(wordArrayList, i, j);
                    fragments.add(f);
                }
            }
        }
        // The adapter only hands out the prebuilt pages, so the list must not change after this
        // point unless the adapter is told.
        viewpager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return fragments.get(i);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        viewpager.setCurrentItem(position);
    }

    /** The page shown when the screen is left is left too: it gets the hint that uploads its stars. */
    @Override
    public void finish() {
        if (!fragments.isEmpty()) fragments.get(viewpager.getCurrentItem()).setUserVisibleHint(false);
        super.finish();
    }

    @Override
    public void OnDetailDataChanged(List<Word> wordArrayList) {
        // Only this field is replaced; pages already built are not reloaded here.
        this.wordArrayList = wordArrayList;
    }

    @Override
    public void OnReadDataChanged(List<Word> l) {
        wordArrayList = l;
    }

    @Override
    public void OnSpellDataChanged(List<Word> wordArrayList) {
        this.wordArrayList = wordArrayList;
    }
}

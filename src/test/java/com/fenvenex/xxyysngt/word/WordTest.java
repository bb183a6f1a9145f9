package com.fenvenex.xxyysngt.word;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.zhy.view.flowlayout.FlowLayout;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WordTest {
    static int account = 900;
    final List<String> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source.toString());
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        MyApplication.m_User.m_ID = ++account;
        MyApplication.m_User.m_CurBookid = 11;
        SharedUtils.putBookStatus(RuntimeEnvironment.getApplication(), "0");
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int image(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int stars(View v) {
        int n = 0;
        for (int id : new int[]{R.id.stiv1, R.id.stiv2, R.id.stiv3}) if (image(v, id) == R.mipmap.star_1) n++;
        return n;
    }

    static WordListActivity list(String unit) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WordListActivity.class)
                .putExtra("book_id", "11").putExtra("unit_id", unit).putExtra("unit_name", "Unit 1");
        WordListActivity a = Robolectric.buildActivity(WordListActivity.class, i).setup().get();
        assertTrue(Host.waitFor(() -> a.listview.getAdapter() != null));
        return a;
    }

    static WordActivity pages() {
        WordListActivity l = list("101");
        l.bt3.performClick();
        return (WordActivity) Host.follow(l);
    }

    static View page(WordActivity a, int i) {
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(i);
        idle(600);
        return a.fragments.get(i).getView();
    }

    @Test
    public void wordPagesCountStarsAndSendThem() {
        WordActivity a = pages();
        assertEquals(10, a.fragments.size());
        View detail = page(a, 0);
        assertEquals("单词趣背1/2", text(detail, R.id.title_tv));
        detail.findViewById(R.id.audio_iv_1).performClick();
        detail.findViewById(R.id.audio_iv_2).performClick();
        assertEquals(2, stars(detail));
        View spell = page(a, 2);
        assertEquals("单词拼写1/2", text(spell, R.id.title_tv));
        FlowLayout letters = spell.findViewById(R.id.flowlayout);
        for (char c : "hello".toCharArray()) {
            for (int i = 0; i < letters.getChildCount(); i++) {
                if (((TextView) letters.getChildAt(i)).getText().toString().equals("" + c)) {
                    letters.getChildAt(i).performClick();
                    break;
                }
            }
        }
        assertEquals(3, stars(spell));
        a.finish();
        Host.run(500);
        WordListActivity again = list("101");
        Word w = again.wordArrayList.get(0);
        assertEquals(2, w.getItask1());
        assertEquals(3, w.getItask3());
    }
}

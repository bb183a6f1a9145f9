package com.fenvenex.xxyysngt.sentence;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.alipay.PayDemoActivity;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.util.SharedUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SentenceUnitsTest {
    @Test
    public void unitsOpenTheFirstOrAllWhenPaid() throws Exception {
        Host.start();
        MyApplication.m_User.changebookid(11);
        Activity us = Robolectric.buildActivity(UnitSentenceActivity.class).setup().get();
        GridView grid = us.findViewById(R.id.gridView);
        assertTrue(Host.waitFor(() -> grid.getAdapter() != null));
        assertEquals(2, grid.getAdapter().getCount());
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals(View.VISIBLE, second.findViewById(R.id.lock_ll).getVisibility());
        second.performClick();
        assertEquals(PayDemoActivity.class.getName(), shadowOf(us).getNextStartedActivity().getComponent().getClassName());
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent it = shadowOf(us).getNextStartedActivity();
        assertEquals("101", it.getStringExtra("unit_id"));
        assertEquals("Unit 1", it.getStringExtra("unit_name"));
        SharedUtils.putBookStatus(us, "1");
        second = grid.getAdapter().getView(1, null, grid);
        assertEquals(View.GONE, second.findViewById(R.id.lock_ll).getVisibility());
        second.performClick();
        assertEquals("102", shadowOf(us).getNextStartedActivity().getStringExtra("unit_id"));
    }
}

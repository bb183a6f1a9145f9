/*
 * List adapter base over a caller-supplied list. It keeps an inflater for subclasses and answers
 * count and items from the list; item ids and views are left to subclasses.
 */
package com.fenvenex.xxyysngt.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class SimpleBaseAdapter<T> extends BaseAdapter {
    protected LayoutInflater layoutInflater;
    protected List<T> datas;

    public SimpleBaseAdapter(Context context, List<T> datas) {
        this.layoutInflater = LayoutInflater.from(context);
        this.datas = datas;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list asks for no items.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }
}

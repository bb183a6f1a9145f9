/*
 * Lets the xUtils database store a DownloadState field as an INTEGER column. Writing stores
 * value(), and reading rebuilds the state with valueOf on the stored int.
 */
package com.fenvenex.xxyysngt.download;

import android.database.Cursor;

import org.xutils.db.converter.ColumnConverter;
import org.xutils.db.sqlite.ColumnDbType;

/**
 * 用来存储下载状态的类
 * 自动将DownloadState转字段存储的类型的数据库的字段类型，
 * 同时可以根据数据库的字段数据构建成DownloadState.
 */
public class DownloadStateConverter implements ColumnConverter<DownloadState> {
    @Override
    public DownloadState getFieldValue(Cursor cursor, int index) {
        // Reading back yields the original state only if valueOf maps each stored int back to the
        // state whose value() produced it.
        return DownloadState.valueOf(cursor.getInt(index));
    }

    @Override
    public Object fieldValue2DbValue(DownloadState fieldValue) {
        return fieldValue.value();
    }

    @Override
    public ColumnDbType getColumnDbType() {
        return ColumnDbType.INTEGER;
    }
}

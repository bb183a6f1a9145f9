/*
 * A VideoView usable from layout XML, adding nothing beyond the two-argument constructor.
 */
package com.fenvenex.xxyysngt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class IVideoView extends VideoView {
    public IVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * GridView that reports the height of all its rows, so an enclosing ScrollView does the scrolling
 * instead of the grid.
 */
package com.alrelix.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 스크롤 안에 넣는 GridView: 항목 전체 높이로 잰다.
 */
public class ExpandableHeightGridView extends GridView {

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a very large limit lets GridView measure every row. Shifting right by 2
        // keeps the value within the 30 bits MeasureSpec has for a size.
        int fullHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, fullHeightSpec);
    }
}

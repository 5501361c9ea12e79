/*
 * Image view for grid cells that measures itself square by passing the width spec as both
 * dimensions.
 */
package com.norretro.mp3edit;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class GridViewImage extends AppCompatImageView {
    public GridViewImage(Context context) {
        super(context);
    }

    public GridViewImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Square view: height follows the width spec
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact width of 200 pixels also gives a height of 200 pixels, whatever height the grid
        // offers.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

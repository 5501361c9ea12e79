package com.norretro.mp3edit;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView shown in the app's thin typeface, which the tag fields also use.
 */
public class MyTextView extends AppCompatTextView {
    public static final Typeface Ultralight = Typeface.create("sans-serif-thin", Typeface.NORMAL);

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Ultralight);
    }
}

// Stand-in for the ads SDK's banner: a plain view that the layouts can hold. No ad service is
// reachable here, so it loads nothing and shows an empty banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}

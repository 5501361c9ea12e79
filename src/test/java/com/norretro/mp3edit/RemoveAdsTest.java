/*
 * Each test starts WelcomeActivity fresh and picks the "Remove ads" row. It then reads the
 * "no_ads" preference and the banner visibility to see what the purchase changed. The purchase
 * answer comes from the static Billing flag, which a test sets before choosing the row. Loading a
 * small MP3 through the Edit tags picker then shows whether a full-screen AdActivity was started.
 */
package com.norretro.mp3edit;

import static com.norretro.mp3edit.Fixtures.audio;
import static com.norretro.mp3edit.Fixtures.frame;
import static com.norretro.mp3edit.Fixtures.mp3;
import static com.norretro.mp3edit.Fixtures.pick;
import static com.norretro.mp3edit.Fixtures.text;
import static com.norretro.mp3edit.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import billing.Billing;

/**
 * Remove ads: only a paid purchase sets "no_ads" and hides the banners and full-screen ads.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
    private WelcomeActivity activity;
    private ListView navList;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(WelcomeActivity.class);
        // Runs work the activity posted during setup, so the views exist before they are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        navList = activity.findViewById(R.id.navList);
    }

    @After
    public void unpaid() {
        // Billing keeps its flag in a static field that outlives this test instance, so without
        // this reset a paid test would leave later tests seeing paid.
        Billing.setPaidForTest(false);
    }

    private void choose(int row) {
        // Position and id are both the row index: 0 is Edit tags, 1 Cut music and 2 Remove ads.
        navList.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads a file on Edit tags and tells whether an AdActivity was started. */
    private boolean loadShowsAd() throws Exception {
        File file = mp3(new File(Environment.getExternalStorageDirectory(), "ad.mp3"), 3, audio(100),
                frame(3, "TIT2", text(0, "Ad")));
        // Request code 0 is the code the add button's picker is matched by, and the file answers
        // it as a file: URI.
        pick(activity, R.id.add, 0, file);
        waitFor(() -> ((TextView) activity.findViewById(R.id.mp3Title)).getText().toString().equals("Ad"));
        // Drains every activity started so far, including any started before the load, and reports
        // true if one of them targets AdActivity.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            if (new ComponentName(activity, AdActivity.class).equals(started.getComponent()))
                return true;
        return false;
    }

    private boolean noAds() {
        return activity.getSharedPreferences("pref", 0).getBoolean("no_ads", false);
    }

    @Test
    public void unpaidChangesNothing() throws Exception {
        choose(2);
        assertFalse(noAds());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView1).getVisibility());
        assertTrue(loadShowsAd());
    }

    @Test
    public void paidHidesTheBannersAndTheFullScreenAds() throws Exception {
        Billing.setPaidForTest(true);
        choose(2);
        assertTrue(noAds());
        assertEquals(View.GONE, activity.findViewById(R.id.adView1).getVisibility());
        choose(1);
        assertEquals(View.GONE, activity.findViewById(R.id.adView2).getVisibility());
        choose(0);
        assertFalse(loadShowsAd());
    }
}

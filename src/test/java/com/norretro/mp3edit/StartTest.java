/*
 * Builds WelcomeActivity and checks that its navigation list holds the three rows in order and
 * that the Edit tags controls start disabled. It then clicks the Cut music row and expects the
 * double slider to be present.
 */
package com.norretro.mp3edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: WelcomeActivity opens on Edit tags with its navigation list, and a row switches the
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnEditTagsAndSwitchesToCutMusic() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        ListView navList = activity.findViewById(R.id.navList);
        assertEquals(3, navList.getAdapter().getCount());
        assertEquals("Edit tags", ((CustomListItem) navList.getAdapter().getItem(0)).getText());
        assertEquals("Cut music", ((CustomListItem) navList.getAdapter().getItem(1)).getText());
        assertEquals("Remove ads", ((CustomListItem) navList.getAdapter().getItem(2)).getText());

        // No file has been loaded yet, so the title field and the save button must both be
        // disabled.
        assertFalse(activity.findViewById(R.id.mp3Title).isEnabled());
        assertFalse(activity.findViewById(R.id.save).isEnabled());

        // Idling after the click lets the screen switch finish before the slider is looked for.
        navList.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.doubleSlider));
    }
}

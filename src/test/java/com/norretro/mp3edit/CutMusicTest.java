/*
 * Exercises the Cut music screen through WelcomeActivity. Setup opens it from the drawer and draws
 * the window once. load writes an MP3 with a known tag and AUDIO bytes of audio, registers its
 * duration with Robolectric's media shadows and picks it. Handles are moved with synthetic touches
 * computed from the slider's own geometry, and byte counts are checked against the audio split
 * evenly over the registered seconds. The tests cover the time labels, handle order, both previews
 * with their icons and temporary file, saving a cut, and the no-file errors.
 */
package com.norretro.mp3edit;

import static com.norretro.mp3edit.Fixtures.audio;
import static com.norretro.mp3edit.Fixtures.dialogMessage;
import static com.norretro.mp3edit.Fixtures.frame;
import static com.norretro.mp3edit.Fixtures.mp3;
import static com.norretro.mp3edit.Fixtures.pick;
import static com.norretro.mp3edit.Fixtures.text;
import static com.norretro.mp3edit.Fixtures.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norretro.mp3edit.ID3TagsUtils.TagType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * Cut music: load, range, preview and save through WelcomeActivity's Cut music screen. The media
 * framework's durations and playback come from Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class CutMusicTest {
    /**
     * AUDIO is the audio size in bytes and SECONDS the duration registered for it; 125 s shows as
     * 02:05.
     */
    private static final int AUDIO = 20000, SECONDS = 125;
    private WelcomeActivity activity;
    private CutMusicFragment fragment;
    private DoubleSlider slider;
    private File dir;

    @Before
    public void openCutMusic() {
        activity = Robolectric.setupActivity(WelcomeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) activity.findViewById(R.id.navList)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 of the drawer, clicked above, shows Cut music, which is found here as the
        // container's fragment.
        fragment = (CutMusicFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        slider = activity.findViewById(R.id.doubleSlider);
        // The screen is drawn once, as a device does before the user acts; the slider measures
        // its line while drawing.
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        dir = Environment.getExternalStorageDirectory();
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Registers a path's duration with the media shadows, as the device's framework would know it. */
    private static void duration(File file, int seconds) {
        // The metadata retriever and the media player both get the duration in milliseconds for
        // the same path, so 125 s becomes "125000" and a 125000 ms MediaInfo.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    /** A file of AUDIO bytes behind a tag with the title; its cut is registered as 5 s long. */
    private File load(String name, String title, int seconds) throws Exception {
        File file = mp3(new File(dir, name + ".mp3"), 3, audio(AUDIO),
                frame(3, "TIT2", text(0, title)), frame(3, "TPE1", text(0, "Artist")));
        duration(file, seconds);
        // Previews and saves write name-MP3Edit-Cut.mp3, so that path is registered too, at 5 s,
        // which is what the player reports while a preview plays.
        duration(new File(dir, name + "-MP3Edit-Cut.mp3"), 5);
        pick(activity, R.id.add, 0, file);
        waitFor(() -> label(R.id.mp3Title).equals(title));
        return file;
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // One event stamped with the current time, at the given x and a fixed y of 10, sent
        // straight to the slider.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    /** Drags the handle at fromValue seconds to toValue seconds, with the slider's geometry. */
    private void drag(float fromValue, float toValue) {
        // line is the track length the values spread over, and a value maps to value / maxVal of
        // it: 30 of 125 seconds lies 24% along.
        float r = slider.getCircleRadius(), line = slider.getWidth() - 20 - 2.6f * r;
        float to = slider.getX() + 1.3f * r + line * toValue / slider.getMaxVal() + 1;
        // The press lands on the handle at fromValue, then the move and the release go to toValue,
        // so the slider sees one drag.
        touch(MotionEvent.ACTION_DOWN, slider.getX() + 10 + r + line * fromValue / slider.getMaxVal());
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
    }

    private String startLabel() {
        return label(R.id.txtMinStart) + ":" + label(R.id.txtSecStart);
    }

    private String endLabel() {
        return label(R.id.txtMinEnd) + ":" + label(R.id.txtSecEnd);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The resource id the button's current drawable was created from, which tells play from pause.
     */
    private int icon(int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }


    @Test
    public void loadShowsTitleAndLength() throws Exception {
        load("track", "Track", SECONDS);
        // maxVal is the registered length in whole seconds.
        assertEquals(SECONDS, slider.getMaxVal());
        assertEquals("00:00", startLabel());
        assertEquals("02:05", endLabel());
    }

    @Test
    public void draggingMovesTheHandlesAndStartNeverPassesEnd() throws Exception {
        load("track", "Track", SECONDS);
        drag(0, 30);
        assertEquals("00:30", startLabel());
        drag(SECONDS, 90);
        assertEquals("01:30", endLabel());
        // Dragging the start past the end stops it one second short, at 01:29 against an end of
        // 01:30.
        drag(30, 120);
        assertTrue(slider.getStartValue() < slider.getEndValue());
        assertEquals("01:29", startLabel());
        assertEquals("01:30", endLabel());
    }

    @Test
    public void previewPlaysTheFirstAndLastSecondsOfTheRange() throws Exception {
        File file = load("track", "Track", SECONDS);
        File preview = new File(dir, "track-MP3Edit-Cut.mp3");
        // head is the byte count before the audio plus 10, and perSecond is the audio bytes per
        // second: (20000 - 10) / 125 = 159 by integer division, so 5 s of preview is head + 795
        // bytes.
        int head = (int) file.length() - AUDIO + 10, perSecond = (AUDIO - 10) / SECONDS;

        tap(R.id.cmdPlayF);
        assertEquals(R.drawable.ic_pause_white_48dp, icon(R.id.cmdPlayF));
        assertTrue(fragment.mp.isPlaying());
        assertEquals(head + 5 * perSecond, preview.length());
        // A second tap stops playback, restores the play icon and deletes the preview file.
        tap(R.id.cmdPlayF);
        assertFalse(fragment.mp.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_48dp, icon(R.id.cmdPlayF));
        assertFalse(preview.exists());

        // Near the end of the range both previews are capped to the 2 s left.
        drag(0, 123);
        tap(R.id.cmdPlayL);
        // Starting the last-seconds preview returns the first-seconds button to its play icon.
        assertEquals(R.drawable.ic_pause_white_48dp, icon(R.id.cmdPlayL));
        assertEquals(R.drawable.ic_play_arrow_white_48dp, icon(R.id.cmdPlayF));
        // With the start at 123 and the end at 125, only 2 s remain, so the file is head + 318
        // bytes.
        assertEquals(head + 2 * perSecond, preview.length());
        // Six seconds outlast the 5 s the player reports, so playback ends by itself, the icon
        // resets and the preview is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(R.drawable.ic_play_arrow_white_48dp, icon(R.id.cmdPlayL));
        assertFalse(preview.exists());
        tap(R.id.cmdPlayF);
        assertEquals(head + 2 * perSecond, preview.length());
    }

    @Test
    public void saveWritesTheCutWithItsTitleOnceAndTheScreenStillLoads() throws Exception {
        File file = load("track", "Track", SECONDS);
        drag(0, 30);
        drag(SECONDS, 90);
        activity.findViewById(R.id.save).performClick();
        waitFor(() -> label(R.id.mp3Title).equals("Track - Cut"));
        assertEquals(activity.getString(R.string.musicCutSuccessText), dialogMessage());

        File cut = new File(dir, "track-MP3Edit-Cut.mp3");
        // The cut gets the title with " - Cut" appended and keeps the other frames, such as the
        // artist.
        assertEquals("Track - Cut", Fixtures.read(activity, cut).getTagValue(TagType.Title));
        assertEquals("Artist", Fixtures.read(activity, cut).getTagValue(TagType.Artist));
        byte[] original = Files.readAllBytes(file.toPath()), saved = Files.readAllBytes(cut.toPath());
        // The 30 s start lies 30 × 159 = 4770 bytes into the audio, and the 60 s range up to 90 s
        // is 9540 bytes, which must be the last bytes of the saved file.
        int perSecond = (AUDIO - 10) / SECONDS, from = original.length - AUDIO + 10 + 30 * perSecond;
        assertArrayEquals(Arrays.copyOfRange(original, from, from + 60 * perSecond),
                Arrays.copyOfRange(saved, saved.length - 60 * perSecond, saved.length));

        // Loading another file after a save still works and resets the slider to the new 65 s
        // length.
        load("second", "Second", 65);
        assertEquals(65, slider.getMaxVal());
    }

    @Test
    public void saveOrPreviewWithNoFileShowsErrorNoFile() throws Exception {
        activity.findViewById(R.id.save).performClick();
        // With no file loaded, save and preview both show errorNoFile, and the play icon does not
        // change.
        assertEquals(activity.getString(R.string.errorNoFile), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        tap(R.id.cmdPlayF);
        assertEquals(activity.getString(R.string.errorNoFile), dialogMessage());
        assertEquals(R.drawable.ic_play_arrow_white_48dp, icon(R.id.cmdPlayF));
    }
}

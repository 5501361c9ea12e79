/*
 * Tests the Edit tags screen through WelcomeActivity against MP3 files built byte by byte in
 * external storage, and reads the saved files back with the app's own tag reader. load picks a
 * file and waits for its title; save taps Save, waits for the success reveal and lets its
 * animation run. Around these helpers the tests check field filling, genre and track formatting,
 * artwork from the file and the gallery, ID3v2.2 round trips, text encodings, where parsing stops,
 * files with no tag, unreadable files, and how picker results are filtered and resolved.
 */
package com.norretro.mp3edit;

import static com.norretro.mp3edit.Fixtures.audio;
import static com.norretro.mp3edit.Fixtures.frame;
import static com.norretro.mp3edit.Fixtures.mp3;
import static com.norretro.mp3edit.Fixtures.picture;
import static com.norretro.mp3edit.Fixtures.pick;
import static com.norretro.mp3edit.Fixtures.png;
import static com.norretro.mp3edit.Fixtures.text;
import static com.norretro.mp3edit.Fixtures.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norretro.mp3edit.ID3TagsUtils.MP3File;
import com.norretro.mp3edit.ID3TagsUtils.TagType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * Edit tags: load, save and artwork through WelcomeActivity, and the tag parsing they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTagsTest {
    /**
     * Colours as 0xRRGGBB; getPixel also returns full alpha, so the asserts compare with
     * 0xFFCC2020 and 0xFF2040CC.
     */
    private static final int RED = 0xCC2020, BLUE = 0x2040CC;
    private WelcomeActivity activity;
    private File dir;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(WelcomeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        dir = Environment.getExternalStorageDirectory();
    }

    private String field(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Null when the artwork view has no drawable at all.
     */
    private Bitmap shownImage() {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.addimg)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    private void load(File file, String expectedTitle) throws Exception {
        pick(activity, R.id.add, 0, file);
        // The file is read on another thread, so the helper polls until the title field shows the
        // expected value.
        waitFor(() -> field(R.id.mp3Title).equals(expectedTitle));
    }

    private void save() throws Exception {
        activity.findViewById(R.id.save).performClick();
        // The reveal view turning visible marks the end of the save; the extra second lets its
        // animation settle before the asserts.
        waitFor(() -> activity.findViewById(R.id.reveal_view).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * An ID3v2.3 tag with Latin-1 text frames, the genre as the index "(17)", the track as "3/12"
     * and a red PNG picture, followed by 3000 bytes of audio.
     */
    private File v23File() throws Exception {
        return mp3(new File(dir, "song.mp3"), 3, audio(3000),
                frame(3, "TIT2", text(0, "Song")), frame(3, "TPE1", text(0, "Artist")),
                frame(3, "TALB", text(0, "Album")), frame(3, "TYER", text(0, "1999")),
                frame(3, "TCON", text(0, "(17)")), frame(3, "TRCK", text(0, "3/12")),
                picture(3, png(RED)));
    }

    @Test
    public void loadFillsTheFieldsAndUnlocksThem() throws Exception {
        load(v23File(), "Song");
        assertEquals("Artist", field(R.id.mp3Artist));
        assertEquals("Album", field(R.id.mp3Album));
        assertEquals("1999", field(R.id.mp3Year));
        // The index "(17)" is shown by name as Rock, and "3/12" as just 3.
        assertEquals("Rock", field(R.id.mp3Genre));
        assertEquals("3", field(R.id.mp3Track));
        assertEquals(0xFFCC2020, shownImage().getPixel(1, 1));
        // A successful load enables the title field and Save.
        assertTrue(activity.findViewById(R.id.mp3Title).isEnabled());
        assertTrue(activity.findViewById(R.id.save).isEnabled());

        // Image, Search and Remove stand in a column beside the artwork, so all fit a narrow screen.
        int[] image = new int[2], search = new int[2], remove = new int[2];
        activity.findViewById(R.id.addCmd).getLocationOnScreen(image);
        activity.findViewById(R.id.searchCmd).getLocationOnScreen(search);
        activity.findViewById(R.id.removeCmd).getLocationOnScreen(remove);
        // Equal x values and rising y values put the three buttons in one column, top to bottom:
        // Image, Search, Remove.
        assertTrue(image[0] == remove[0] && search[0] == remove[0]);
        assertTrue(image[1] < search[1] && search[1] < remove[1]);
    }

    @Test
    public void saveWritesTheFieldsAndArtworkIntoTheFile() throws Exception {
        File file = v23File();
        load(file, "Song");
        type(R.id.mp3Title, "New title");
        // An emptied artist is written as "Unknown", as the read-back below shows.
        type(R.id.mp3Artist, "");
        type(R.id.mp3Year, "2024");
        save();
        TextView success = activity.findViewById(R.id.successText);
        assertEquals(View.VISIBLE, success.getVisibility());
        assertEquals(activity.getString(R.string.success), success.getText().toString());

        MP3File saved = Fixtures.read(activity, file);
        assertEquals("New title", saved.getTagValue(TagType.Title));
        assertEquals("Unknown", saved.getTagValue(TagType.Artist));
        assertEquals("2024", saved.getTagValue(TagType.Year));
        assertEquals("Album", saved.getTagValue(TagType.Album));
        // Comparing the first four bytes checks that the kept artwork is still PNG data, whose
        // signature begins with them.
        assertArrayEquals(Arrays.copyOf(png(RED), 4), Arrays.copyOf(saved.getArtwork(), 4));
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The 3000 audio bytes must come through unchanged at the end of the file, whatever size
        // the new tag has.
        assertArrayEquals(audio(3000), Arrays.copyOfRange(bytes, bytes.length - 3000, bytes.length));

        // A tap hides the success reveal.
        activity.findViewById(R.id.reveal_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.reveal_view).getVisibility());

        // Remove clears the artwork, and the next save writes a file with none.
        activity.findViewById(R.id.removeCmd).performClick();
        save();
        assertFalse(Fixtures.read(activity, file).hasArtwork());
    }

    @Test
    public void galleryImageIsShownAndSaved() throws Exception {
        File file = v23File();
        load(file, "Song");
        File image = Fixtures.write(new File(dir, "cover.png"), png(BLUE));
        // Request code 1 is the gallery pick; the file's bitmap is shown at once and saved as the
        // artwork.
        pick(activity, R.id.addCmd, 1, image);
        assertEquals(0xFF2040CC, shownImage().getPixel(1, 1));
        save();
        MP3File saved = Fixtures.read(activity, file);
        assertEquals(0xFF2040CC, BitmapFactory.decodeByteArray(
                saved.getArtwork(), 0, saved.getArtwork().length).getPixel(1, 1));
    }

    @Test
    public void v22FileLoadsItsPictureAndSavesBackAsV22() throws Exception {
        // ID3v2.2 uses three-letter frame IDs; here the title is stored in encoding 1.
        File file = mp3(new File(dir, "old.mp3"), 2, audio(1000),
                frame(2, "TT2", text(1, "Old song")), frame(2, "TP1", text(0, "Old artist")),
                picture(2, png(RED)));
        load(file, "Old song");
        assertEquals("Old artist", field(R.id.mp3Artist));
        assertEquals(0xFFCC2020, shownImage().getPixel(1, 1));

        type(R.id.mp3Album, "Old album");
        save();
        MP3File saved = Fixtures.read(activity, file);
        // A v2.2 file is written back as v2.2, not raised to v2.3.
        assertEquals(2, saved.getTagVersion());
        assertEquals("Old album", saved.getTagValue(TagType.Album));
        byte[] image = saved.getArtwork();
        assertEquals(0xFFCC2020, BitmapFactory.decodeByteArray(image, 0, image.length).getPixel(1, 1));
        byte[] bytes = Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to one char, so the index found is the byte offset of the PIC
        // frame.
        int at = new String(bytes, "ISO-8859-1").indexOf("PIC");
        // The expected v2.2 PIC frame holds an encoding byte 0, the three-letter format PNG, the
        // picture-type byte 0xFF and an empty description ended by 0, then the image bytes.
        byte[] written = frame(2, "PIC", Fixtures.concat(new byte[]{0, 'P', 'N', 'G', (byte) 0xFF, 0}, image));
        assertArrayEquals(written, Arrays.copyOfRange(bytes, at, at + written.length));
    }

    @Test
    public void genreIndexesAndNamesAreShown() throws Exception {
        load(mp3(new File(dir, "a.mp3"), 3, audio(100), frame(3, "TIT2", text(0, "A")),
                frame(3, "TCON", text(0, "(200)"))), "A");
        // The index 200 is shown as Other.
        assertEquals("Other", field(R.id.mp3Genre));
        // A v2.4 tag that writes the genre as a name shows it as is, and a track with no total
        // stays "7".
        load(mp3(new File(dir, "b.mp3"), 4, audio(100), frame(4, "TIT2", text(0, "B")),
                frame(4, "TCON", text(0, "Jazz")), frame(4, "TRCK", text(0, "7"))), "B");
        assertEquals("Jazz", field(R.id.mp3Genre));
        assertEquals("7", field(R.id.mp3Track));
    }

    @Test
    public void textEncodingsAreDecoded() throws Exception {
        // Encodings 0, 1 and 3 are, in ID3, ISO-8859-1, UTF-16 with a byte-order mark, and UTF-8;
        // each must decode back to the same string.
        MP3File mp3File = Fixtures.read(activity, mp3(new File(dir, "enc.mp3"), 3, audio(100),
                frame(3, "TIT2", text(0, "Café")), frame(3, "TPE1", text(1, "Ünïcode")),
                frame(3, "TALB", text(3, "日本"))));
        assertEquals("Café", mp3File.getTagValue(TagType.Title));
        assertEquals("Ünïcode", mp3File.getTagValue(TagType.Artist));
        assertEquals("日本", mp3File.getTagValue(TagType.Album));
    }

    @Test
    public void parsingStopsAtPaddingAndAtAnOverrunningFrame() throws Exception {
        // Four zero bytes after the first frame read as padding, so the frame after them is never
        // parsed and the artist keeps its default "Unknown".
        byte[] afterPadding = Fixtures.concat(frame(3, "TIT2", text(0, "Kept")), new byte[4],
                frame(3, "TPE1", text(0, "Lost")));
        MP3File padded = Fixtures.read(activity, mp3(new File(dir, "pad.mp3"), 3, audio(100), afterPadding));
        assertEquals("Kept", padded.getTagValue(TagType.Title));
        assertEquals("Unknown", padded.getTagValue(TagType.Artist));

        byte[] overrun = frame(3, "TPE1", text(0, "Too long"));
        // Byte 7 is the low byte of the v2.3 frame's big-endian size, so the frame now claims 100
        // bytes, more than the file holds after its header; that frame is dropped and the earlier
        // title kept.
        overrun[7] = 100;
        MP3File cut = Fixtures.read(activity, mp3(new File(dir, "over.mp3"), 3, audio(0),
                frame(3, "TIT2", text(0, "Kept")), overrun));
        assertEquals("Kept", cut.getTagValue(TagType.Title));
        assertEquals("Unknown", cut.getTagValue(TagType.Artist));
    }

    @Test
    public void fileWithoutTagGetsOneOnSave() throws Exception {
        // Audio bytes only, with no tag at all.
        File file = Fixtures.write(new File(dir, "bare.mp3"), audio(500));
        // Read as a tag with no frames: the fields show their defaults.
        load(file, "Unknown");
        // A missing year frame shows as "0000".
        assertEquals("0000", field(R.id.mp3Year));
        assertTrue(activity.findViewById(R.id.mp3Title).isEnabled());
        type(R.id.mp3Title, "Named");
        save();
        MP3File saved = Fixtures.read(activity, file);
        // The new tag is written as v2.3, and all 500 audio bytes stay at the end.
        assertEquals(3, saved.getTagVersion());
        assertEquals("Named", saved.getTagValue(TagType.Title));
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertArrayEquals(audio(500), Arrays.copyOfRange(bytes, bytes.length - 500, bytes.length));
    }

    /**
     * Loading a tagged file first must not change how much of the untagged file is kept as audio
     * when it is saved.
     */
    @Test
    public void untaggedFileAfterATaggedOneKeepsAllItsAudio() throws Exception {
        load(v23File(), "Song");
        File file = Fixtures.write(new File(dir, "bare.mp3"), audio(500));
        load(file, "Unknown");
        type(R.id.mp3Title, "Named");
        save();
        assertEquals("Named", Fixtures.read(activity, file).getTagValue(TagType.Title));
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertArrayEquals(audio(500), Arrays.copyOfRange(bytes, bytes.length - 500, bytes.length));
    }

    @Test
    public void unreadableFileLeavesTheFieldsAsTheyWere() throws Exception {
        load(v23File(), "Song");
        pick(activity, R.id.add, 0, new File(dir, "missing.mp3"));
        // Only the error callback comes, and it changes nothing; the reading thread is given time.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song", field(R.id.mp3Title));
    }

    @Test
    public void saveWithNoFileShowsErrorNoFile() throws Exception {
        // With nothing loaded, Save shows the errorNoFile dialog.
        activity.findViewById(R.id.save).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.errorNoFile), Fixtures.dialogMessage());
    }

    /** A media provider that answers every query with one row: the DATA column's path. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set by the test before any query; every row returned carries this value.
         */
        static String path;

        public boolean onCreate() {
            return true;
        }

        /**
         * Builds the cursor with the caller's own projection, so WelcomeActivity's single DATA
         * column gets exactly one value; the selection and the order are ignored.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        /**
         * The remaining provider operations do nothing, because the test needs only query.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickerResultsArriveOnlyWhenOkAndContentUrisResolveToTheirPath() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        MediaProvider.path = v23File().getPath();
        Intent result = new Intent().setData(Uri.parse("content://media.test/audio/1"));
        // A cancelled result and an OK result with null data are both dropped, so 200 ms later the
        // title field is still not enabled.
        activity.onActivityResult(0, Activity.RESULT_CANCELED, result);
        activity.onActivityResult(0, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(activity.findViewById(R.id.mp3Title).isEnabled());
        // The OK result carries the content URI, which getPath resolves through the provider to
        // the file's path; the file then loads and its fields are enabled.
        activity.onActivityResult(0, Activity.RESULT_OK, result);
        waitFor(() -> field(R.id.mp3Title).equals("Song"));
        assertTrue(activity.findViewById(R.id.mp3Title).isEnabled());
    }
}

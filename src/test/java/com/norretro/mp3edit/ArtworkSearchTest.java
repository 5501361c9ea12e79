package com.norretro.mp3edit;

import static com.norretro.mp3edit.Fixtures.audio;
import static com.norretro.mp3edit.Fixtures.dialogMessage;
import static com.norretro.mp3edit.Fixtures.frame;
import static com.norretro.mp3edit.Fixtures.mp3;
import static com.norretro.mp3edit.Fixtures.pick;
import static com.norretro.mp3edit.Fixtures.png;
import static com.norretro.mp3edit.Fixtures.text;
import static com.norretro.mp3edit.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Artwork search against the image search stand-in (stubs/ImageSearchServer.java), started on a free
 * port on a folder of images that the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtworkSearchTest {
    /**
     * Colours as 0xRRGGBB with no alpha, matched against pixel(), which strips the alpha byte.
     */
    private static final int BLUE = 0x2040CC, GREEN = 0x20A040, RED = 0xCC2020;
    @Rule
    public TemporaryFolder images = new TemporaryFolder();
    private Process server;

    private void startServer(String... limit) throws Exception {
        Fixtures.write(images.newFile("blue-sky.png"), png(BLUE));
        Fixtures.write(images.newFile("band.png"), png(GREEN));
        Fixtures.write(images.newFile("red.png"), png(RED));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "stubs/ImageSearchServer.java", images.getRoot().getPath(),
                String.valueOf(port), limit.length > 0 ? limit[0] : "100").redirectErrorStream(true).start();
        // Blocks until the process writes its first line, stderr included, before the app is
        // pointed at it.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The address is static, so every search started after this line goes to this server until
        // a test changes it.
        ImageSearchAsync.address = "http://localhost:" + port + "/search";
    }

    @After
    public void stopServer() {
        // Guarded because a test may fail before startServer has set the process.
        if (server != null)
            server.destroy();
    }

    /**
     * setup drives the activity through its lifecycle, which starts the search for the query
     * extra.
     */
    private static ArtworkImageSeach search(String query) {
        return Robolectric.buildActivity(ArtworkImageSeach.class,
                new Intent().putExtra("query", query)).setup().get();
    }

    private static ImageAdapter grid(Activity activity) {
        return (ImageAdapter) ((GridView) activity.findViewById(R.id.gridview)).getAdapter();
    }

    /**
     * True only when the grid holds exactly count items and each has finished loading, so it stays
     * false while any image is still downloading.
     */
    private static boolean loaded(Activity activity, int count) {
        ImageAdapter adapter = grid(activity);
        for (int i = 0; i < adapter.getCount(); i++)
            if (!((ImageAdapter.ImageContainer) adapter.getItem(i)).isLoaded)
                return false;
        return adapter.getCount() == count;
    }

    private static int pixel(Bitmap bitmap) {
        return bitmap.getPixel(1, 1) & 0xFFFFFF;
    }


    @Test
    public void searchFromEditTagsReturnsTheTappedImage() throws Exception {
        startServer();
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The album "Blue" and the artist "Band" become the query "Blue Band", for which the grid
        // ends with two images.
        File file = mp3(new File(images.getRoot(), "song.mp3"), 3, audio(100),
                frame(3, "TIT2", text(0, "Song")), frame(3, "TALB", text(0, "Blue")),
                frame(3, "TPE1", text(0, "Band")));
        pick(welcome, R.id.add, 0, file);
        waitFor(() -> ((TextView) welcome.findViewById(R.id.mp3Title)).getText().toString().equals("Song"));

        welcome.findViewById(R.id.searchCmd).performClick();
        // The search screen was started for result with request code 2; the test rebuilds it from
        // that recorded Intent.
        Intent started = Fixtures.startedFor(welcome, 2);
        assertEquals("Blue Band", started.getStringExtra("query"));

        ArtworkImageSeach searchScreen = Robolectric.buildActivity(ArtworkImageSeach.class, started).setup().get();
        waitFor(() -> loaded(searchScreen, 2));
        // The first image in the grid is the green one.
        assertEquals(GREEN, pixel(((ImageAdapter.ImageContainer) grid(searchScreen).getItem(0)).getBmp()));
        GridView gridView = searchScreen.findViewById(R.id.gridview);
        gridView.performItemClick(null, 0, 0);
        // Tapping an image finishes the screen with RESULT_OK at once.
        assertTrue(searchScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(searchScreen).getResultCode());

        // The result Intent is handed to WelcomeActivity by hand, after which the artwork view
        // must show green.
        shadowOf(welcome).receiveResult(started, Activity.RESULT_OK, shadowOf(searchScreen).getResultIntent());
        ImageView artwork = welcome.findViewById(R.id.addimg);
        assertEquals(GREEN, pixel(((BitmapDrawable) artwork.getDrawable()).getBitmap()));
    }

    @Test
    public void editedTitleClearsTheGridAndSearchesTheTypedWords() throws Exception {
        startServer();
        ArtworkImageSeach searchScreen = search("Blue Band");
        waitFor(() -> loaded(searchScreen, 2));

        View bar = searchScreen.getSupportActionBar().getCustomView();
        bar.findViewById(R.id.cmdEditTitle).performClick();
        ((EditText) bar.findViewById(R.id.editTitletxt)).setText("red");
        bar.findViewById(R.id.cmdSaveTitle).performClick();
        // The grid empties as soon as the title is saved, before the new search for "red" returns
        // its single match.
        assertEquals(0, grid(searchScreen).getCount());
        waitFor(() -> loaded(searchScreen, 1));
        assertEquals(RED, pixel(((ImageAdapter.ImageContainer) grid(searchScreen).getItem(0)).getBmp()));
    }

    @Test
    public void searchErrorsShowTheirMessageAndCloseTheScreen() throws Exception {
        startServer("0");
        ArtworkImageSeach limited = search("Blue");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(limited.getString(R.string.ErrorUsageLimit), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(limited.isFinishing());

        // Clears the recorded dialogs so the wait below sees only the new one.
        ShadowDialog.reset();
        // Nothing listens on port 1, so the connection fails, errorCode stays 0 and the generic
        // message is shown.
        ImageSearchAsync.address = "http://localhost:1/search";
        ArtworkImageSeach unreachable = search("Blue");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(unreachable.getString(R.string.ErrorSearchUnknown), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unreachable.isFinishing());
    }

    @Test
    public void failedDownloadShowsItsErrorAndLeavesTheScreenOpen() throws Exception {
        startServer();
        // The test runs the tasks itself, so the image can go between the search and its download.
        List<Runnable> tasks = new ArrayList<>();
        // Tasks go into the list instead of running. The first is the search, and idling the main
        // looper delivers its result, which queues the download as the second.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ArtworkImageSeach searchScreen = search("band");
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the file after the search makes the download of its link fail.
        new File(images.getRoot(), "band.png").delete();
        tasks.remove(0).run();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(searchScreen.getString(R.string.ErrorSearchUnknown), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // A download error shows the generic message but, unlike the search errors, leaves the
        // screen open.
        assertFalse(searchScreen.isFinishing());
    }
}

package com.norretro.mp3edit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.norretro.mp3edit.ID3TagsUtils.IID3Tag;
import com.norretro.mp3edit.ID3TagsUtils.MP3File;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Test helpers: MP3 files with an ID3 tag, PNG images, picker results and waiting for the app's
 * worker threads.
 */
final class Fixtures {
    private Fixtures() {
    }

    /** Audio bytes with a position-dependent pattern, so a cut range can be recognised. */
    static byte[] audio(int length) {
        byte[] audio = new byte[length];
        for (int i = 0; i < length; i++)
            audio[i] = (byte) (i % 251);
        return audio;
    }

    /** A text frame body: the encoding byte, then the value in that encoding (1 is UTF-16 with BOM). */
    static byte[] text(int encoding, String value) {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        byte[] bytes = value.getBytes(Charset.forName(charsets[encoding]));
        return concat(new byte[]{(byte) encoding}, bytes);
    }

    static byte[] frame(int version, String id, byte[] body) {
        int n = body.length;
        byte[] header = version < 3
                ? new byte[]{(byte) id.charAt(0), (byte) id.charAt(1), (byte) id.charAt(2),
                (byte) (n >> 16), (byte) (n >> 8), (byte) n}
                : new byte[]{(byte) id.charAt(0), (byte) id.charAt(1), (byte) id.charAt(2),
                (byte) id.charAt(3), (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0};
        return concat(header, body);
    }

    /** A picture frame: APIC with its MIME type for 2.3 and later, PIC with its image format for 2.2. */
    static byte[] picture(int version, byte[] image) {
        if (version < 3)
            return frame(2, "PIC", concat(new byte[]{0, 'P', 'N', 'G', 3}, "Cover".getBytes(), new byte[]{0}, image));
        return frame(version, "APIC", concat(new byte[]{0}, "image/png".getBytes(), new byte[]{0, 3, 0}, image));
    }

    /** Writes an ID3v2 tag of the given frames with 20 bytes of padding, then the audio. */
    static File mp3(File file, int version, byte[] audio, byte[]... frames) throws IOException {
        byte[] body = concat(concat(frames), new byte[20]);
        int n = body.length;
        byte[] header = {'I', 'D', '3', (byte) version, 0, 0,
                (byte) ((n >> 21) & 0x7f), (byte) ((n >> 14) & 0x7f), (byte) ((n >> 7) & 0x7f), (byte) (n & 0x7f)};
        return write(file, concat(header, body, audio));
    }

    static File write(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 4; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** The intent that the activity started last for this request code. */
    static Intent startedFor(Activity activity, int requestCode) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started.requestCode != requestCode);
        return started.intent;
    }

    /** Taps a picker button and answers the picker it starts with the file, as a file: URI. */
    static void pick(Activity activity, int buttonId, int requestCode, File file) {
        activity.findViewById(buttonId).performClick();
        shadowOf(activity).receiveResult(startedFor(activity, requestCode), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Reads the file afresh with MP3File, as the app does on a load. */
    static MP3File read(Activity activity, File file) throws InterruptedException {
        MP3File mp3File = new MP3File(activity);
        boolean[] done = {false};
        mp3File.setOnInfoPopulatedListener(new MP3File.infoPopulated() {
            public void onInfoPopulatedStarted() {
            }

            public void onInfoPopulatedError() {
            }

            public void onInfoPopulatedFinished(ArrayList<IID3Tag> tags) {
                done[0] = true;
            }
        });
        mp3File.setMusicFile(file);
        waitFor(() -> done[0]);
        return mp3File;
    }

    /** Runs the main looper until the condition holds, while the app's worker threads finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        assertTrue("timed out", false);
    }
}

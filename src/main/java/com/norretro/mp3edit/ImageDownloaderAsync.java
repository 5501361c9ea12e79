/*
 * Downloads and decodes the image at each link of the queue given to execute, off the UI thread.
 * On the UI thread it hands each bitmap with its zero-based position to the listener as soon as
 * that image is decoded. The first exception stops the loop and becomes the task's result, which
 * onPostExecute passes on only when it is non-null; bitmaps already published stay delivered.
 */
package com.norretro.mp3edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.Queue;

/**
 * Downloads the links in queue order, handing each image with its position as soon as it arrives;
 * the first failed download ends the task and is reported.
 */
public class ImageDownloaderAsync extends AsyncTask<Queue<String>, Object, Exception> {
    private DownloaderResultListener listener;

    @Override
    protected Exception doInBackground(Queue<String>... links) {
        // Positions count from 0 in queue order, so the second link arrives as index 1.
        int index = 0;
        try {
            for (String link : links[0]) {
                InputStream in = new URL(link).openStream();
                Bitmap image = BitmapFactory.decodeStream(in);
                in.close();
                // Sends the bitmap and its boxed index as one progress pair; onProgressUpdate
                // casts them back in this order.
                publishProgress(image, index++);
            }
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... result) {
        if (listener != null)
            listener.OnDownloadEnd((Bitmap) result[0], (Integer) result[1]);
    }

    @Override
    protected void onPostExecute(Exception e) {
        if (e != null && listener != null)
            listener.OnDownloadError(e);
    }

    public void SetOnDownloaderResultListener(DownloaderResultListener listener) {
        this.listener = listener;
    }

    /**
     * Once the listener is cleared, later images and errors are dropped.
     */
    public void ClearListener() {
        listener = null;
    }

    public interface DownloaderResultListener {
        void OnDownloadEnd(Bitmap image, int index);

        void OnDownloadError(Exception e);
    }
}

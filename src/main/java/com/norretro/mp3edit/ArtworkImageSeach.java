/*
 * Lets the user pick album artwork from a web image search and returns the chosen bitmap to the
 * launching activity. onCreate starts an ImageSearchAsync with the "query" extra. Its OnSearchEnd
 * passes the queue of links to an ImageDownloaderAsync, and each OnDownloadEnd fills one grid slot
 * by index. Results and errors are posted to the UI thread with runOnUiThread. Saving an edited
 * title detaches both running tasks and restarts the search with new task objects.
 */
package com.norretro.mp3edit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import java.util.Queue;

public class ArtworkImageSeach extends EditableTitleActivity implements ImageSearchAsync.SearchResultListener,ImageDownloaderAsync.DownloaderResultListener,EditableTitleActivity.OnSaveButtonClick{
    private ProgressBar progressBar;
    private ImageAdapter imageAdapter;
    private ImageSearchAsync imageSearchAsync;
    private ImageDownloaderAsync imageDownloaderAsync;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artwork_image_seach);
        imageAdapter=new ImageAdapter(this);
        Bundle extras=getIntent().getExtras();
        // The launching intent must carry extras, or getExtras() returns null and this line
        // throws.
        final String query=extras.getString("query");
        imageSearchAsync=new ImageSearchAsync();
        imageDownloaderAsync=new ImageDownloaderAsync();
        imageDownloaderAsync.SetOnDownloaderResultListener(this);
        this.setTitle(query);
        // Fixed words are appended to the query, so "Artist Title" becomes "Artist
        // Title+Album+Artwork+Official+cover".
        imageSearchAsync.execute(query+"+Album+Artwork+Official+cover");
        imageSearchAsync.SetOnSearchResultListener(this);
        this.SetOnSaveButtonClickListener(this);
        GridView gridview = findViewById(R.id.gridview);
        progressBar=findViewById(R.id.progress_bar_loading);
        gridview.setAdapter(imageAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try{
                    ImageAdapter.ImageContainer image=(ImageAdapter.ImageContainer) parent.getAdapter().getItem(position);
                    // Taps on slots that are not loaded are ignored, as are taps on loaded slots
                    // whose bitmap is null. A usable bitmap goes back in the "img" extra with
                    // RESULT_OK, and the activity closes.
                    if(image.isLoaded){
                        if(image.getBmp()==null)
                            return;
                        Log.d("test","image clicked");
                        Intent result=new Intent();
                        result.putExtra("img",image.getBmp());
                        setResult(Activity.RESULT_OK,result);
                        finish();
                    }
                    else
                        Log.d("test","not loaded");

                }catch (Exception e){
                    e.printStackTrace();
                    Log.d("test","error on click "+e.toString());
                }
            }
        });
    }

    @Override
    public void OnSearchError(final int errorCode) {
        final Activity activity=this;
        Log.d("test","error search");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder=new AlertDialog.Builder(activity);
                builder.setTitle(getResources().getString(R.string.error));
                // Error code 0 shows the generic message, and any other code shows the usage-limit
                // message. Dismissing the dialog in any way, including cancelling it, closes the
                // activity.
                if(errorCode==0)
                    builder.setMessage(getResources().getString(R.string.ErrorSearchUnknown));
                else
                    builder.setMessage(getResources().getString(R.string.ErrorUsageLimit));
                builder.setCancelable(true);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                AlertDialog error=builder.create();
                error.show();
            }
        });

    }

    @Override
    public void OnSearchEnd(final Queue<String> links) {
        Log.d("test","Start Downloading");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                // The adapter is sized to the number of links before downloading starts, so
                // OnDownloadEnd can fill slots by position.
                imageAdapter.SetImagesCount(links.size());
                imageDownloaderAsync.execute(links);
            }
        });
    }

    @Override
    public void OnDownloadEnd(final Bitmap image, final int index) {
        try{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // index is the link's position in the queue and selects the adapter slot the
                    // bitmap goes into.
                    imageAdapter.SetImageAtIndex(image,index);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            Log.d("test",e.toString()+" unable to set picture");
        }
    }

    @Override
    public void onClick(String query) {
        // Old tasks are detached before the grid is cleared so their late results cannot land in
        // the new grid. The new query is searched exactly as typed, without the artwork words
        // added in onCreate.
        imageSearchAsync.ClearListener();
        imageDownloaderAsync.ClearListener();
        imageAdapter.Clear();
        progressBar.setVisibility(View.VISIBLE);
        imageDownloaderAsync=new ImageDownloaderAsync();
        imageDownloaderAsync.SetOnDownloaderResultListener(this);
        imageSearchAsync=new ImageSearchAsync();
        imageSearchAsync.SetOnSearchResultListener(this);
        imageSearchAsync.execute(query);
    }

    @Override
    public void OnDownloadError(Exception e) {
        Log.d("test","Error download images");
        final Activity activity=this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Further download callbacks stop here. Unlike a search error, dismissing this
                // dialog keeps the activity open, so slots that already loaded can still be
                // picked.
                imageDownloaderAsync.ClearListener();
                AlertDialog.Builder builder=new AlertDialog.Builder(activity);
                builder.setTitle(getResources().getString(R.string.error));
                builder.setMessage(getResources().getString(R.string.ErrorSearchUnknown));
                builder.setCancelable(true);
                AlertDialog error=builder.create();
                error.show();
            }
        });
    }
}

/*
 * Hosts a navigation drawer whose three rows swap the screen in the container, starting on Edit
 * tags. showFragment both replaces the fragment and records it as the FragmentListener. Picker
 * results arriving in onActivityResult, and the ad removal after a purchase, therefore go to
 * whichever screen was last shown. Every fragment passed to showFragment must implement
 * FragmentListener, or the cast there fails.
 */
package com.norretro.mp3edit;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import billing.Billing;

/**
 * The start: a navigation drawer over the current screen, Edit tags at first. Picker results are
 * started on this activity and handed on to the current screen.
 */
public class WelcomeActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ListView navList;
    /**
     * The screen last passed to showFragment, set from onCreate onward.
     */
    private FragmentListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        drawerLayout = findViewById(R.id.drawer_layout);
        navList = findViewById(R.id.navList);

        // Row order fixes the positions the click handler tests: 0 Edit tags, 1 Cut music, 2
        // Remove ads.
        ArrayList<CustomListItem> items = new ArrayList<>();
        items.add(new CustomListItem(getString(R.string.edit_tags),
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_edit_tags)));
        items.add(new CustomListItem(getString(R.string.cut_music),
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_cut_music)));
        items.add(new CustomListItem(getString(R.string.remove_ads),
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_remove_ads)));
        navList.setAdapter(new CustomList(this, items));
        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                    showFragment(new EditTagsFragment());
                else if (position == 1)
                    showFragment(new CutMusicFragment());
                else if (position == 2 && Billing.purchase("remove_ads")) {
                    // The preference is written only when Billing.purchase returns true, and
                    // before the current screen is told to drop its ads.
                    getSharedPreferences("pref", MODE_PRIVATE).edit().putBoolean("no_ads", true).apply();
                    listener.RemoveAds();
                }
                // Runs for every row, including a purchase that returned false.
                drawerLayout.closeDrawers();
            }
        });
        // Shows the home button in the action bar; onOptionsItemSelected opens the drawer when it
        // is tapped.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        showFragment(new EditTagsFragment());
    }

    /**
     * commit only schedules the transaction, but listener changes at once, so a result arriving
     * right after a switch already goes to the new screen.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        listener = (FragmentListener) fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no Intent, reaches no screen.
        if (resultCode != RESULT_OK || data == null)
            return;
        // Artwork comes back as a parcelable "img" extra rather than a URI, so it skips the path
        // lookup.
        if (requestCode == EditTagsFragment.SELECT_ARTWORK_IMG) {
            listener.OnActivityResult(data.getParcelableExtra("img"), requestCode);
            return;
        }
        String path = getPath(data.getData());
        // A URI that resolves to no path is dropped.
        if (path == null)
            return;
        listener.OnActivityResult(path, requestCode);
        // Only a music file pick asks the screen to enable its controls, and only after the path
        // has been handed over.
        if (requestCode == EditTagsFragment.SELECT_MUSIC_FILE)
            listener.disableObject(false);
    }

    /**
     * A file: URI gives its path; a content: URI is looked up in the MediaStore DATA column.
     */
    private String getPath(Uri uri) {
        if (uri == null)
            return null;
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        // Asks for the DATA column alone; the first row's value is the path, and an empty cursor
        // gives null.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, null);
        // No cursor means no path.
        if (cursor == null)
            return null;
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return path;
    }

    /**
     * Shows a titled message with one OK button that only dismisses it.
     */
    public void Notif(String title, String text) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * What the activity hands on to the current screen.
     */
    public interface FragmentListener {
        /**
         * disableObject(false) enables the screen's controls after a music pick.
         */
        void disableObject(boolean value);

        void OnActivityResult(Object value, int requestCode);

        void RemoveAds();
    }
}

/*
 * Lets the user pick an audio file, shows its tags and artwork in a form, edits them and writes
 * them back. Picks are launched from the host activity, and each result comes back through
 * OnActivityResult. A music pick goes to MP3File, whose infoPopulated callback fills the form
 * through populateInfo. The save listener copies the form into MP3File and starts an async save,
 * and infoSaved reacts to the outcome with messages, a media rescan and a reveal animation.
 * disableObject locks and unlocks the form around these steps, and showAd runs after each populate
 * and after each finished reveal unless the "no_ads" preference is set.
 */
package com.norretro.mp3edit;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.norretro.mp3edit.ID3TagsUtils.IID3Tag;
import com.norretro.mp3edit.ID3TagsUtils.MP3File;
import com.norretro.mp3edit.ID3TagsUtils.TagType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class EditTagsFragment extends Fragment implements  WelcomeActivity.FragmentListener {


    private EditText t_artist;
    private EditText t_album;
    private EditText t_title;
    private EditText t_track;
    private EditText t_genre;
    private EditText t_year;
    private ImageView t_img;
    private ImageView cmdAdd, cmdAddImage, cmdRemove;
    private ImageView cmdSearch;


    private ImageView cmdSave;

    private TextView successTxt;

    private View revealView;

    private View waiting_view;
    private ImageView waiting_img;

    private AdView adView;
    private InterstitialAd interstitialAd;


    /**
     * Private "pref" preferences; when its "no_ads" flag is true, the banner is hidden, the
     * interstitial is never loaded and showAd returns at once.
     */
    private SharedPreferences data;
    /**
     * Counts showAd calls that got past the no_ads check; its value modulo 3 picks which kind of
     * ad is shown.
     */
    private int adCount = 0;

    /**
     * The one MP3File of this view, created in onCreateView; it holds the chosen file and the tag
     * values that are read and saved.
     */
    private MP3File mp3File;

    /**
     * External storage root, used by RefreshArtWork to find the media thumbnail folder.
     */
    private File sdcard;

    /**
     * Genre names, looked up by the numeric genre code that populateInfo parses.
     */
    private String[] music_genre_list;

    public EditTagsFragment() {
        // Required empty public constructor
    }

    /**
     * Request codes shared by the startActivityForResult calls and OnActivityResult; each one also
     * fixes the type of the result object.
     */
    static final int SELECT_MUSIC_FILE = 0;
    static final int SELECT_IMG_FILE = 1;
    static final int SELECT_ARTWORK_IMG = 2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_tags, container, false);
        data = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

        cmdSave = v.findViewById(R.id.save);
        cmdSave.setOnClickListener(save);

        cmdAdd = v.findViewById(R.id.add);
        cmdAdd.setOnClickListener(AddMusicFile);

        cmdAddImage = v.findViewById(R.id.addCmd);
        cmdAddImage.setOnClickListener(AddImageFile);

        cmdRemove = v.findViewById(R.id.removeCmd);
        cmdRemove.setOnClickListener(remove);

        t_img = v.findViewById(R.id.addimg);

        t_title = v.findViewById(R.id.mp3Title);
        t_title.setTypeface(MyTextView.Ultralight);
        t_album = v.findViewById(R.id.mp3Album);
        t_album.setTypeface(MyTextView.Ultralight);
        t_artist = v.findViewById(R.id.mp3Artist);
        t_artist.setTypeface(MyTextView.Ultralight);
        t_track = v.findViewById(R.id.mp3Track);
        t_track.setTypeface(MyTextView.Ultralight);
        t_year = v.findViewById(R.id.mp3Year);
        t_year.setTypeface(MyTextView.Ultralight);
        t_genre = v.findViewById(R.id.mp3Genre);
        t_genre.setTypeface(MyTextView.Ultralight);
        successTxt = v.findViewById(R.id.successText);

        revealView = v.findViewById(R.id.reveal_view);
        revealView.setOnClickListener(Hide);

        waiting_view = v.findViewById(R.id.waiting_view);
        waiting_img = v.findViewById(R.id.waiting_img);

        cmdSearch = v.findViewById(R.id.searchCmd);
        cmdSearch.setOnClickListener(SearchArtWorkImage);

        // Must run after data is assigned, because createInterstitialAd reads the no_ads flag from
        // it.
        createInterstitialAd();

        adView = v.findViewById(R.id.adView1);
        if (data.getBoolean("no_ads", false))
            adView.setVisibility(View.GONE);
        else
            adView.loadAd(new AdRequest.Builder().build());

        music_genre_list = getResources().getStringArray(R.array.musicGenre);

        sdcard = Environment.getExternalStorageDirectory().getAbsoluteFile();
        mp3File = new MP3File(getActivity());

        // The listeners are attached before any file is chosen, so the first populate and save
        // callbacks are not missed.
        mp3File.setOnInfoPopulatedListener(infoPopulated);
        mp3File.setOnInfoSavedListener(infoSaved);

        // The form starts locked, with the image buttons hidden, because no file is loaded yet.
        disableObject(true);

        return v;
    }

    @Override
    public void OnActivityResult(Object res, int requestCode) {
        // res is a path String for the music and image picks and a Bitmap for the artwork search,
        // so each cast must match its request code.
        if (requestCode == SELECT_MUSIC_FILE) {
            // The fields are not filled here; populateInfo runs when MP3File calls
            // onInfoPopulatedFinished.
            mp3File.setMusicFile(new File((String) res));
            return;
        } else if (requestCode == SELECT_IMG_FILE) {
            // BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves the
            // preview empty.
            t_img.setImageBitmap(BitmapFactory.decodeFile((String) res));
        } else if (requestCode == SELECT_ARTWORK_IMG) {
            t_img.setImageBitmap((Bitmap) res);
        }
    }

    public View.OnClickListener AddMusicFile = new View.OnClickListener() {
        public void onClick(View arg0) {
            Intent intent = new Intent();
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Started on the activity, not the fragment, so the result reaches the host activity,
            // which must hand it to OnActivityResult with the same code.
            getActivity().startActivityForResult(Intent.createChooser(intent,
                    getResources().getString(R.string.select_music_file)), SELECT_MUSIC_FILE);
        }
    };

    public View.OnClickListener AddImageFile = new View.OnClickListener() {
        public void onClick(View arg0) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            getActivity().startActivityForResult(Intent.createChooser(intent,
                    getResources().getString(R.string.select_image_file)), SELECT_IMG_FILE);
        }
    };


    public View.OnClickListener SearchArtWorkImage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent i = new Intent(getActivity(), ArtworkImageSeach.class);
                // The query is the album then the artist, joined by a space: album "Live" and
                // artist "Band" give "Live Band", and two empty fields give a single space.
                i.putExtra("query", t_album.getText().toString() + " " + t_artist.getText().toString());
                getActivity().startActivityForResult(i, SELECT_ARTWORK_IMG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    MP3File.infoPopulated infoPopulated = new MP3File.infoPopulated() {

        @Override
        public void onInfoPopulatedStarted() {

        }

        @Override
        public void onInfoPopulatedFinished(ArrayList<IID3Tag> tags) {
            // The tags argument is ignored; populateInfo reads each value back from mp3File.
            populateInfo();

        }

        @Override
        public void onInfoPopulatedError() {

        }
    };

    MP3File.infoSaved infoSaved = new MP3File.infoSaved() {

        @Override
        public void onInfoSavedStart() {
            // Below Lollipop a waiting overlay shows the save in progress; newer versions show
            // only the reveal animation once the save ends.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                waiting_view.setVisibility(View.VISIBLE);
                waiting_img.setVisibility(View.VISIBLE);
            }
            // Locks the form for the save, so no edits are made while tags are being written.
            disableObject(true);

        }

        @Override
        public void onInfoSavedEnd(com.norretro.mp3edit.ID3TagsUtils.Error e) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                waiting_view.setVisibility(View.GONE);
                waiting_img.setVisibility(View.GONE);
            }
            switch (e) {
                case NoError:
                    // The media scanner broadcast makes the system media library read the file's
                    // new tags again.
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(mp3File.getMusicFile())));
                    // Deletes the cached album thumbnails so that changed artwork is not shown
                    // from an old cache entry.
                    RefreshArtWork();
                    successTxt.setText(getResources().getString(R.string.success));
                    // On Lollipop and later the success text is shown by a reveal from the save
                    // button; older versions get a notification from WelcomeActivity instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        Animate(cmdSave);
                    else
                        ((WelcomeActivity) getActivity()).Notif(getResources().getString(R.string.Done), getResources().getString(R.string.success));
                    break;
                case PermissionNotGranted:
                    ((WelcomeActivity) getActivity()).Notif(getResources().getString(R.string.error), getResources().getString(R.string.errorPermission));
                    // Unlocks the form so the user can try the save again.
                    disableObject(false);
                    break;
                // Handled like NoError but with its own success message.
                case SDCardFilePersist:
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(mp3File.getMusicFile())));
                    RefreshArtWork();
                    successTxt.setText(getResources().getString(R.string.SDCardMusicFile));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        Animate(cmdSave);
                    else
                        ((WelcomeActivity) getActivity()).Notif(getResources().getString(R.string.Done), getResources().getString(R.string.SDCardMusicFile));
                    break;
                case Unknown:
                    ((WelcomeActivity) getActivity()).Notif(getResources().getString(R.string.error), getResources().getString(R.string.errorUnknown));
                    disableObject(false);
                    break;
                case NoFile:
                    ((WelcomeActivity) getActivity()).Notif(getResources().getString(R.string.error), getResources().getString(R.string.errorNoFile));
                    break;
                default:
                    break;
            }
        }
    };


    public View.OnClickListener save = new View.OnClickListener() {
        public void onClick(View arg0) {

            // Each save rebuilds the tag values from the form, starting from clearTags; every
            // field's text is passed as is, empty strings included.
            mp3File.clearTags();
            mp3File.setTagValue(TagType.Artist, t_artist.getText().toString());
            mp3File.setTagValue(TagType.Title, t_title.getText().toString());
            mp3File.setTagValue(TagType.Album, t_album.getText().toString());
            mp3File.setTagValue(TagType.Genre, t_genre.getText().toString());
            mp3File.setTagValue(TagType.Track, t_track.getText().toString());
            mp3File.setTagValue(TagType.Year, t_year.getText().toString());
            try {
                // A null bitmap, or an exception from the cast or the call when the drawable is
                // absent or not a BitmapDrawable, leads to removing the artwork tag.
                Bitmap bmp = ((BitmapDrawable) t_img.getDrawable()).getBitmap();
                if (bmp != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect on the bytes.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    mp3File.setArtwork(byteArray);
                } else
                    mp3File.removeTag(TagType.Artwork);
            } catch (Exception e) {
                e.printStackTrace();
                mp3File.removeTag(TagType.Artwork);
            }
            disableObject(true);
            // The save runs async; its outcome arrives through infoSaved, whose start callback
            // locks the form as well.
            mp3File.saveTagsAsync();


        }
    };
    public View.OnClickListener remove = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clears the preview, so the next save takes the no-artwork path and removes the
            // Artwork tag.
            t_img.setImageBitmap(null);
        }
    };


    private void populateInfo() {
        // Every populate counts as a chance to show an ad.
        showAd();
        // Clears the previous file's artwork first, so a file without artwork does not show the
        // old image.
        t_img.setImageBitmap(null);
        try {

            t_artist.setText(mp3File.getTagValue(TagType.Artist));
            t_title.setText(mp3File.getTagValue(TagType.Title));
            t_album.setText(mp3File.getTagValue(TagType.Album));
            t_year.setText(mp3File.getTagValue(TagType.Year));
            try {
                // Genre stored as "(index)": map it to a name, out-of-range indexes fall back to 12
                int indx = Integer.parseInt(mp3File.getTagValue(TagType.Genre).substring(1,mp3File.getTagValue(TagType.Genre).length()-1));
                if (indx >= 79) {
                    indx = 12;
                }else if(indx < 0){
                    indx = 12;
                }
                t_genre.setText(music_genre_list[indx]);

            } catch (Exception e) {
                t_genre.setText(mp3File.getTagValue(TagType.Genre));
            }
            try {
                String trackString = mp3File.getTagValue(TagType.Track);
                // "3/12" gives a slash at index 1, so "3" is shown; with no slash, or a slash at
                // index 0, the whole string is kept.
                int i = trackString.indexOf('/');
                if (i <= 0)
                    t_track.setText(trackString);
                else t_track.setText(trackString.substring(0, i));
            } catch (Exception e) {
                // A null track value makes indexOf throw, and the field then shows "0".
                t_track.setText("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Returns early when there is no artwork, leaving the preview cleared.
            if (!mp3File.hasArtwork())
                return;
            // decodeByteArray returns null for bytes it cannot decode, which leaves the preview
            // empty.
            Bitmap bmp = BitmapFactory.decodeByteArray(mp3File.getArtwork(), 0, mp3File.getArtwork().length);
            t_img.setImageBitmap(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * true locks every field and the save and search buttons and hides the add-image, search and
     * remove buttons; false does the reverse.
     */
    public void disableObject(boolean disable) {

        t_title.setEnabled(!disable);
        t_album.setEnabled(!disable);
        t_artist.setEnabled(!disable);
        t_year.setEnabled(!disable);
        t_track.setEnabled(!disable);
        t_img.setEnabled(!disable);
        t_genre.setEnabled(!disable);

        cmdSave.setEnabled(!disable);
        cmdSearch.setEnabled(!disable);

        // Flipped so the same flag now means "enabled" and can drive the visibility of the image
        // buttons.
        disable = !disable;
        cmdAddImage.setVisibility(disable ? View.VISIBLE : View.GONE);
        cmdSearch.setVisibility(disable ? View.VISIBLE : View.GONE);
        cmdRemove.setVisibility(disable ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts the reveal at the top centre of btn: a button at screen x 100 and y 800, 60 pixels
     * wide, gives (130, 800).
     */
    public void Animate(View btn) {
        int[] btnPos = new int[2];
        btn.getLocationOnScreen(btnPos);
        int cx = btnPos[0] + btn.getWidth() / 2;
        int cy = btnPos[1];
        AnimUtils.ShowRevealEffect(revealView, cx, cy, revealAnimationListener);
    }

    Animator.AnimatorListener revealAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            // Disabled while the reveal runs, so a tap cannot start the hide animation halfway
            // through.
            revealView.setEnabled(false);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // The success text appears only after the reveal ends, and the overlay then accepts
            // the tap that hides it.
            successTxt.setVisibility(View.VISIBLE);
            revealView.setEnabled(true);
            showAd();
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Hides only the banner; the no_ads preference is not changed here.
     */
    public void RemoveAds() {
        adView.setVisibility(View.GONE);
    }


    private void RefreshArtWork() {
        File dir = new File(sdcard, "/Android/data/com.android.providers.media/albumthumbs");
        // File.list returns null when the folder is missing or unreadable; the loop then throws a
        // NullPointerException, which is caught and logged.
        String[] children = dir.list();
        try {
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        } catch (Exception e) {
            Log.d("test", e.toString() + " refresh dir");
        }


    }

    /**
     * The hide starts from the same save-button point as the reveal, so the overlay shrinks back
     * to where it grew from.
     */
    public View.OnClickListener Hide = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int[] btnPos = new int[2];
            cmdSave.getLocationOnScreen(btnPos);
            int cx = btnPos[0] + cmdSave.getWidth() / 2;
            int cy = btnPos[1];
            startHide(cx, cy);
        }
    };

    public void startHide(int cx, int cy) {
        // Made visible before the hide effect starts, because the effect animates this same view.
        revealView.setVisibility(View.VISIBLE);

        AnimUtils.HideRevealEffect(revealView, successTxt, cx, cy, 5000);

    }

    /**
     * Uses the visibility of revealView to tell whether the success overlay is still up.
     */
    public boolean isDoneMessageVisible() {
        return revealView.getVisibility() == View.VISIBLE;
    }

    private void createInterstitialAd() {

        // The ad object is built even with no_ads set, so showAd never needs a null check; it is
        // just never loaded in that case.
        interstitialAd = new InterstitialAd(getContext());
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        if (data.getBoolean("no_ads", false))
            return;

        interstitialAd.loadAd(new AdRequest.Builder()
                .build());
    }

    private void showCustomAd() {
        Intent i = new Intent(getContext(), AdActivity.class);
        getActivity().startActivity(i);
    }

    /**
     * With no_ads unset, the calls with adCount 1, 4, 7 and so on always open AdActivity; the
     * others show the interstitial if it is loaded, or else AdActivity.
     */
    private void showAd() {
        if (data.getBoolean("no_ads", false))
            return;
        if (adCount % 3 == 1) {
            showCustomAd();
        } else if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            // A fresh interstitial is built and loaded after each one is shown, for the next turn.
            createInterstitialAd();
        } else {
            showCustomAd();
        }

        adCount++;

    }

}

/*
 * Trims an MP3 to a start–end range chosen on a two-thumb slider, lets the user preview the range
 * edges, and saves the trimmed copy. A file picked in the system chooser arrives through
 * OnActivityResult and is loaded into the shared MP3File. Its info callback then sets the slider's
 * maximum in seconds and the time labels. The play buttons cut a clip of up to five seconds into a
 * temporary file and play it with the single MediaPlayer. Save cuts the whole range, switches
 * MP3File to the cut file, appends " - Cut" to its title and saves the tags.
 */
package com.norretro.mp3edit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.norretro.mp3edit.ID3TagsUtils.Error;
import com.norretro.mp3edit.ID3TagsUtils.IID3Tag;
import com.norretro.mp3edit.ID3TagsUtils.MP3File;
import com.norretro.mp3edit.ID3TagsUtils.TagType;

import java.io.File;
import java.util.ArrayList;

public class CutMusicFragment extends Fragment implements WelcomeActivity.FragmentListener,DoubleSlider.OnEndValueChanged,DoubleSlider.OnStartValueChanged {

    final static int SELECT_MUSIC_FILE=0;
    private DoubleSlider doubleSlider;
    private MyTextView musicTitle,minStart,secStart,secEnd,minEnd;
    private ImageButton add,save,playF,playL;
    private AdView mAdView;
    private MP3File mp3File;
    private SharedPreferences data;
    MediaPlayer mp;
    /**
     * The temporary clip currently given to mp, or null. It is deleted before a new clip is cut,
     * when playback completes, and before saving.
     */
    private File previewFile;
    /**
     * Records which button's clip is playing, so pressing that button again stops playback and
     * completion resets the right icon.
     */
    private playing isPlaying;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        data=getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        View rootView = inflater.inflate(R.layout.fragment_cut_music, container, false);
        add=rootView.findViewById(R.id.add);
        save=rootView.findViewById(R.id.save);
        playF=rootView.findViewById(R.id.cmdPlayF);
        playL=rootView.findViewById(R.id.cmdPlayL);
        minStart =rootView.findViewById(R.id.txtMinStart);
        secStart=rootView.findViewById(R.id.txtSecStart);
        secEnd=rootView.findViewById(R.id.txtSecEnd);
        minEnd=rootView.findViewById(R.id.txtMinEnd);
        musicTitle=rootView.findViewById(R.id.mp3Title);
        mAdView = rootView.findViewById(R.id.adView2);
        // The "no_ads" flag in the "pref" preferences hides the banner. Otherwise an ad is
        // requested.
        if(data.getBoolean("no_ads",false)){
            mAdView.setVisibility(View.GONE);
        }
        else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        isPlaying=playing.Nothing;
        doubleSlider=rootView.findViewById(R.id.doubleSlider);
        doubleSlider.AddStartButtonListeners(this);
        doubleSlider.AddEndButtonListeners(this);
        add.setOnClickListener(addMusic);
        save.setOnClickListener(saveTrim);
        playF.setOnClickListener(previewMusic);
        playL.setOnClickListener(previewMusic);
        mp3File=new MP3File(getActivity());
        mp3File.setOnInfoPopulatedListener(new MP3File.infoPopulated() {
            @Override
            public void onInfoPopulatedStarted() {

            }

            @Override
            public void onInfoPopulatedFinished(ArrayList<IID3Tag> tags) {
                try {
                    musicTitle.setText(mp3File.getTagValue(TagType.Title));
                    String[] len=mp3File.getMusicLength();
                    // getMusicLength gives minutes and seconds as strings; for example {"3","25"}
                    // becomes 3*60+25 = 205 seconds as the slider maximum. Both labels are then
                    // refreshed from the slider. An uninitialized file leaves the UI unchanged.
                    int seconds=Integer.parseInt(len[0])*60+Integer.parseInt(len[1]);
                    doubleSlider.setMaxVal(seconds);
                    setStartText(doubleSlider.getStartValue());
                    setEndText(doubleSlider.getEndValue());
                }catch (MP3File.NotInitializedException e){}
            }

            @Override
            public void onInfoPopulatedError() {

            }
        });
        mp3File.setOnInfoSavedListener(new MP3File.infoSaved() {
            @Override
            public void onInfoSavedStart() {

            }

            @Override
            public void onInfoSavedEnd(Error e) {
                // SDCardFilePersist counts as success as well. The scanner broadcast makes the new
                // file visible to media apps, and then the user is notified and the title is
                // refreshed.
                if(e== Error.NoError || e== Error.SDCardFilePersist){
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mp3File.getMusicFile())));
                    ((WelcomeActivity)getActivity()).Notif(getResources().getString(R.string.Done),getResources().getString(R.string.musicCutSuccessText));
                    try{
                        musicTitle.setText(mp3File.getTagValue(TagType.Title));
                    }catch (Exception ex){}
                }
            }
        });
        mp=new MediaPlayer();
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Deletes the finished clip, restores the icon of whichever button was playing,
                // and resets the player so previewMusic can set a new data source.
                previewFile.delete();
                switch (isPlaying){
                    case First:
                        playF.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                        break;
                    case Last:
                        playL.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                        break;
                }
                isPlaying=playing.Nothing;
                mp.reset();
            }
        });
        return rootView;
    }
    private void previewMusic(View v){
        // Each press first stops playback, restores both icons and deletes the old clip, so at
        // most one preview clip exists at a time.
        playF.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        playL.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        mp.stop();
        mp.reset();
        if(previewFile!=null)
            previewFile.delete();
        previewFile=null;
        // Pressing the button whose clip is playing only stops it; nothing new is cut or played.
        if((isPlaying==playing.First && v.getId()==R.id.cmdPlayF)||(isPlaying==playing.Last && v.getId()==R.id.cmdPlayL)){
            isPlaying=playing.Nothing;
        }
        else{
            int start=0;
            int end=0;
            switch (v.getId()){
                case R.id.cmdPlayF:
                    isPlaying=playing.First;
                    start=(int)doubleSlider.getStartValue();
                    // The first clip runs from the range start for five seconds, capped at the
                    // range end; for example, start 30 and end 33 give 30..33.
                    end=start+5;
                    if(end>=(int)doubleSlider.getEndValue())
                        end=(int)doubleSlider.getEndValue();
                    playF.setImageResource(R.drawable.ic_pause_white_48dp);
                    break;
                case R.id.cmdPlayL:
                    isPlaying=playing.Last;
                    end=(int)doubleSlider.getEndValue();
                    // The last clip runs for the five seconds before the range end, but never
                    // starts before the range start; for example, start 100 and end 120 give
                    // 115..120.
                    start=end-5;
                    if(start<=(int)doubleSlider.getStartValue())
                        start=(int)doubleSlider.getStartValue();
                    playL.setImageResource(R.drawable.ic_pause_white_48dp);
                    break;
            }
            try {
                // A null result from Cut is reported as errorNoFile and resets the play state.
                previewFile=mp3File.Cut(start,end);
                if(previewFile!=null){
                    mp.setDataSource(previewFile.getPath());
                    mp.prepare();
                }
                else{
                    ((WelcomeActivity)getActivity()).Notif(getResources().getString(R.string.error),getResources().getString(R.string.errorNoFile));
                    isPlaying=playing.Nothing;
                    playF.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                    playL.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                }
            }catch (Exception e){
                // Any failure while cutting or preparing returns both buttons to the stopped
                // state.
                isPlaying=playing.Nothing;
                playF.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                playL.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                e.printStackTrace();
                Log.d("test","listening error"+e.toString());
            }
        }
    }
    View.OnClickListener addMusic=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // startActivityForResult is called on the activity, so the picked file's result goes
            // to the activity, not to this fragment.
            getActivity().startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_music_file)), SELECT_MUSIC_FILE);
        }
    };
    View.OnClickListener saveTrim=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                if(previewFile!=null)
                    previewFile.delete();
                // Cuts the full selected range, using whole seconds from the slider.
                File file= mp3File.Cut((int)doubleSlider.getStartValue(),(int)doubleSlider.getEndValue());
                if(file==null){
                    ((WelcomeActivity)getActivity()).Notif(getResources().getString(R.string.error),getResources().getString(R.string.errorNoFile));
                }
                else{
                    // This listener is set before setMusicFile switches to the cut file. When that
                    // file's info is populated, " - Cut" is added to its title and the tags are
                    // saved. Only its first population does this, so the edit runs only once.
                    mp3File.setOnInfoPopulatedListener(new MP3File.infoPopulated() {
                        private boolean done=false;
                        @Override
                        public void onInfoPopulatedStarted() {

                        }

                        @Override
                        public void onInfoPopulatedFinished(ArrayList<IID3Tag> tags) {
                            if(done)
                                return;
                            done=true;
                            try {
                                mp3File.setTagValue(TagType.Title,mp3File.getTagValue(TagType.Title)+" - Cut");
                            }catch (MP3File.NotInitializedException e){}
                            mp3File.saveTagsAsync();
                        }

                        @Override
                        public void onInfoPopulatedError() {

                        }
                    });
                    mp3File.setMusicFile(file);
                }
            }catch(Exception e){
                Log.d("test","trimming "+e.toString());
                ((WelcomeActivity)getActivity()).Notif(getResources().getString(R.string.error),getResources().getString(R.string.errorUnknown));
            }
        }
    };
    View.OnClickListener previewMusic=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            previewMusic(v);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the player together with the view. onCreateView creates a new player when the view
        // is rebuilt.
        mp.release();
    }

    @Override
    public void disableObject(boolean value) {

    }

    @Override
    public void OnActivityResult(Object value, int requestCode) {
        // value must be a path string. Loading it fires the currently set info-populated listener.
        mp3File.setMusicFile(new File((String) value));
    }

    @Override
    public void RemoveAds() {
        mAdView.setVisibility(View.GONE);
    }

    @Override
    public void onStartValueChanged(float newVal) {
        setStartText(newVal);
    }
    private void setStartText(float sec){
        // Converts seconds to zero-padded minutes and seconds; for example, 205.7 gives "03"
        // (205.7/60 = 3.4) and "25" (205.7%60 = 25.7).
        String mins=String.format("%1$02d",(int)(sec/60));
        String s=String.format("%1$02d",(int)(sec%60));
        minStart.setText(mins);
        secStart.setText(s);
    }
    @Override
    public void onEndValueChanged(float newVal) {
        setEndText(newVal);
    }
    /**
     * Uses the same mm:ss formatting as setStartText, applied to the end labels.
     */
    private void setEndText(float sec){
        String mins=String.format("%1$02d",(int)(sec/60));
        String s=String.format("%1$02d",(int)(sec%60));
        minEnd.setText(mins);
        secEnd.setText(s);
    }
    /**
     * Which preview is playing: the clip at the start of the range, the clip at the end, or none.
     */
    private enum playing{
        First,Last,Nothing
    };
}

/*
 * Keeps a small now-playing bar in activities other than Player. It shows the current song's
 * blurred album art, title and artist, steps the queue through QueueService from its two thumb
 * buttons, and opens Player on an upward drag. The song shown always comes from CurrentSong, read
 * when the view is built, on each resume and whenever a NOW_PLAYING broadcast arrives while
 * resumed. The receiver is registered in onResume and unregistered in onPause, so those two must
 * stay paired.
 */
package com.quadetia.android.v1.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quadetia.android.lib.artcache.DrawableManager;
import com.quadetia.android.lib.artcache.TargetImageSwitcher;
import com.quadetia.android.lib.artcache.imagetype.AlbumImage;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.view.GSTextView;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.activity.Player;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.util.CurrentSong;

import java.util.logging.Logger;

public class MiniPlayerFragment extends Fragment {

    private static final Logger logger
            = Logger.getLogger(MiniPlayerFragment.class.getName());


    private Bitmap tempBit;
    private String tempFile;
    private Boolean tempAnim;
    /**
     * Drag tracking for the touch listener: baseY is where the finger went down, currentY the
     * latest position and diffY their difference; isDown allows one open per press.
     */
    private float currentY;
    private float baseY;
    private float diffY;
    private boolean isDown = false;
    private boolean isPlay = true;
    private TargetImageSwitcher albumArt;
    private GSTextView songName;
    private GSTextView artistName;
    public static int state;
    public static int currentstate;



    public MiniPlayerFragment() {
        tempBit = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        tempFile = "testing";
        tempAnim = false;

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attaching to Player fails at once with ClassCastException, so the bar can only live in
        // other activities.
        if (activity instanceof Player) {
            throw new ClassCastException("nowPlayingBarFragment should not be attached to Now " +
                    "Playing Activity; aborting.");
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mini_player_fragment, container, false);
        // setupPlayerBar fills the art and text fields that changeSong later writes to, so it has
        // to run before any song can be shown.
        setupPlayerBar(view);

        // An upward swipe on the bar opens the full player
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                int action= MotionEventCompat.getActionMasked(event);

                switch(action){
                    case MotionEvent.ACTION_DOWN:
                        // Records the start point and arms isDown; returning true claims the
                        // gesture, so the MOVE and UP events of this press keep arriving here.
                        baseY = event.getY();
                        isDown = true;
                        handled = true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        currentY = event.getY();
                        // Example: down at y=200 and a move to y=150 give diffY=-50, an upward
                        // drag, so Player opens; a move to y=230 gives +30 and nothing happens.
                        diffY = currentY - baseY;

                        // Screen Y grows downward, so a negative diff is an upward drag. Clearing
                        // isDown first makes one drag open Player once, not on every move event.
                        // Player shows the playing song, so it opens only once a song plays.
                        if(isDown && diffY < 0 && CurrentSong.getSong() != null){
                            isDown = false;
                            slideUp();
                        }
                        handled = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        // Only the coordinates are reset; isDown stays as it was, and the next
                        // DOWN sets it again anyway.
                        currentY = 0;
                        baseY = 0;
                        handled = true;
                        break;
                }

                return handled;
            }
        });
        return view;
    }

    private void slideUp(){
        Intent i = new Intent(getActivity().getApplicationContext(), Player.class);
        startActivity(i);
        // The transition override applies to the startActivity just made, sliding Player in from
        // the bottom while this activity fades out.
        getActivity().overridePendingTransition(android.support.v7.appcompat.R.anim.abc_slide_in_bottom, android.support.v7.appcompat.R.anim.abc_fade_out);
    }

    private void setupPlayerBar(View view) {

        songName = (GSTextView) view.findViewById(R.id.songNowPlaying);
        artistName = (GSTextView) view.findViewById(R.id.artistNowPlaying);
        ImageView thumbsDown = (ImageView) view.findViewById(R.id.thumbs_down);
        ImageView thumbsUp = (ImageView) view.findViewById(R.id.thumbs_up);
        ImageView queueButton = (ImageView) view.findViewById(R.id.bars);

        albumArt = (TargetImageSwitcher) view.findViewById(R.id.nowPlayingAlbum);
        albumArt.setPersistentDrawingCache(ViewGroup.PERSISTENT_NO_CACHE);
        albumArt.setInAnimation(AnimationUtils.loadAnimation(ApplicationState.getInstance(),
                android.R.anim.fade_in));

        albumArt.setOutAnimation(AnimationUtils.loadAnimation(ApplicationState.getInstance(),
                android.R.anim.fade_out));
        // The switcher serves as its own view factory, and setFactory comes before startAlbumArt
        // so the switcher has its child views when the first image arrives.
        albumArt.setFactory(albumArt);

        startAlbumArt();

        thumbsDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Thumbs down steps the queue back, thumbs up on; nowPlayingReceiver shows the song
                // it moves to.
                getActivity().startService(new Intent(getActivity(), QueueService.class)
                        .setAction(QueueService.SERVICECMD).putExtra(QueueService.CMDNAME, QueueService.CMDPREVIOUS));
            }
        });

        thumbsUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startService(new Intent(getActivity(), QueueService.class)
                        .setAction(QueueService.SERVICECMD).putExtra(QueueService.CMDNAME, QueueService.CMDNEXT));
            }
        });

        // The queue button has no action yet
        queueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Loads the song's large cover art blurred into the switcher, with hasFade choosing whether
     * the swap animates, then sets title and artist; song must be non-null because its getters are
     * called directly.
     */
    public void changeSong(Song song, TargetImageSwitcher.FADE hasFade) {
        DrawableManager.fetchDrawable(getActivity(), AlbumImage.LARGE, song.getCoverArtFilename(),
                albumArt, hasFade, DrawableManager.FLAG.BLUR);

        songName.setText(song.getSongName());
        artistName.setText(song.getArtistName());
    }

    private void startAlbumArt(){
        // No song shows before one plays.
        if (CurrentSong.getSong() != null) {
            changeSong(CurrentSong.getSong(),TargetImageSwitcher.FADE.FADE_IF_NOT_CACHED);
        }
    }

    @Override
    public void onResume (){
        super.onResume();
        // Refreshes the bar on return, since songs that started while paused sent their broadcasts
        // while no receiver was registered.
        startAlbumArt();
        getActivity().registerReceiver(nowPlayingReceiver, new IntentFilter("com.quadetia.action.NOW_PLAYING"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror onResume: unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getActivity().unregisterReceiver(nowPlayingReceiver);
    }

    /**
     * Shows each song that QueueService starts while the bar is up.
     */
    private final BroadcastReceiver nowPlayingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are not read; CurrentSong is the source, and FADE_ON animates
            // every change, unlike the FADE_IF_NOT_CACHED startup path.
            changeSong(CurrentSong.getSong(), TargetImageSwitcher.FADE.FADE_ON);
        }
    };
}

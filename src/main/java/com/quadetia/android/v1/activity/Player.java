/*
 * Shows the player screen: large album art for the current song, a top-bar fragment and a
 * song-info fragment. A downward drag closes the screen with a slide-out animation. The fragments
 * are added on first creation and looked up again after recreation, and the frames are checked
 * because a layout may not have them. As a PlayerTitleProvider, the activity stores the title and
 * tells the top bar to refresh it, while changeSong updates the info fragment and reloads the art.
 */
package com.quadetia.android.v1.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.quadetia.android.lib.artcache.DrawableManager;
import com.quadetia.android.lib.artcache.DrawableManager.FLAG;
import com.quadetia.android.lib.artcache.TargetImageSwitcher;
import com.quadetia.android.lib.artcache.TargetImageSwitcher.FADE;
import com.quadetia.android.lib.artcache.imagetype.AlbumImage;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.fragment.PlayerSongInfoFragment;
import com.quadetia.android.v1.fragment.PlayerTopBarFragment;
import com.quadetia.android.v1.util.CurrentSong;
import com.quadetia.android.v1.util.interfaces.PlayerTitleProvider;

public class Player extends FragmentActivity implements PlayerTitleProvider {
    
    private TargetImageSwitcher albumArt;
    private FrameLayout bottomBarFrame;
    private FrameLayout contentFrame;
    private FrameLayout topBarFrame;
    private Fragment content;
    private PlayerTopBarFragment topBar;
    /**
     * Set in onCreate, either to a new fragment or to the one the fragment manager restored in the
     * top-bar container.
     */
    PlayerTopBarFragment topBarFragment;

    private PlayerSongInfoFragment songInfoFragment;
    
    /**
     * Starts empty and is returned by getPlayerTitle until setPlayerTitle stores a new title.
     */
    String playerTitle = "";
    
    /**
     * baseY is the touch y at ACTION_DOWN. isDown is set on each down and cleared when a slide
     * starts, so one gesture triggers at most one slideDown.
     */
    private float baseY;
    private float currentY;
    private float diffY = 0;
    private boolean isDown = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.player_activity);
        
        // set album art
        albumArt = (TargetImageSwitcher) findViewById(R.id.player);
        albumArt.setInAnimation(AnimationUtils.loadAnimation(ApplicationState.getInstance(), android.R.anim.fade_in));
        albumArt.setOutAnimation(AnimationUtils.loadAnimation(ApplicationState.getInstance(), android.R.anim.fade_out));
        albumArt.setPersistentDrawingCache(ViewGroup.PERSISTENT_NO_CACHE);
        // The switcher acts as its own view factory for the two image views it swaps between.
        albumArt.setFactory(albumArt);
        // The initial art comes from CurrentSong and uses FADE_IF_NOT_CACHED; changeSong uses
        // FADE_ON.
        DrawableManager.fetchDrawable(this,
                AlbumImage.LARGE,
                CurrentSong.getSong().getCoverArtFilename(),
                albumArt, 
                FADE.FADE_IF_NOT_CACHED,
                FLAG.NONE);
        
        // when rotating, don't make new views -- reuse existing
        if (savedInstanceState == null) {
            // On first creation the fragments are added to their frames. After recreation the
            // fragment manager has already restored them, so the else branch finds them by
            // container id instead of adding copies.
            topBarFrame = (FrameLayout)findViewById(R.id.player_top_bar);
            if (topBarFrame != null) {
                topBarFragment = new PlayerTopBarFragment();
                // Intent extras become the fragment arguments.
                topBarFragment.setArguments(getIntent().getExtras());
                
                if (topBarFragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.player_top_bar, topBarFragment).commit();
                }
            }
            
            contentFrame = (FrameLayout)findViewById(R.id.player_content);
            
            bottomBarFrame = (FrameLayout)findViewById(R.id.player_bottom_bar);
            if (bottomBarFrame != null) {
                songInfoFragment = new PlayerSongInfoFragment();
                songInfoFragment.setArguments(getIntent().getExtras());
                
                if (songInfoFragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.player_bottom_bar, songInfoFragment).commit();
                }
            }
        } else {
            topBarFragment = (PlayerTopBarFragment) getSupportFragmentManager().findFragmentById(R.id.player_top_bar);
            songInfoFragment = (PlayerSongInfoFragment) getSupportFragmentManager().findFragmentById(R.id.player_bottom_bar);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean eventconsumed = false;
        // The masked action strips the pointer-index bits, so the cases below match in multi-touch
        // events too.
        int action = MotionEventCompat.getActionMasked(event);

        switch (action)
        {
            case (MotionEvent.ACTION_DOWN):
                this.baseY = event.getY();
                this.isDown = true;
                eventconsumed = true;
            break;
            case (MotionEvent.ACTION_MOVE):
                this.currentY = event.getY();
                // There is no threshold: a down at y=200 followed by a move to y=201 gives diffY=1
                // and closes the player. Upward moves leave isDown set, so a later move below
                // baseY in the same gesture still triggers.
                diffY = currentY - baseY;
                if (this.isDown && diffY > 0)
                {
                    // Scroll down event detected
                    this.isDown = false;
                    this.slideDown();
                }
                eventconsumed = true;
                break;
            case (MotionEvent.ACTION_UP):
                // isDown is not cleared here; the next ACTION_DOWN sets it again along with a new
                // baseY.
                currentY = 0;
                baseY = 0;
                eventconsumed = true;
                break;
            // Cancel and outside events, and any action not listed, return false.
            case (MotionEvent.ACTION_CANCEL):
                break;
            case (MotionEvent.ACTION_OUTSIDE):
                break;
        }

        return eventconsumed;
    }
    
    public void slideDown( )
    {
        finish();
        // Called after finish to set the enter and exit animations for this close.
        this.overridePendingTransition(R.anim.fadein, android.support.v7.appcompat.R.anim.abc_slide_out_bottom);
    }
    
    
    //------------ Player Title Connection ------------//
    
    @Override
    public String getPlayerTitle() {
        return playerTitle;
    }
    
    @Override
    public void setPlayerTitle(String title) {
        playerTitle = title;
        // topBarFragment is only assigned when the layout has the top bar frame.
        topBarFragment.setPlayerTitle();
    }
    
    // --------- Song Change ---------- //
    public void changeSong(Song song)
    {
        // songInfoFragment is only assigned when the layout has the bottom bar
        // frame.
        songInfoFragment.setSong(song);
        // Uses FADE_ON, whereas the initial load uses FADE_IF_NOT_CACHED.
        DrawableManager.fetchDrawable(this,
                AlbumImage.LARGE,
                song.getCoverArtFilename(),
                albumArt, 
                FADE.FADE_ON,
                FLAG.NONE);
    }

}

/*
 * The player screen for QueueService. onCreate wires each control to the bound service, with every
 * handler guarded against a service that is not yet connected. It then shows a songExtra's names,
 * checks the account extras and binds with BIND_AUTO_CREATE. onServiceConnected stores the service
 * and refreshes the views. Between onResume and onPause, a receiver for the player broadcasts
 * calls updateViews, and a Handler loop calls updateProgress every 500 ms. updateViews reads the
 * song, play state, shuffle and queue from the service and ends in updateProgress. The binding
 * lasts until onDestroy.
 */
package com.quadetia.android.v1.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.util.StringUtil;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.queue.QueueSong;
import com.quadetia.android.v1.radio.RadioVote;
import com.quadetia.android.v1.service.SyncService;

/**
 * The player screen. It binds QueueService and shows the current song, its progress and the
 * queue, and its buttons drive the service. A songExtra is shown until the service reports its
 * current song; trialExpired, subExpired and queueEnd, sent by the account and end-of-queue
 * notifications, open the matching dialog.
 */
public class NowPlaying extends TrackedActivity implements ServiceConnection {
    /**
     * These dialog ids are shared by showAccountDialogs and onCreateDialog.
     */
    private static final int TRIAL_EXPIRED_DIALOG = 1;
    private static final int SUBSCRIPTION_EXPIRED_DIALOG = 2;
    private static final int QUEUE_END_DIALOG = 3;
    /**
     * MENU_REPEAT has the same value as TRIAL_EXPIRED_DIALOG, which is harmless because menu ids
     * and dialog ids are looked up separately.
     */
    private static final int MENU_REPEAT = 1;
    /**
     * Milliseconds between progress refreshes.
     */
    private static final int PROGRESS_INTERVAL = 500;

    private QueueService queueService;
    private TextView songName;
    private TextView artistName;
    private TextView trackTime;
    private TextView durationTime;
    private Button playButton;
    private Button pauseButton;
    private Button shuffleButton;
    private SeekBar seekBar;
    /**
     * The adapter reads the queue straight from queueService on every call, so
     * notifyDataSetChanged in updateViews is all it needs to show changes.
     */
    private final QueueAdapter queueAdapter = new QueueAdapter();
    private final Handler handler = new Handler();

    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            updateProgress();
            // The runnable reposts itself, so it keeps running until onPause removes it. Its first
            // run comes from the post in onResume.
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    /**
     * NOW_PLAYING, PLAYER_STATE_CHANGED and QUEUE_UPDATE from QueueService.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the three actions refreshes the whole screen; the intent's contents are not
            // read.
            updateViews();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.now_playing);

        songName = (TextView) findViewById(R.id.now_playing_song_name);
        artistName = (TextView) findViewById(R.id.now_playing_artist_name);
        trackTime = (TextView) findViewById(R.id.player_track_time);
        durationTime = (TextView) findViewById(R.id.player_duration_time);
        playButton = (Button) findViewById(R.id.queue_play_button);
        pauseButton = (Button) findViewById(R.id.queue_pause_button);
        shuffleButton = (Button) findViewById(R.id.shuffle_button);
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        final ListView queueList = (ListView) findViewById(R.id.queue_list);
        queueList.setAdapter(queueAdapter);
        queueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (queueService != null) {
                    // The position is used as the queue index, which works because QueueAdapter
                    // lists the queue in its own order.
                    queueService.playIndex(position);
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no song loaded, as after a restore, the play command starts the current
                // queue entry.
                if (queueService != null && !queueService.resume()) {
                    Intent i = new Intent(NowPlaying.this, QueueService.class);
                    i.setAction(QueueService.SERVICECMD);
                    i.putExtra(QueueService.CMDNAME, QueueService.CMDPLAY);
                    startService(i);
                }
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (queueService != null) {
                    queueService.pause();
                }
            }
        });
        findViewById(R.id.queue_next_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (queueService != null) {
                    queueService.skipNext();
                }
            }
        });
        findViewById(R.id.queue_prev_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (queueService != null) {
                    queueService.skipPrev();
                }
            }
        });
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (queueService != null) {
                    // updateViews runs right after the toggle, so the shuffle button's label
                    // follows the new state without waiting for a broadcast.
                    if (queueService.isShuffleOn()) {
                        queueService.turnOffShuffle();
                        Toast.makeText(NowPlaying.this, R.string.toast_shuffle_disabled, Toast.LENGTH_SHORT).show();
                    } else {
                        queueService.turnOnShuffle();
                        Toast.makeText(NowPlaying.this, R.string.toast_shuffle_enabled, Toast.LENGTH_SHORT).show();
                    }
                    updateViews();
                }
            }
        });
        findViewById(R.id.radio_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (queueService != null) {
                    // No view shows the radio state, so the toast is the only feedback.
                    if (queueService.isRadioOn()) {
                        queueService.turnOffRadio();
                        Toast.makeText(NowPlaying.this, R.string.toast_radio_disabled, Toast.LENGTH_SHORT).show();
                    } else {
                        queueService.turnOnRadio();
                        Toast.makeText(NowPlaying.this, R.string.toast_radio_enabled, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        findViewById(R.id.like_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (queueService != null) {
                    queueService.voteSong(RadioVote.SMILE);
                }
            }
        });
        findViewById(R.id.dislike_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (queueService != null) {
                    queueService.voteSong(RadioVote.FROWN);
                }
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(NowPlaying.this, QueueToPlaylistActivity.class));
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar bar) {
                if (queueService != null) {
                    // startSeeking and stopSeeking bracket the drag, and seekTo in between sends
                    // only the position where the thumb was released.
                    queueService.startSeeking();
                }
            }

            // Intermediate positions are ignored; only onStopTrackingTouch seeks.
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            // The player seeks only within the buffered part.
            public void onStopTrackingTouch(SeekBar bar) {
                if (queueService != null) {
                    // The bar's progress is sent on the same scale that updateProgress fills from
                    // getCurrentProgress.
                    queueService.seekTo(bar.getProgress());
                    queueService.stopSeeking();
                }
            }
        });

        // The extra only fills the labels; updateViews overwrites them once the service reports a
        // current song.
        final Song song = getIntent().getParcelableExtra("songExtra");
        if (song != null) {
            songName.setText(song.getSongName());
            artistName.setText(song.getArtistName());
        }
        // This check comes before binding because the dialogs need no service.
        showAccountDialogs(getIntent());
        // BIND_AUTO_CREATE creates the service if it is not running. The binding is released in
        // onDestroy rather than onPause, so the service stays bound while the screen is hidden.
        bindService(new Intent(this, QueueService.class), this, BIND_AUTO_CREATE);
    }

    /**
     * The notifications reopen this screen with CLEAR_TOP, which delivers their extras here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which the queue end dialog reads for
        // hasOfflineSongs.
        setIntent(intent);
        showAccountDialogs(intent);
    }

    private void showAccountDialogs(Intent intent) {
        // The flags are checked in this order, and only the first one that is true opens a dialog.
        if (intent.getBooleanExtra("trialExpired", false)) {
            showDialog(TRIAL_EXPIRED_DIALOG);
        } else if (intent.getBooleanExtra("subExpired", false)) {
            showDialog(SUBSCRIPTION_EXPIRED_DIALOG);
        } else if (intent.getBooleanExtra("queueEnd", false)) {
            showDialog(QUEUE_END_DIALOG);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter filter = new IntentFilter("com.quadetia.action.NOW_PLAYING");
        filter.addAction("com.quadetia.action.PLAYER_STATE_CHANGED");
        filter.addAction(QueueService.QUEUE_UPDATE);
        registerReceiver(playerReceiver, filter);
        // Runs progressUpdater once right away, and after that every PROGRESS_INTERVAL.
        handler.post(progressUpdater);
        // Catches up on broadcasts that were missed while the screen was paused.
        updateViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both the receiver and the progress loop, so nothing updates the screen while it is
        // hidden.
        unregisterReceiver(playerReceiver);
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(this);
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        queueService = ((QueueService.LocalBinder) service).getService();
        updateViews();
    }

    public void onServiceDisconnected(ComponentName name) {
        queueService = null;
    }

    private void updateViews() {
        // Before the service connects, the labels keep the songExtra names and the buttons keep
        // their layout state.
        if (queueService == null) {
            return;
        }
        final QueueSong current = queueService.getCurrentQueueSong();
        // With no current song, the labels keep their last text.
        if (current != null) {
            songName.setText(current.getSong().songName);
            artistName.setText(current.getSong().artistName);
        }
        final boolean isPlaying = queueService.isPlaying();
        // Exactly one of the play and pause buttons is visible at a time.
        playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        shuffleButton.setText(queueService.isShuffleOn() ? R.string.queue_button_disable_shuffle : R.string.queue_button_shuffle);
        queueAdapter.notifyDataSetChanged();
        updateProgress();
    }

    private void updateProgress() {
        // Without a service or a duration, the bar and both time labels are reset to zero.
        if (queueService == null || !queueService.hasDuration()) {
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
            trackTime.setText(StringUtil.formatTimecode(0));
            durationTime.setText(StringUtil.formatTimecode(0));
        } else {
            seekBar.setProgress(queueService.getCurrentProgress());
            // The secondary progress shows how much of the track has been buffered.
            seekBar.setSecondaryProgress(queueService.getBufferPercent());
            trackTime.setText(StringUtil.formatTimecode(queueService.getCurrentPosition()));
            durationTime.setText(StringUtil.formatTimecode(queueService.getDuration()));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens, so the label follows the current mode; before
        // the service connects, the menu is empty.
        menu.clear();
        if (queueService != null) {
            // The item names the mode a press switches to.
            final QueueService.RepeatMode mode = queueService.getRepeatMode();
            // For example, OFF shows "repeat all", ALL shows "repeat one", and any other mode
            // shows "repeat off".
            menu.add(Menu.NONE, MENU_REPEAT, 0, mode == QueueService.RepeatMode.OFF ? R.string.menu_repeat_all
                    : mode == QueueService.RepeatMode.ALL ? R.string.menu_repeat_one : R.string.menu_repeat_off);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REPEAT && queueService != null) {
            final QueueService.RepeatMode[] modes = QueueService.RepeatMode.values();
            // Steps to the next enum constant and wraps around: with three modes, ordinal 2 gives
            // (2 + 1) % 3 = 0.
            final QueueService.RepeatMode mode = modes[(queueService.getRepeatMode().ordinal() + 1) % modes.length];
            queueService.setRepeatMode(mode);
            // The toast names the mode that was just set.
            Toast.makeText(this, mode == QueueService.RepeatMode.ALL ? R.string.toast_repeat_all
                    : mode == QueueService.RepeatMode.ONE ? R.string.toast_repeat_one : R.string.toast_repeat_disabled,
                    Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The account dialogs lead to payment or to radio, which free users get; nothing here passes
     * the account check.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final DialogInterface.OnClickListener upgrade = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(NowPlaying.this, PaymentSelectActivity.class));
            }
        };
        // As on the sign-in screen, radio only checks the account, empties the queue and opens Home.
        // The trial is read again from the server, as at the app's start, so that one the server
        // has ended counts as ended here too.
        final DialogInterface.OnClickListener radioOnly = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LoginActivity.startRadioOnly(NowPlaying.this);
                startService(new Intent(NowPlaying.this, SyncService.class).putExtra(SyncService.CMDNAME, SyncService.CMDMOBILE_STATUS_SYNC));
                startActivity(new Intent(NowPlaying.this, Home.class));
                finish();
            }
        };
        if (id == TRIAL_EXPIRED_DIALOG) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_trial_expired_title)
                    .setMessage(R.string.alert_trial_expired_message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.button_upgrade_vip, upgrade)
                    .setNeutralButton(R.string.button_radio_only, radioOnly)
                    .setNegativeButton(R.string.button_ill_pass, null)
                    .create();
        } else if (id == SUBSCRIPTION_EXPIRED_DIALOG) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_subscription_expired_title)
                    .setMessage(R.string.alert_subscription_expired_message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.alert_subscription_expired_positive, upgrade)
                    .setNegativeButton(R.string.button_radio_only, radioOnly)
                    .create();
        } else if (id == QUEUE_END_DIALOG) {
            // onCreateDialog builds each id only once, so the message reflects the connectivity
            // and the intent at the first showing; later showings reuse that dialog.
            final boolean hasOfflineSongs = getIntent().getBooleanExtra("hasOfflineSongs", false);
            final int message;
            // Picks one of four messages from two things: whether the app is offline or
            // disconnected, and whether offline songs exist.
            if (ApplicationState.getInstance().isOfflineOrDisconnected()) {
                message = hasOfflineSongs ? R.string.queue_end_disconnected_with_cached_message
                        : R.string.queue_end_disconnected_without_cached_message;
            } else {
                message = hasOfflineSongs ? R.string.queue_end_connected_with_cached_message
                        : R.string.queue_end_connected_without_cached_message;
            }
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.end_of_queue_dialog_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Any other id goes to the base class.
        return super.onCreateDialog(id);
    }

    /**
     * The queue in its own order; a row shows the song and its album.
     */
    private class QueueAdapter extends BaseAdapter {
        public int getCount() {
            // Before the service connects there are zero rows, so the other methods, which call
            // queueService without a null check, are not reached.
            return queueService == null ? 0 : queueService.getQueue().size();
        }

        public Object getItem(int position) {
            return queueService.getQueue().getItemAtIndex(position);
        }

        public long getItemId(int position) {
            // The row id is the queue item's own id rather than its position.
            return queueService.getQueue().getItemAtIndex(position).id;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is refilled instead of inflating a new one.
            final View view = convertView != null ? convertView
                    : LayoutInflater.from(NowPlaying.this).inflate(R.layout.queue_song_view, parent, false);
            final Song song = queueService.getQueue().getItemAtIndex(position).getSong();
            ((TextView) view.findViewById(R.id.queue_song_name_label)).setText(song.songName);
            ((TextView) view.findViewById(R.id.queue_song_album_label)).setText(song.albumName);
            return view;
        }
    }
}

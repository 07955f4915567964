/*
 * Serves a song's audio from a local file through a ranged channel, but only after checking that
 * the logged-in user may play it. The constructor runs the account check before opening anything,
 * so a user who is neither premium nor in an active trial gets a FaultCode and no data source.
 * Once built, open, range reads, close, release and completion all go to the one
 * RangedFileChannel, and getReporter hands play reporting to a FileReporter for the same song id.
 */
package com.quadetia.android.v1.player.datasource;

import android.content.Context;

import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.LoggedInUser;
import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.player.callbacks.OnBufferUpdateCallback;
import com.quadetia.android.lib.player.datasource.ChannelDataSource;
import com.quadetia.android.lib.player.datasource.RangeNotSatisfiableException;
import com.quadetia.android.lib.player.datasource.RangedFileChannel;
import com.quadetia.android.lib.player.reporter.Reporter;
import com.quadetia.android.v1.player.reporter.FileReporter;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.Logger;

public class FileDataSource extends ChannelDataSource {
  private static final Logger logger = Logger.getLogger(FileDataSource.class.getName());
  private final long songId;
  private final RangedFileChannel rangedChannel;
  
  /**
   * The account check runs before the fields are set, so when it throws, no RangedFileChannel is
   * made for the file.
   */
  FileDataSource(Context c, long songId, File f, OnBufferUpdateCallback bufferCallback) throws FaultCode {
    super(bufferCallback);
    checkAccount(c);
    this.songId = songId;
    rangedChannel = new RangedFileChannel(f);
  }
  
  private void checkAccount(Context c) throws FaultCode {
    final LoggedInUser loggedInUser = UserManager.getInstance().getLoggedInUser(c.getApplicationContext());
    
    // Premium users pass with no further checks; for everyone else an expired subscription fails
    // first, before any trial state is read.
    if(!loggedInUser.isPremium()) {
      if(loggedInUser.hasSubscriptionExpired()) {
        logger.warning("subscription has expired!");
        throw new FaultCode(34);
      } else {
        final TrialModel trialModel = TrialModel.getInstance(c);
        // The trial state is recalculated before it is read, so the decision below uses the
        // current state rather than a stored one.
        trialModel.recalcTrialState(c);
        
        final TrialModel.TrialState trialState = trialModel.getTrialState();
        
        if(TrialModel.TrialState.NOT_STARTED.equals(trialState)) {
          throw new FaultCode(131071);
        } else if(!TrialModel.TrialState.IN_TRIAL.equals(trialState)) {
          logger.warning("trial has expired!");
          throw new FaultCode(131073);
        }
      }
    }
  }
  
  @Override
  public Reporter getReporter() {
    return new FileReporter(this.songId);
  }
  
  @Override
  public boolean open() throws IOException {
    final boolean didOpen = this.rangedChannel.open();
    // The whole file is already on the device, so a successful open reports 100 to the buffer
    // callback at once; a failed open reports nothing.
    if(didOpen) {
      this.bufferCallback.onBufferUpdate(100);
    }
    return didOpen;
  }

  @Override
  public long getContentLength() {
    return this.rangedChannel.getContentLength();
  }

  @Override
  public FileChannel getChannel(int firstBytePos, int lastBytePos) throws RangeNotSatisfiableException, IOException {
    return this.rangedChannel.getChannel(firstBytePos, lastBytePos);
  }

  @Override
  public void close() {
    this.rangedChannel.close();
  }

  @Override
  public void release() {
    this.rangedChannel.release();
  }

  @Override
  public void setComplete(boolean isComplete) {
    this.rangedChannel.setComplete(isComplete);
  }
}

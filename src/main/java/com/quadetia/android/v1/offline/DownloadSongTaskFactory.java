/*
 * Keeps a non-null context and song, checked when the factory is constructed, and turns them into
 * a new DownloadSongTask each time build is called.
 */
package com.quadetia.android.v1.offline;

import android.content.Context;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.util.scheduler.TaskFactory;

/**
 * Factory class for building a {@link DownloadSongTask}
 */
public class DownloadSongTaskFactory implements TaskFactory {
  
  private final Context context;
  private final Song song;
  
  public DownloadSongTaskFactory(final Context context, final Song song) {
    if(context == null) {
      throw new NullPointerException(
          "DownloadSongTaskFactory cannot construct a Task with a null context.");
    }
    
    this.context = context;
    
    if(song == null) {
      throw new NullPointerException(
          "DownloadSongTaskFactory cannot construct a Task with a null song.");
    }
    
    this.song = song;
  }
  
  @Override
  public DownloadSongTask build() {
    // Each call creates a new task, but every task built by this factory gets the same Song
    // instance and context.
    return new DownloadSongTask(context, song);
  }
  
}

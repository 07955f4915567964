/*
 * Saves the play queue as gzip-compressed JSON in the app's private storage and restores it, with
 * the radio state kept in a second gzip file as JSON text. save writes the songs in full but the
 * shuffled order and shuffle history only as song ids. restore parses the queue file as a token
 * stream, rebuilds the songs, maps those ids back to the parsed songs, then reads the radio file
 * and passes it with the songs to RadioManager. restore fills the instance fields, and every
 * getter throws IllegalStateException until a restore has finished.
 */
package com.quadetia.android.v1.queue;

import android.content.Context;

import com.quadetia.android.v1.radio.RadioManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONSerializer is the first implementation of the Saver interface. The layout of the data is
 * as follows:
 * ---Top Level object---
 * |   [Number] Current Index
 * |   [Array] Queue
 * |   [Boolean] IsShuffled
 * |   [Array] ShuffledQueue
 * |   [Array] ShuffledHistory
 * 
 */
class JSONSerializer implements QueueSaver, QueueRestorer {

  private static final Logger logger = Logger.getLogger(JSONSerializer.class.getName());
  
  private static final String QUEUE_FILENAME = "queue.jgz";
  private static final String RADIO_FILENAME = "radio.jgz";

  private static final String KEY_CURRENT_INDEX = "currentIndex";
  private static final String KEY_IS_SHUFFLE_ON = "isShuffleOn";
  private static final String KEY_SHUFFLED_SONGS = "shuffled";
  private static final String KEY_SHUFFLE_HISTORY = "shuffleHistory";
  private static final String KEY_SONGS = "queue";

  /**
   * These fields hold the last restored state and are reset to defaults at the start of each
   * restore.
   */
  private int currentIndex;
  private boolean isShuffleOn;
  private List<QueueSong> queueSongs;
  private List<QueueSong> shuffledSongs;
  private Set<QueueSong> shuffleHistory;
  /**
   * Becomes true only after both files were read and the radio state restored, so any earlier
   * exception or a bad first token leaves the getters throwing.
   */
  private boolean didRestore;

  @Override
  public void save(final Context context, final List<QueueSong> queueSongs, final int currentIndex, final boolean isShuffleOn,
      final List<QueueSong> shuffledSongs, final Set<QueueSong> shuffleHistory, final RadioManager radioManager)
      throws Exception {
    // MODE_PRIVATE replaces any earlier queue file; 4096 is the gzip stream's buffer size.
    GZIPOutputStream fos = new GZIPOutputStream(context.openFileOutput(QUEUE_FILENAME, Context.MODE_PRIVATE),
        4096);
    JsonFactory jfactory = new JsonFactory();
    JsonGenerator jGenerator = jfactory.createJsonGenerator(fos, JsonEncoding.UTF8);
    jGenerator.writeStartObject();
    jGenerator.writeNumberField(KEY_CURRENT_INDEX, currentIndex);
    jGenerator.writeFieldName(KEY_SONGS);
    jGenerator.writeStartArray();
    for (QueueSong song : queueSongs) {
      song.writeJSONStream(jGenerator);
    }
    jGenerator.writeEndArray();
    jGenerator.writeBooleanField(KEY_IS_SHUFFLE_ON, isShuffleOn);
    jGenerator.writeFieldName(KEY_SHUFFLED_SONGS);
    jGenerator.writeStartArray();
    // Shuffle order and history are written as ids only; restore resolves them against the songs
    // in the queue array.
    for (QueueSong song : shuffledSongs) {
      jGenerator.writeNumber(song.id);
    }
    jGenerator.writeEndArray();
    jGenerator.writeFieldName(KEY_SHUFFLE_HISTORY);
    jGenerator.writeStartArray();
    // History is a Set, so its ids come out in the set's own iteration order; restore collects
    // them into a HashSet, where order plays no part.
    for (QueueSong song : shuffleHistory) {
      jGenerator.writeNumber(song.id);
    }
    jGenerator.writeEndArray();
    jGenerator.writeEndObject();
    jGenerator.close();
    fos.close();
    
    // The radio state goes to its own file as the plain text of RadioManager's JSON, and restore
    // reads it back as one string.
    GZIPOutputStream radioFos = new GZIPOutputStream(context.openFileOutput(RADIO_FILENAME, Context.MODE_PRIVATE),
      4096);
    OutputStreamWriter radioWriter = new OutputStreamWriter(radioFos, "UTF-8");
    radioWriter = new OutputStreamWriter(radioFos, "UTF-8");
    radioWriter.write(new String(radioManager.toJSON().toString()));
    radioWriter.close();
  }

  /**
   * A missing queue or radio file surfaces as FileNotFoundException from openFileInput, with
   * didRestore still false.
   */
  @Override
  public void restore(final Context context, final RadioManager radioManager) throws JSONException, FileNotFoundException, IOException {
    // assume it is not possible to restore
    didRestore = false;

    // default values
    currentIndex = -1;
    // Defaults survive when a key is absent, so a file without currentIndex restores with -1 and
    // shuffle off.
    isShuffleOn = false;
    queueSongs = new ArrayList<QueueSong>();
    shuffledSongs = new ArrayList<QueueSong>();
    shuffleHistory = new HashSet<QueueSong>();

    // Songs by id, used to turn the stored shuffle ids back into song objects; when songs share an
    // id, only the last one read is kept here.
    HashMap<Integer, QueueSong> itemMap = new HashMap<Integer, QueueSong>();

    ArrayList<Integer> shuffledSongIds = new ArrayList<Integer>();
    ArrayList<Integer> shuffledSongsHistoryIds = new ArrayList<Integer>();

    // initialize parser
    JsonFactory jfactory = new JsonFactory();
    GZIPInputStream gzipped = new GZIPInputStream(context.openFileInput(QUEUE_FILENAME));
    try {

    // iterate over the json
    JsonParser jParser = jfactory.createJsonParser(gzipped);
    String fieldName;
    // Anything other than an object at the top level goes to the else branch, which only logs,
    // leaving didRestore false.
    JsonToken current = jParser.nextToken();
    if (current == JsonToken.START_OBJECT) {
      while (jParser.nextToken() != JsonToken.END_OBJECT) {
        fieldName = jParser.getCurrentName();
        // Moves from the field name to its value, so each branch below sees the value's first
        // token in current.
        current = jParser.nextToken();
        if (KEY_CURRENT_INDEX.equals(fieldName)) {
          currentIndex = jParser.getIntValue();
        }

        if (KEY_IS_SHUFFLE_ON.equals(fieldName)) {
          isShuffleOn = jParser.getBooleanValue();
        } else if (KEY_SHUFFLED_SONGS.equals(fieldName)) {
          if (current == JsonToken.START_ARRAY) {
            while (jParser.nextToken() != JsonToken.END_ARRAY) {
              shuffledSongIds.add(jParser.getIntValue());
            }
          } else {
            logger.severe("Shuffled Songs should be an array: skipping.");
            jParser.skipChildren();
          }
        } else if (KEY_SHUFFLE_HISTORY.equals(fieldName)) {
          if (current == JsonToken.START_ARRAY) {
            while (jParser.nextToken() != JsonToken.END_ARRAY) {
              shuffledSongsHistoryIds.add(jParser.getIntValue());
            }
          } else {
            logger.severe("Shuffle History Songs should be an array: skipping.");
            jParser.skipChildren();
          }
        } else if (KEY_SONGS.equals(fieldName)) {
          if (current == JsonToken.START_ARRAY) {
            while (jParser.nextToken() != JsonToken.END_ARRAY) {
              // A song that fails to parse is logged and left out, and the loop goes on to the
              // next token.
              try {
                QueueSong song = QueueSong.readJSONStream(jParser, radioManager);
                queueSongs.add(song);
                itemMap.put(song.id, song);
              } catch (Exception e) {
                logger.severe("Failed to read song from json.");
              }
            }
          } else {
            logger.severe("QueueSongs should be an array: skipping.");
            jParser.skipChildren();
          }
        }
      }
      jParser.close();

      // Shuffle is kept only when the shuffled ids cover every distinct parsed song id; history
      // ids not found in the queue are dropped.
      if (isShuffleOn) {
        // Map the ids based on what was parsed from queueSongs.
        int numSongs;
        int i;
        for (Integer id : shuffledSongIds) {
          if (itemMap.containsKey(id)) {
            shuffledSongs.add(itemMap.get(id));
          }
        }
        // For queue ids 1, 2 and 3 with stored shuffle ids 3 and 1, the sizes are 2 and 3, so the
        // shuffled list is cleared and shuffle turned off; ids 3, 1 and 2 would keep it.
        if (shuffledSongs.size() == itemMap.size()) {
          numSongs = shuffledSongsHistoryIds.size();
          for (i = 0; i < numSongs; i++) {
            Integer id = shuffledSongsHistoryIds.get(i);
            if (itemMap.containsKey(id)) {
              shuffleHistory.add(itemMap.get(id));
            }
          }
        } else {
          shuffledSongs.clear();
          isShuffleOn = false;
        }
      }
      
      // The radio file is read only after the queue file parsed as an object; its lines are joined
      // without separators before the JSON parse.
      GZIPInputStream fis = new GZIPInputStream(context.openFileInput(RADIO_FILENAME));
      BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
      StringBuilder sb = new StringBuilder();
      String line = null;
      try {
        while ((line = reader.readLine()) != null) {
          sb.append(line);
        }
      } finally {
        reader.close();
      }
      // RadioManager receives the parsed JSON together with the restored songs; a JSONException
      // here also leaves didRestore false.
      radioManager.restoreFromJSON(new JSONObject(sb.toString()), queueSongs);
      // remember that we restored
      didRestore = true;
    } else {
      logger.severe("JSON doesn't start with '{' : quiting.");
    }
    } finally {
      // Closes the queue file even when parsing or the radio restore throws.
      gzipped.close();
    }

  }

  /**
   * Each getter returns the restored collection itself, not a copy, and only after a successful
   * restore.
   */
  @Override
  public List<QueueSong> getSongs() {
    if (!didRestore) {
      throw new IllegalStateException("queue was not restored");
    }
    return queueSongs;
  }

  @Override
  public int getCurrentIndex() {
    if (!didRestore) {
      throw new IllegalStateException("queue was not restored");
    }
    return currentIndex;
  }

  @Override
  public boolean isShuffleOn() {
    if (!didRestore) {
      throw new IllegalStateException("queue was not restored");
    }
    return isShuffleOn;
  }

  @Override
  public List<QueueSong> getShuffledSongs() {
    if (!didRestore) {
      throw new IllegalStateException("queue was not restored");
    }
    return shuffledSongs;
  }

  @Override
  public Set<QueueSong> getShuffleHistory() {
    if (!didRestore) {
      throw new IllegalStateException("queue was not restored");
    }
    return shuffleHistory;
  }
}

/*
 * Wraps a Song, with an optional StreamKey, as a PlayableSong. It can write and read itself as
 * JSON through both org.json objects and a Jackson streaming generator or parser. One static
 * reference marks which instance is current across the whole process. Only the song is serialized,
 * so a QueueSong rebuilt from JSON never has a stream key.
 */
package com.quadetia.android.lib.queue;

import com.quadetia.android.lib.api.StreamKey;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.player.PlayableSong;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry in the queue can be in a few states:
 *
 * [Waiting for download, Finished with download ,Currently Playing
 *
 */
public class QueueSong implements PlayableSong {

    private static final Logger logger = Logger.getLogger(QueueSong.class.getName());
    /**
     * This reference is shared by all instances. setCurrentSong replaces it, and isCurrentSong
     * compares by reference, so an equal copy such as one read back from JSON is not considered
     * current.
     */
    private static QueueSong currentSong;

    private final Song song;
    private StreamKey streamKey;

    /**
     * Constructor that creates a QueueSong without a stream key.
     *
     * @param song
     */
    public QueueSong(Song song) {
        this.song = song;
    }

    /**
     * Constructor that creates a QueueSong with a stream key.
     *
     * @param song
     * @param streamKey
     */
    public QueueSong(Song song, StreamKey streamKey) {
        this(song);
        this.streamKey = streamKey;
    }

    @Override
    public void setCurrentSong() {
        QueueSong.currentSong = this;
    }

    @Override
    public boolean isCurrentSong() {
        return this == QueueSong.currentSong;
    }

    @Override
    public Song getSong() {
        return this.song;
    }

    public StreamKey getStreamKey() {
        return streamKey;
    }

    @Override
    public String toString() {
        // This reads fields of song directly, so an instance built with a null song, for example
        // by readJSONStream without a "song" field, throws NullPointerException here.
        return "songId " + song.songId + ", \"" + this.song.songName + " - " + this.song.artistName + "\"";
    }

    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        // Only the song goes into the JSON; streamKey is not written.
        json.put("song", this.song.toJSON());

        return json;
    }

    public void writeJSONStream(final JsonGenerator jGenerator) throws IOException,
            JSONException {
        jGenerator.writeStartObject();
        jGenerator.writeFieldName("song");
        this.song.writeJSONStream(jGenerator);
        jGenerator.writeEndObject();
    }

    public static QueueSong fromJSON(final JSONObject json) throws JSONException {
        Song song = Song.fromJSON(json.getJSONObject("song"));
        return new QueueSong(song);
    }

    public static QueueSong readJSONStream(final JsonParser jParser) throws IOException {

        JsonToken current = jParser.getCurrentToken();

        // The caller must have the parser positioned on the object's opening brace before calling;
        // otherwise this throws JsonParseException.
        if (current != JsonToken.START_OBJECT) {
            logger.log(Level.SEVERE, "QueueSong root should be object: quiting.", current);
            throw new JsonParseException("Expected '{'", jParser.getCurrentLocation());
        }

        String fieldName;
        Song song = null;

        // Each pass moves to a field name, then to that field's value. Only a "song" field is
        // parsed, by Song.readJSONStream.
        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jParser.getCurrentName();
            current = jParser.nextToken();
            if ("song".equals(fieldName)) {
                song = Song.readJSONStream(jParser);
            }
        }

        // If no "song" field was present, the result wraps a null song.
        return new QueueSong(song);
    }
}

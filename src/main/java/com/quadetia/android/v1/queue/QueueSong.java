/*
 * Wraps a Song as a playable queue entry, tagged as added by the user or by radio, with an integer
 * id that is kept across save and restore. One static field marks which instance is playing, and
 * it is compared by reference. Two serialization paths write the same three fields: id, source
 * name and the nested song. toJSON/fromJSON use org.json objects, and
 * writeJSONStream/readJSONStream use a Jackson streaming generator and parser. The readers take
 * the RadioManager as an argument because it is not written, and neither path stores the stream
 * key.
 */
package com.quadetia.android.v1.queue;

import com.quadetia.android.lib.api.StreamKey;
import com.quadetia.android.lib.player.PlayableSong;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.radio.RadioManager;
import com.quadetia.android.v1.radio.RadioVote;

import java.io.IOException;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class QueueSong implements PlayableSong {

    public enum Source {
        USER, RADIO
    }

    public final Song song;
    public final int id;
    /**
     * Set only by the radio constructor; user-added and deserialized entries return null from
     * getStreamKey.
     */
    private StreamKey streamKey;
    private final RadioManager radioManager;
    public final Source source;

    /*
     * PlayableSong maintenance
     */
    private static QueueSong currentSong;

    QueueSong(Song song, RadioManager radioManager, Source source) {
        this.song = song;
        this.radioManager = radioManager;
        // QueueSong does not override hashCode, so this is Object's identity hash: two entries for
        // the same song normally get different ids, but uniqueness is not guaranteed.
        this.id = hashCode();
        this.source = source;
    }

    QueueSong(Song song, RadioManager radioManager) {
        this(song, radioManager, Source.USER);
    }

    QueueSong(Song song, RadioManager radioManager, StreamKey streamKey) {
        this(song, radioManager, Source.RADIO);
        this.streamKey = streamKey;
    }

    /**
     * Used only by the two deserializers, so a restored entry keeps its saved id instead of taking
     * a new identity hash.
     */
    private QueueSong(int id, Song song, RadioManager radioManager, Source source) {
        this.song = song;
        this.id = id;
        this.radioManager = radioManager;
        this.source = source;
    }

    @Override
    public void setCurrentSong() {
        // The field is static, so marking this entry unmarks whichever instance was current
        // before; a deserialized copy is not current until this is called on it.
        currentSong = this;
    }

    @Override
    public boolean isCurrentSong() {
        return this == currentSong;
    }

    @Override
    public Song getSong() {
        return song;
    }

    @Override
    public StreamKey getStreamKey() {
        return streamKey;
    }

    @Override
    public String toString() {
        return "songId " + song.songId + ", \"" + song.songName + " - "
                + song.artistName + "\"";
    }

    public RadioVote getRadioVote() {
        // The vote is looked up by song through the RadioManager each time rather than stored on
        // the entry.
        return radioManager.getRadioVote(song);
    }

    /*
     * Serialization
     */
    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("source", source);
        json.put("song", song.toJSON());
        return json;
    }

    public void writeJSONStream(JsonGenerator jGenerator) throws JsonGenerationException,
            IOException, JSONException {
        jGenerator.writeStartObject();

        jGenerator.writeNumberField("id", id);
        // Writes the enum name, which both readers turn back into a Source with valueOf.
        jGenerator.writeStringField("source", source.name());
        jGenerator.writeFieldName("song");
        song.writeJSONStream(jGenerator);

        jGenerator.writeEndObject();
    }

    /*
     * Deserialization
     */
    public static QueueSong fromJSON(JSONObject json, RadioManager radioManager)
            throws JSONException {
        final int id = json.getInt("id");
        // A JSON object without "source" reads as USER; an unrecognised name makes valueOf throw
        // IllegalArgumentException.
        final Source source = Source.valueOf(json.optString("source", Source.USER.name()));
        final Song song = Song.fromJSON(json.getJSONObject("song"));
        return new QueueSong(id, song, radioManager, source);
    }

    public static QueueSong readJSONStream(JsonParser jParser, RadioManager radioManager)
            throws JsonParseException, IOException {
        // The caller must leave the parser on this object's opening brace before calling.
        JsonToken current = jParser.getCurrentToken();

        // First root object
        if (current != JsonToken.START_OBJECT) {
            Logger.getLogger(QueueSong.class.getName())
                    .severe("QueueSong root should be object: quiting.");
            throw new JsonParseException("Expected '{'", jParser.getCurrentLocation());
        }

        // Defaults kept when a field is absent: id 0, source USER, song null.
        int id = 0;
        Source source = Source.valueOf(Source.USER.name());
        Song song = null;

        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jParser.getCurrentName();
            // Steps from the field name to its value; for "song" this leaves the parser on the
            // nested object's start token, which Song.readJSONStream then reads.
            jParser.nextToken();
            if ("id".equals(fieldName)) {
                id = jParser.getIntValue();
            } else if ("source".equals(fieldName)) {
                // An unrecognised source name throws IllegalArgumentException here, the same as in
                // fromJSON.
                source = Source.valueOf(jParser.getText());
            } else if ("song".equals(fieldName)) {
                song = Song.readJSONStream(jParser);
            }
        }

        return new QueueSong(id, song, radioManager, source);
    }
}

package com.wellefen.cir;

/**
 * The payload of an UPDATE_METADATA indication: station (field 0x01), song (0x02), bitrate
 * (0x03) and type (0x04), each as field id, length octets and text. Empty fields are left out, so
 * a packet carries only what it updates, and one with no fields clears the display.
 */
public class CirMetadata {

	private final String[] fields;

	public CirMetadata(String station) {
		this(station, "", "", "");
	}

	public CirMetadata(String station, String song, String bitrate, String type) {
		this.fields = new String[] { station, song, bitrate, type };
	}

	public String assembleMetadata() {
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] != null && fields[i].length() > 0) {
				buff.append((char) (i + 1));
				buff.append(CirPacketFactory.assembleLength(fields[i].length()));
				buff.append(fields[i]);
			}
		}
		return buff.toString();
	}
}

/*
 * Parses one framed message from a char buffer (one char per byte) and dispatches it to a
 * registered command. validate strips the start and end markers and takes the last two chars as
 * the CRC, comparing it with CirPacketFactory.computeCrc over the rest. It then reads the header,
 * the two-char message number, the tag and the length field, and keeps what remains as payload.
 * The header layout, the minimum length and the amount of header cut all depend on the protocol
 * version held by the CIR singleton, so that version must be set before a buffer is parsed.
 * register adds version and message-number checks on top of validate, and registerAndHandle then
 * finds the matching CirCommand and calls its listener.
 */
package com.wellefen.cir;

/**
 * The CirPacket.java class represents the root packet object that all messages
 * decendants of.
 */
public class CirPacket {

	public static final int ACK = 0x80;
	public static final int NAK = 0;

	// Image Types
	public static final int PNG = 0;
	public static final int JPG = 1;
	public static final int GIF = 2;

	// Bitmap Types
	public static final int RGB = 0;
	public static final int CMYK = 1;

	// ///////////////
	// Data types //
	// ///////////////

	public static final int TIME = 1;
	public static final int TEXT = 2;
	public static final int BITMAP = 3;
	public static final int DISTANCE = 2;

	// ////////////////
	// Text IDs //
	// ////////////////

	public static final int STATION_ART = 1;
	public static final int ALBUM_ART = 2;
	public static final int APP_LOGO = 3;

	// ////////////////////////////////////
	// Command Functions to be Received //
	// ////////////////////////////////////

	public static final int CONNECT = 0x01;
	public static final int CONNECTING = 0x02;
	public static final int SEARCHING = 0x04;
	public static final int BUFFERING = 0x03;
	public static final int LOST_CONNECTION = 0x07;
	public static final int OFF_THE_AIR = 0x06;
	public static final int BAD_URL = 0x05;
	public static final int NUMBER_DATA = 0x01;
	public static final int TUNE_BY_URL = 0x06;
	public static final int DIRECT_TUNE = 0x05;
	public static final int PRESET_TUNE = 0x02;
	public static final int PRESET_SEEK = 0x03;
	public static final int PRESET_SET = 0x04;
	public static final int STREAM_SEEK = 0x07;
	public static final int TRANSP_CONTRL = 0x08;
	public static final int RADIO_MODE = 0x12;
	public static final int SHUFFLE_MODE = 0x13;
	public static final int LOOP_MODE = 0x17;
	public static final int STRING_ID = 0x00;
	public static final int STRING_INDEX = 0x01;
	public static final int IMAGE_ITEM = 0x10;
	public static final int IMAGE_ID = 0x11;
	public static final int IMAGE_TYPE = 0x12;
	public static final int DATA_TYPE = 0x13;
	public static final int COLOR_TYPE = 0x14;
	public static final int COLOR_BIT = 0x15;
	public static final int PIXEL_WIDTH = 0x16;
	public static final int PIXEL_HEIGHT = 0x17;
	/**
	 * Frame delimiters that cutMarkers searches for; PacketStateMachine matches the same two byte
	 * values.
	 */
	public static final int startMarker = 0xFE;
	public static final int endMarker = 0xFF;

	public static final int COMMAND = 0x40;
	public static final int DATA_MARKER = 0x03;
	public static final int TYPE_CODE = 0x00;

	// ////////////////////
	// Error messages //
	// ////////////////////

	public static final int GOODBYE = 0x00;
	public static final int UNKNOWN = 0x00;
	public static final int MOST_RECENT = 0x00;
	public static final int PLAYING = 0x00;
	public static final int STOPPED = 0x01;
	public static final int IMAGE_AVAILABLE = 0x01;
	public static final int COM_1 = 0x01;
	public static final int COM_2 = 0x02;
	public static final int COM_3 = 0x03;
	public static final int COM_4 = 0x04;
	public static final int COM_5 = 0x05;
	public static final int OFFSET = 0x02;

	// /////////////////
	// Remote App //
	// /////////////////

	public static final int IDENTIFIER = 0x02;
	public static final int FIND_SIMILAR = 0x0a;
	public static final int BOOKMARK_CURRENT = 0x0c;
	public static final int TAG_CURRENT = 0x0c;
	public static final int SHARE_CURRENT = 0x0b;
	public static final int GET_ARTWORK = 0x0e;
	public static final int GET_ARTWORK_MORE = 0x0f;
	public static final int GET_STATION_LIST = 0x10;
	public static final int GET_STATION_LIST_MORE = 0x11;
	public static final int SEND_NUMERIC_UPDATE = 0x1c;
	public static final int DATA_OFFSET = 0x18;
	public static final int DATA = 0x19;
	public static final int PUSH_DATA = 0x19;
	public static final int PULL_DATA = 0x1a;
	public static final int SEND_TEXT_STRING = 0x1b;
	public static final int UPDATE_PRESET = 0x1B;
	public static final int GET_PRESET_TEXT = 0x1D;
	public static final int INDICATION = 0xc0;
	public static final int USER_VOTE = 0x18;
	public static final char FLAGS_SCOPE = 0x80;
	public static final int UPDATE_PLAY_STATUS = 0x14;
	public static final int PLAY_STATUS = 0x14;
	public static final int UPDATE_METADATA = 0x15;
	public static final int FOCUS_APP = 0x16;

	public static final short PLAY = 0;
	public static final short STOP = 1;
	public static final short FAST_FORWARD = 4;
	public static final short REWIND = 5;
	public static final short NEXT_TRACK = 6;
	public static final short PREV_TRACK = 7;
	public static final short RELOAD = 3;

	public static final char[] MAIN_STATION_LIST = { 0x00 };
	public static final char[] MORE = { 0x01 };
	/**
	 * Same array object as MAIN_STATION_LIST, not a copy, so writing an element through either
	 * name changes both.
	 */
	public static final char[] ZERO_LENGTH = MAIN_STATION_LIST;

	/**
	 * Set only from the first header char under protocol version 2, or through setFlags; it stays
	 * 0 for other versions.
	 */
	private char flags = 0x00;
	/**
	 * Read from the packet's own header, so it can differ from the version CIR holds; register
	 * compares the two.
	 */
	private int protocolVersion = 0;
	private int appID = 0;

	private int assignedMessageNumber = 0;

	protected PrimaryTag tag = null;
	/**
	 * Becomes true only in validate when the received CRC matches the computed one; register can
	 * clear it again.
	 */
	protected boolean valid = false;
	/**
	 * Decoded from the length field and kept apart from payload, which holds every char left after
	 * that field.
	 */
	private int payloadLength = 0;
	private int crc16 = 0;

	protected char[] payload;

	protected char buffer[];

	private boolean handled = false;

	private CirCommand command = null;

	/**
	 * Starts at 13 and keeps that value unless something replaces it: validate sets 1 when no
	 * content lies between the markers and 0 on a CRC mismatch, and register sets 2 on a
	 * protocol-version mismatch.
	 */
	private int error = 13;

	protected CirPacket() {
		handled = false;
		valid = false;
		command = null;
		tag = null;
		payload = null;
	}

	/**
	 * Ignores its argument and leaves every field at its declared default.
	 */
	protected CirPacket(int type) {
	}

	/**
	 * Keeps a reference to the caller's array; a null argument leaves buffer null, and new
	 * String(null) then throws inside validate's try block, leaving the packet invalid.
	 */
	protected CirPacket(char[] buffer) {
		if (buffer != null) {
			this.buffer = buffer;
		}
	}

	/**
	 * Smallest buffer register accepts: 10 chars, or 11 when CIR reports protocol version 2.
	 */
	public static int getMinLength() {
		int i = 10;
		switch (CIR.getInstance().getProtocolVersion()) {
		case 2:
			i = 11;
			break;

		default:
			break;
		}
		return i;
	}

	/**
	 * Throws only for a null or too-short buffer; every other problem is reported through isValid
	 * and getError on the returned packet. Validation runs first, so the checks below read fields
	 * parsed from the buffer.
	 */
	public static CirPacket register(char[] buffer) throws PacketSizeException {
		if (buffer == null || buffer.length < getMinLength()) {
			throw new PacketSizeException(
					"The incomming buffer was too small.");
		}
		CirPacket retVal = new CirPacket(buffer);
		dirtyWork(retVal);
		// A packet announcing a newer protocol than CIR holds is marked invalid unless its tag
		// command is 1.
		if (CIR.getInstance().getProtocolVersion() < retVal.protocolVersion
				&& retVal.getPrimaryTag().getCommand() != 1) {
			retVal.error = 2;
			retVal.valid = false;
		}
		// Called for every packet past the size check, even one already marked invalid; a false
		// result marks the packet invalid.
		if (!CIR.getInstance().registerMessageNumber(retVal.getMessageNumber())) {
			retVal.valid = false;
		}
		return retVal;
	}

	/**
	 * Runs register, then picks the first command in CIR's list whose compareTo against the
	 * packet's tag returns 0.
	 */
	public static CirPacket registerAndHandle(char[] buffer) throws Exception {
		CirPacket packet = CirPacket.register(buffer);
		for (CirCommand command : CIR.getInstance().getCommands()) {
			if (command.compareTo(packet.tag) == 0) {
				packet.command = command;
				break;
			}
		}
		if (packet.command == null) {
			throw new Exception("Could not find command for object.");
		}
		try {
			// The listener runs only while CIR reports a connection or when the tag command is 1;
			// otherwise the packet is returned without being handled.
			if (CIR.getInstance().isConnected() ||
					packet.tag.getCommand() == 1) {
				packet.command.getPacketLisetener().handle(packet);
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();

			throw new Exception("The command " + packet.command.getName()
					+ "has no defined listener");
		}
		return packet;
	}

	protected static void dirtyWork(CirPacket inputPacket) {
		inputPacket.validate();
	}

	public boolean isHandled() {
		return handled;
	}

	public final void setHandled(boolean isHandled) {
		this.handled = isHandled;
	}

	public final boolean isValid() {
		return valid;
	}

	public char[] getBuffer() {
		return buffer;
	}

	protected final void validate() {
		// Cleared first, so an exception at any later step leaves the packet invalid; the
		// exception is printed and swallowed.
		valid = false;
		try {
			String retVal = new String(this.buffer);
			// if the buffer came back null, then the start and end markers
			// weren't
			// present
			if ((retVal = CirPacket.cutMarkers(retVal)) == null) {
				// set error to packet size
				error = 1;
			} else {
				// grab crc value
				int computedCRC = 0;
				// The CRC is read and cut from the end before the front is parsed, because the
				// computed CRC must cover header, message number, tag, length and payload
				// together.
				crc16 = CirPacket.getCRC(retVal);
				// compute crc and do comparison to validate
				retVal = CirPacket.cutCRC(retVal);
				computedCRC = CirPacketFactory.computeCrc(retVal.toCharArray());

				// Header fields are read before cutHeader removes them; both switch on the same
				// protocol version, so they stay in step.
				this.grabHeaderData(retVal);
				// cut header data off
				retVal = CirPacket.cutHeader(retVal);
				// assign the message info
				this.assignedMessageNumber = CirPacket
						.parseMessageNumber(retVal);
				retVal = CirPacket.cutMessageNumber(retVal);
				this.tag = CirPacket.parseTag(retVal);
				retVal = this.cutTag(retVal);
				this.payloadLength = CirPacket.parseLength(retVal);
				retVal = CirPacket.cutLength(retVal);
				this.payload = retVal.toCharArray();
				this.valid = (crc16 == computedCRC) ? true : false;
				if (crc16 != computedCRC) {
					// crc mismatch
					error = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops 4 header chars for protocol version 2 and 2 otherwise, matching what grabHeaderData
	 * reads.
	 */
	public static String cutHeader(String input) {
		String s;
		switch (CIR.getInstance().getProtocolVersion()) {
		case 2:
			s = input.substring(4);
			break;
		default:
			s = input.substring(2);
			break;
		}
		return s;
	}

	/**
	 * Big-endian from the first two chars: 0x01, 0x02 gives 0x0102, i.e. 258.
	 */
	public static int parseMessageNumber(String input) {
		int messageNumber;
		messageNumber = (input.charAt(0) << 8) | (input.charAt(1));
		return messageNumber;
	}

	public static String cutMessageNumber(String input) {
		return input.substring(2);
	}

	/**
	 * The version 2 header is flags, version, then a two-char app ID with the high char first:
	 * 0x00, 0x02, 0x01, 0x05 gives appID 261. Other versions read the app ID and then the version.
	 * The layout is chosen by CIR's version, not by the version char read here.
	 */
	protected final void grabHeaderData(String input) {
		switch (CIR.getInstance().getProtocolVersion()) {
		case 2:
			this.flags = input.charAt(0);
			this.protocolVersion = input.charAt(1);
			this.appID = (input.charAt(2) * 256) + input.charAt(3);
			break;
		default:
			this.appID = input.charAt(0);
			this.protocolVersion = input.charAt(1);
			break;
		}
	}

	/**
	 * A first char whose low five bits are all set (0x1F) starts a multi-char tag that takes in
	 * following chars while their bit 7 is set, and the first char with bit 7 clear, which ends
	 * it; otherwise the tag is one char.
	 */
	public static PrimaryTag parseTag(String input) {
		if ((input.charAt(0) & 0x1F) == 0x1F) {
			int i = 1;
			while (i < input.length() && (input.charAt(i) & 0x80) != 0) {
				i++;
			}
			// Example: 0x1F, 0x81, 0x02 stops the scan at i = 2 and yields a three-char tag; a
			// first char such as 0x40 yields a one-char tag.
			return new PrimaryTag(input.substring(0, i + 1).toCharArray());
		}
		return new PrimaryTag(input.substring(0, 1).toCharArray());
	}

	/**
	 * Skips exactly the chars parseTag takes, using the same scan, so the two must change
	 * together.
	 */
	protected final String cutTag(String input) {
		if ((input.charAt(0) & 0x1F) == 0x1F) {
			int i = 1;
			while (i < input.length() && (input.charAt(i) & 0x80) != 0) {
				i++;
			}
			return input.substring(i + 1);
		}
		return input.substring(1, input.length());
	}

	/**
	 * Removes the length field: one char when bit 7 is clear, otherwise that char plus as many
	 * following chars as its low seven bits give.
	 */
	public static String cutLength(String input) {
		float sum = 0;
		if ((input.charAt(0) & (0x80)) > 0) {
			char count = (char) (input.charAt(0) & (~0x80));
			for (int i = 1; i < count + 1; i++) {
				sum += (input.charAt(i) * (Math.pow(256, count - i)));
			}
			return input.substring(count + 1);
		}
		sum = input.charAt(0);
		return input.substring(1);
	}

	/**
	 * Short form: a first char below 0x80 is the length itself, e.g. 0x05 gives 5. Long form: its
	 * low seven bits count the chars that follow, read big-endian, e.g. 0x82, 0x01, 0x2C gives
	 * 1*256 + 44 = 300.
	 */
	public static int parseLength(String input) {
		int retVal = 0;
		if ((input.charAt(0) & (0x80)) > 0) {
			char count = (char) (input.charAt(0) & (~0x80));
			for (int i = 1; i < count + 1; i++) {
				retVal += input.charAt(i) * (int) Math.pow(256, count - i);
			}
			return retVal;
		}
		retVal = input.charAt(0);
		return retVal;
	}

	private static final int CRC_LENGTH = 2;

	public static String cutCRC(String input) {
		return input.substring(0, input.length() - CRC_LENGTH);
	}

	/**
	 * Last two chars, high then low: a string ending 0x12, 0x34 gives 0x1234.
	 */
	public static int getCRC(String input) {
		int CRC = (input.charAt(input.length() - CRC_LENGTH) << 8)
				| (input.charAt(input.length() - 1));
		return CRC;
	}

	/**
	 * Scans forward to the first start marker and backward to the last end marker, and returns the
	 * chars between them; null comes back only when nothing lies between the two positions. With
	 * no marker found, the forward scan stops one char before the end and the backward scan stops
	 * at index 1.
	 */
	public static String cutMarkers(String input) {
		int i = 0;
		int markerLen = 1;
		while (i + markerLen < input.length()
				&& input.charAt(i) != CirPacket.startMarker)
			i++;
		int j = input.length() - 1;
		while (j - 1 > 0 && input.charAt(j) != CirPacket.endMarker)
			j--;
		String retVal = input.substring(i + 1, j);
		if (retVal.length() == 0) {
			retVal = null;
		}
		return retVal;
	}

	public int getPayloadLength() {
		return payloadLength;
	}

	public void setMessageType(int newMessageType) {
		// TODO: Implement this
	}

	protected void setPrimaryTag(PrimaryTag primaryTag) {
		this.tag = primaryTag;
	}

	public PrimaryTag getPrimaryTag() {
		return tag;
	}

	/**
	 * Reads the parsed tag, so validate must have set it first.
	 */
	public int getType() {
		return tag.getHeader();
	}

	public int getMessageNumber() {
		return assignedMessageNumber;
	}

	protected void setMessageNumber(int messageNumber) {
		this.assignedMessageNumber = messageNumber;
	}

	/**
	 * Returns the internal array, so callers can change the packet's payload through it;
	 * setPayload, by contrast, stores a clone.
	 */
	public final char[] getPayload() {
		return payload;
	}

	protected void setPayload(char[] newPayload) {
		payload = newPayload.clone();
	}

	public int getCrc16() {
		return crc16;
	}

	protected void setCrc16(int crc16) {
		this.crc16 = crc16;
	}

	/**
	 * Builds a comma-separated hex dump, e.g. "fe,5,ff," for {0xFE, 0x05, 0xFF}, because a value
	 * up to 0x0F gets an extra "0" before its hex digit. The first 0xFF ends the scan after being
	 * appended. A value above 0xFF stops the scan early, prints an error line and returns the text
	 * so far without the summary line.
	 */
	public static StringBuffer arrayHexCheck(char[] cArray) {
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < cArray.length; i++) {
			if (cArray[i] <= 0X000F)
				hex.append("0");
			else if (cArray[i] > 0X00FF) {
				System.out
						.print("**** VALIDATION ARRAY ERROR: found bigger then 8bits ****");
				return hex;
			}

			hex.append(Integer.toHexString(cArray[i]) + ',');
			if (cArray[i] == (char) 0XFF)
				i = cArray.length;// get out if end flag
		}
		System.out.print("message check: " + hex + "\n");
		return hex;

	}

	public int getError() {
		return error;
	}

	@Override
	public final String toString() {
		// The error is printed in hex, unlike the decimal fields.
		return "***************************************************\n"
				+ String.format("Message number: %d\n",
						this.assignedMessageNumber)
				+ String.format("Is valid?: %b\n", this.valid)
				+ String.format("Message length: %d\n", this.payloadLength)
				+ String.format("Error: %x\n", this.error)
				+ "***************************************************";
	}

	protected final void setError(int i) {
		this.error = i;
	}

	public CirCommand getCommand() {
		return command;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public int getAppID() {
		return appID;
	}

	public void setFlags(char f) {
		this.flags = f;
	}

	public char getFlags() {
		return flags;
	}
}

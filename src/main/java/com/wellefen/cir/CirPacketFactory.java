package com.wellefen.cir;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds CIR packets as char arrays, one char per byte: 0xFE, header, tag, length octets, payload,
 * two CRC bytes, 0xFF.
 */
public class CirPacketFactory {
	/** Flags value with no flag bits set. */
	public static char BLANK_FLAGS = 0x00;
	/*nothing to construct*/final static char[] emptyPayload = new char[] {};
	
	/**
	 * The class has only static methods, so it is never instantiated.
	 */
	private CirPacketFactory() {
	}
	
	/**
	 * Generates the number of bytes needed to represent a given length value in CIR protocol format.
	 * Note, no length value may exceed 488 bytes.
	 * @param length the intended length of the section which will be pre-pended with the length octets.
	 * @return an integer specifying the number of length octets needed to represent the given length in CIR protocol, 
	 * or -1 if the length exceeds 488.
	 */
	public static int lengthOctetSize(int length) {
		int temp = -1;
		
		// 1 octet up to 127, 2 up to 255 (0x81 plus one byte), 3 up to 488 (0x82 plus two bytes),
		// matching what assembleLength emits. Anything above 488 gives -1.
		if(length <= 488) {
			if(length <= 488 && length > 255)
				temp = 3;
			else if(length <= 255 && length > 127)
				temp = 2;
			else if(length <= 127)
				temp = 1;
		}
		
		return temp;
	}

	/** Generates a packet based upon the given arguments.  This is an intermediate method for generating other packets. 
	 * The assembled packet internals are wrapped in the start (0xFE) and stop (0xFF) bytes.
	 * 
	 * @param command the primary tag of the new message
	 * @param payload a character array representing the body of the packet
	 * @param flags the CIR flags of the packet
	 * @return the full CIR packet
	 * @throws PacketSizeException if the resulting packet exceeds 500 bytes in length.
	 */
	public static char[] constructPacket(PrimaryTag command, char[] payload, char flags) throws PacketSizeException{
		StringBuilder packetBuilder = new StringBuilder();
		
		packetBuilder.append((char) 0xFE);

		packetBuilder.append(assemblePacketInternals(command, payload, flags));

		packetBuilder.append((char) 0xFF);
		
		char[] temp = packetBuilder.toString().toCharArray();
		// The 500 limit counts every char of the finished packet, start and stop bytes included.
		if(temp.length > 500)
			throw new PacketSizeException("The packet you wish to construct exceds 500 bytes in length");
		
		return temp;
	}
	
	/**
	 * Builds the header, tag, length, payload and CRC of a packet.  Protocol version 2 uses a 
	 * flags byte and a two-byte application id; other versions use a single application id byte.
	 */
	protected static String assemblePacketInternals(PrimaryTag command, char[] payload, char flags) {
		StringBuilder packetBuilder = new StringBuilder();
		
		String packetText = "";
		// A new message number is requested for every packet assembled, including one that
		// constructPacket then rejects for exceeding 500 chars.
		int msgNum = CIR.getInstance().getNewMessageNumber();
		switch(CIR.getInstance().getProtocolVersion()){
		case 2:
			// The version 2 header keeps only bit 7 of flags, then the version, a two-byte app id
			// high byte first, and a two-byte message number. It is six chars, two more than the
			// default layout, which is why getFullPacketPayloadSize is 2 smaller for version 2.
			packetText = packetBuilder.append((char) (flags & 0x80))
							.append((char) CIR.getInstance().getProtocolVersion())
							.append((char) ((CIR.getInstance().getAppId() & 0xFF00) >> 8))
							.append((char) (CIR.getInstance().getAppId() & 0x00FF))
							.append((char) ((msgNum & 0xFF00) >> 8))
							.append((char) (msgNum & 0x00FF))
							.append(command.getTagString())
							.append(assembleLength(payload))
							.append(new String(payload)).toString();
			break;
		default:
			// The default header is four chars: the app id as one char, the version, then the
			// message number high byte first.
			packetText = packetBuilder.append((char) CIR.getInstance().getAppId())
							.append((char) CIR.getInstance().getProtocolVersion())
							.append((char) ((msgNum & 0xFF00) >> 8))
							.append((char) (msgNum & 0x00FF))
							.append(command.getTagString())
							.append(assembleLength(payload))
							.append(new String(payload)).toString();
			
		}
		
		// The CRC covers the first header byte through the end of the payload. The 0xFE start byte
		// is not in packetText, and the CRC bytes go onto the same builder after this snapshot is
		// taken.
		int crc = computeCrc(packetText.toCharArray());
		
		// computeCrc already swaps the bytes, so writing its high byte first puts the CRC's low
		// byte first. A CRC16 of 0x1234 comes back as 0x3412 and is sent as 0x34 then 0x12.
		packetBuilder.append((char) ((crc & 0xFF00) >> 8)).append((char) (crc & 0x00FF));
		
		return packetBuilder.toString();
	}
	
	/**
	 * Takes a given packet length and generates the length octet(s) used by CIR protocol format.
	 * @param length Length of the section which will follow the length definition.
	 * @return the String object containing the required size octet.  A String is returned instead of a char since a 
	 * length more than 127 would require multiple char objects.
	 */
	public static String assembleLength(int length) {
		String tagString = "";
		int temp= length;
		int counter = 0;
		// The short form is a single octet equal to the length, with bit 7 clear, unlike a
		// long-form count octet.
		if(length <= 127)
			return tagString + ((char) length);
		else {
			while(temp > 0) {
				counter++;
				if(temp < 256)
					tagString += ((char) temp);
				else
					tagString += ((char) (temp % 256));
				temp /= 256;
			}
		}
		
		// In the long form, the first octet is 0x80 ORed with the number of length bytes, followed
		// by the length big-endian. The loop collects bytes least significant first, hence the
		// reverse. 200 gives 0x81 0xC8, and 300 gives 0x82 0x01 0x2C.
		return tagString = "" + ((char) (counter | 0x00000080)) + new StringBuffer(tagString).reverse().toString();
	}
	
	/**
	 * Generates the required length octets to represent the given char array.
	 * @param payload the char array to generate the length octet(s) for.
	 * @return the String object containing the required length octet(s).  A String is returned instead of a char since a positive value larger than 127 would require multiple char objects.
	 * @see {@link #assembleLength(int)}
	 */
	public static String assembleLength(char[] payload) {
		return assembleLength(payload.length);
	}
	
	/**
	 * Generates an Acknowledgment to a non-constructed packet with the given command.
	 * @param tag the command of the non-constructed packet to be acknowledged.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] makeAck(int tag) {	
		PrimaryTag snglTg = new PrimaryTag(CirPacket.ACK, false, tag);
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, emptyPayload, BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Generates a negative acknowledgment (NAK) for a tag and the indicated error code.
	 * The tag's header is cleared and it is marked as non-constructed.
	 * @param tag the tag that failed.
	 * @param code the error code specifying the nature of the NAK.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] makeNak(PrimaryTag tag, int code) {
		String payload = "";
		// The code becomes one char, so only its low 16 bits are kept.
		payload += (char) code;
		
		char[] packet;
		
		// The caller's tag object is changed in place and keeps the cleared header and
		// non-constructed state after this returns.
		tag.setHeader(CirPacket.NAK);
		tag.setConstructed(false);
		
		try {
			packet = constructPacket(tag, payload.toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a connect packet whose payload is the hardware seed followed by the preset count.
	 * @param hardwareSeeds the hardware seed characters.
	 * @param presetSize the number of presets.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] connect(char[] hardwareSeeds, char presetSize) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.CONNECT);
		
		char[] payload = new char[hardwareSeeds.length + 1];
		for(int index = 0; index < hardwareSeeds.length; index++)
			payload[index] = hardwareSeeds[index];
		// The preset count always takes the last payload char, after every seed char. With no
		// seeds, the payload is just the count.
		payload[payload.length - 1] = presetSize;
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, payload, BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a goodbye packet with an empty payload.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] goodbye() {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.GOODBYE);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, emptyPayload, BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a packet to tune to the given preset.
	 * @param pstNumber the preset number.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] preset_tune(char pstNumber) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.PRESET_TUNE);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, (""+pstNumber).toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a packet to seek up or down through the presets.
	 * @param seekUp true to seek up (0x01), false to seek down (0x00).
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] preset_seek(boolean seekUp) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.PRESET_SEEK);
		
		char[] packet;
		char upFlag = (char) 0x00;
		
		if(seekUp) upFlag = (char) 0x01;
		
		try {
			packet = constructPacket(snglTg, (upFlag+"").toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a packet to store the current station at the given preset.
	 * @param pstNumber the preset number.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] preset_set(char pstNumber) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.PRESET_SET);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, (""+pstNumber).toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a packet to tune directly to a station, encoded in compressed BCD form.
	 * @param frequency the station to tune to.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] direct_tune(int frequency) {
		String tagString = "";
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.DIRECT_TUNE);
		
		tagString = encodeBaseTen(frequency);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, tagString.toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Converts a base ten number to its compressed BCD format to be sent in a CIR message.
	 * @param num the number to be converted to its compressed BCD format.
	 * @return the compressed BCD format for the given base ten number, empty for negative numbers.
	 */
	public static String encodeBaseTen(int num) {
		String str = "";
		int temp = 0;
		
		// Digits are taken two at a time from the right, the lower digit in the low nybble, and
		// each pair is prepended, so 123 gives 0x01 0x23. With an even digit count the loop runs
		// once more with num at 0 and prepends 0x00. So 1234 gives 0x00 0x12 0x34, and 0 gives a
		// single 0x00. Negative numbers skip the loop and give an empty string.
		while(num >= 0) {
			temp = num % 10;
			num /= 10;
			
			if(num > 0) {
				temp |= (num % 10) << 4;
				str = (char) temp + str;
			} else {
				str = (char) temp + str;
				break;
			}
			
			num /= 10;
		}
		
		return str;
	}
	
	/**
	 * Converts a compressed BCD string back to its base ten number.
	 * @param str the compressed BCD string.
	 * @return the base ten number represented by the given string.
	 */
	public static int decodeBaseTen(String str) {
		int frequency = 0;
		// Each char holds two digits, so the first high nybble has exponent 2n-1. Thus 0x01 0x23
		// gives 0*1000 + 1*100 + 2*10 + 3 = 123. An empty string gives 0. The += narrows the
		// double from Math.pow back to int.
		int exponent = (str.length() * 2) - 1;
		
		for(int index = 0; index < str.length(); index++) {
			// Extract the higher nybble exponent...
			frequency += ((str.charAt(index) & 0xF0) >> 4) * Math.pow(10, exponent);
			exponent--;
			// Extract the lower nybble exponent...
			frequency += (str.charAt(index) & 0x0F) * Math.pow(10, exponent);
			exponent--;
		}
		
		return frequency;
	}
	
	
	/**
	 * Builds a packet to tune to the given station URL.
	 * @param stationLink the URL of the stream.
	 * @return the full CIR packet.
	 * @throws PacketSizeException if the packet exceeds 500 bytes in length.
	 */
	public static char[] tune_by_url(String stationLink) throws PacketSizeException {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.TUNE_BY_URL);
		
		return constructPacket(snglTg, stationLink.toCharArray(), BLANK_FLAGS);
	}
	
	/**
	 * Builds a packet to seek up or down through the streams.
	 * @param seekUp true to seek up (0x01), false to seek down (0x00).
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] stream_seek(boolean seekUp) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.STREAM_SEEK);
		
		char[] packet;
		char upFlag = (char) 0x00;
		
		if(seekUp) upFlag = (char) 0x01;
		
		try {
			packet = constructPacket(snglTg, (upFlag+"").toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a transport control packet.
	 * @param action the transport control option.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] transp_contrl(char action) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.TRANSP_CONTRL);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, (action+"").toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	
	/**
	 * Builds a find similar packet with an empty payload.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] find_similar() {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.FIND_SIMILAR);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, emptyPayload, BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a packet to share the current content.
	 * @param target the sharing target.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] share_current(char target) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.SHARE_CURRENT);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, ("" + target).toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a packet to bookmark the current content, with an empty payload.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] bookmark_current() {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.BOOKMARK_CURRENT);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, emptyPayload, BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a packet to bookmark the current content.
	 * @param bookmarkType the bookmark mode.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] bookmark_current(char bookmarkType) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.BOOKMARK_CURRENT);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, (bookmarkType + "").toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	
	/**
	 * Builds a station list request.
	 * @param payload the station request payload.
	 * @return the full CIR packet.
	 * @throws PacketSizeException if the packet exceeds 500 bytes in length.
	 */
	public static char[] get_station_list(char[] payload) throws PacketSizeException {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.GET_STATION_LIST);
		
		return constructPacket(snglTg, payload, BLANK_FLAGS);
	}
	
	
	/**
	 * Generates the positive acknowledgment of a station list request.
	 * @param list the list contents.
	 * @param more true if more data follows (0x01 is prepended), otherwise 0x00 is prepended.
	 * @return the full CIR packet.
	 * @throws PacketSizeException if the packet exceeds 500 bytes in length.
	 */
	public static char[] makeGetStationListAck(char[] list, boolean more) throws PacketSizeException {		
		String payload = new String(list);
		PrimaryTag snglTg = new PrimaryTag(CirPacket.ACK, true, CirPacket.GET_STATION_LIST);
		
		// The first payload char is 0x01 when more list data follows and 0x00 on the last part.
		return constructPacket(snglTg, (""+(char) (!more ? 0x00 : 0x01) + payload).toCharArray(), BLANK_FLAGS);
	}
	

	/**
	 * Builds a request for more station list data.
	 * @param stationData the request to assemble into the payload.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] getStationListMore(MoreRequest stationData) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, true, CirPacket.GET_STATION_LIST_MORE);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, stationData.assembleRequest().toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	

	/**
	 * Builds a play status update with blank flags.
	 * @param playbackStatus the playback status.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] updatePlayStatus(char playbackStatus) {
		return updatePlayStatus(playbackStatus, BLANK_FLAGS);
	}
	
	/**
	 * Builds a play status update.
	 * @param playbackStatus the playback status.
	 * @param flags the CIR flags of the packet.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] updatePlayStatus(char playbackStatus, char flags) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.INDICATION, false, CirPacket.UPDATE_PLAY_STATUS);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, (""+playbackStatus).toCharArray(), flags);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a metadata update with blank flags.
	 * @param metadata the assembled metadata.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] updateMetadata(String metadata) {
		return updateMetadata(metadata, BLANK_FLAGS);
	}
	
	/**
	 * Builds a metadata update.
	 * @param metadata the assembled metadata.
	 * @param flags the CIR flags of the packet.
	 * @return the full CIR packet, or null if it could not be built (e.g. it exceeds 500 bytes).
	 */
	public static char[] updateMetadata(String metadata, char flags) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.INDICATION, true, CirPacket.UPDATE_METADATA);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, metadata.toCharArray(), flags);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a metadata update with blank flags.
	 * @param metadata the metadata to assemble.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] updateMetadata(CirMetadata metadata) {
		return updateMetadata(metadata.assembleMetadata());
	}
	
	/**
	 * Builds a metadata update.
	 * @param metadata the metadata to assemble.
	 * @param flags the CIR flags of the packet.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] updateMetadata(CirMetadata metadata, char flags) {
		return updateMetadata(metadata.assembleMetadata(), flags);
	}
	
	
	/**
	 * Builds a packet to change the radio mode.
	 * @param radioMode the radio mode.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] radioMode(char radioMode) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.RADIO_MODE);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, (radioMode+"").toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a packet to change the shuffle mode.
	 * @param shuffleMode the shuffle mode.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] shuffleMode(char shuffleMode) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.SHUFFLE_MODE);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, (shuffleMode+"").toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a packet to change the loop mode.
	 * @param loopMode the loop mode.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] loopMode(char loopMode) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.LOOP_MODE);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, (loopMode+"").toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a user vote packet.
	 * @param userVote the vote.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] userVote(char userVote) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.USER_VOTE);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, (userVote+"").toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds a request for the text of a preset.  128 is added to the preset number, 
	 * and the payload is the decimal text of the resulting number.
	 * @param presetNum the preset number.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] getPresetText(char presetNum) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, false, CirPacket.GET_PRESET_TEXT);
		
		char[] packet;
		
		try {
			// The sum is an int, so the payload is its decimal text rather than one char: preset 5
			// gives the three chars "133". updatePreset sends the same sum in compressed BCD.
			packet = constructPacket(snglTg, ((presetNum + 0x80)+"").toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Builds an artwork request.
	 * @param imageNum the artwork type requested.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	public static char[] getArtwork(char imageNum) {
		PrimaryTag snglTg = new PrimaryTag(CirPacket.COMMAND, true, CirPacket.GET_ARTWORK);
		
		char[] packet;
		
		try {
			packet = constructPacket(snglTg, (imageNum+"").toCharArray(), BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// This is a way too small packet for this exception...
			packet = null;
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * Field 0x01 carries the picture id and field 0x02 the offset in compressed BCD, each as tag,
	 * length, value.
	 */
	public static char[] getArtworkMore(String pictureID, int offset) {
		StringBuffer buff = new StringBuffer();
		buff.append((char) 0x01);
		buff.append(assembleLength(pictureID.toCharArray()));
		buff.append(pictureID);
		buff.append((char) 0x02);
		String temp = encodeBaseTen(offset);
		buff.append(assembleLength(temp.toCharArray()));
		buff.append(temp);

		char[] destination = new char[buff.length()];
		buff.getChars(0, buff.length() ,destination, 0);
		
		char[] packet;
		
		try {
			packet = constructPacket(new PrimaryTag(CirPacket.COMMAND, true, CirPacket.GET_ARTWORK_MORE), destination, BLANK_FLAGS);
		} catch (PacketSizeException e1) {
			e1.printStackTrace();
			packet = null;
		}
		
		return packet;
	}
	
	
	/**
	 * Builds an artwork response holding as much of the image data as fits into one packet.
	 * If the remaining data does not fit, the payload is prefixed with the "more" marker.
	 * @param id the image id.
	 * @param sourceID the image type.
	 * @param imageType the data type.
	 * @param colorspaceID the color type.
	 * @param depth the color bit depth.
	 * @param width the width in pixels.
	 * @param height the height in pixels.
	 * @param offset the offset of this chunk in the image data.
	 * @param imageData the image data to read from.
	 * @return the full CIR packet, or null if it could not be built.
	 * @see {@link CirMetadata}
	 */
	public static char[] makeArtwork(String id, char sourceID, char imageType, char colorspaceID, char depth,
			int width, int height, int offset, InputStream imageData) {
		StringBuffer buff = new StringBuffer();
		
		// Each field is tag, length, value. 0x11 is the id, 0x12 to 0x15 are single-char
		// attributes, 0x16 width, 0x17 height and 0x18 offset are compressed BCD, and 0x19 is the
		// image data.
		buff.append((char) 0x11);
		buff.append(assembleLength(id.toCharArray()));
		buff.append(id);
		buff.append((char) 0x12);
		buff.append(assembleLength(1));
		buff.append(sourceID);
		buff.append((char) 0x13);
		buff.append(assembleLength(1));
		buff.append(imageType);
		buff.append((char) 0x14);
		buff.append(assembleLength(1));
		buff.append(colorspaceID);
		buff.append((char) 0x15);
		buff.append(assembleLength(1));
		buff.append(depth);
		
		buff.append((char) 0x16);
		String temp = encodeBaseTen(width);
		buff.append(assembleLength(temp.toCharArray()));
		buff.append(temp);
		
		buff.append((char) 0x17);
		temp = encodeBaseTen(height);
		buff.append(assembleLength(temp.toCharArray()));
		buff.append(temp);
		
		buff.append((char) 0x18);
		temp = encodeBaseTen(offset);
		buff.append(assembleLength(temp.toCharArray()));
		buff.append(temp);
		
		buff.append((char) 0x19);
		try{
			// Takes all remaining data if it fits in the room left after the fields so far.
			// Otherwise it reads just enough to fill that room and leads with CirPacket.MORE
			// instead of 0.
			if(imageData.available() < getFullPacketPayloadSize() - buff.length()) {
				String length = assembleLength(imageData.available());
				buff.append(length);
				byte[] temp2 = new byte[imageData.available()];
				imageData.read(temp2);
				for(int index = 0; index < temp2.length; index++)
					buff.append((char) (temp2[index] & 0xFF));
				// The inserts at index 0 run in reverse, so the payload ends up as the marker,
				// 0x10, the outer length, then the fields. The outer length is measured before the
				// two prepended chars, so it covers only what follows it.
				buff.insert(0, assembleLength(buff.length()));
				buff.insert(0, (char) 0x10);
				buff.insert(0, (char) 0);
			} else {
				String length = assembleLength(getFullPacketPayloadSize() - buff.length());
				byte[] temp2 = new byte[getFullPacketPayloadSize() - buff.length()];
				buff.append(length);
				readFully(imageData, temp2);
				for(int index = 0; index < temp2.length; index++)
					buff.append((char) (temp2[index] & 0xFF));
				buff.insert(0, assembleLength(buff.length()));
				buff.insert(0, (char) 0x10);
				buff.insert(0, CirPacket.MORE);
			}
		} catch(IOException ex){
			System.out.println(ex.getMessage());
			ex.printStackTrace();
			return null;
		}
		
		char[] destination = new char[buff.length()];
		buff.getChars(0, buff.length() ,destination, 0);
		
		char[] packet;
		try {
			packet = constructPacket(new PrimaryTag(CirPacket.ACK, true, CirPacket.GET_ARTWORK), destination, BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// Should never come in here
			e.printStackTrace();
			packet = null;
		}
		
		return packet;
	}
	
	/**
	 * Like makeArtwork, but with only the id (0x11), the offset (0x18) and the next data chunk
	 * (0x19), wrapped the same way in 0x10 and the marker. It uses tag 15 where makeArtwork uses
	 * 14.
	 */
	public static char[] makeArtworkMore(String id, int offset, InputStream imageData) {
		StringBuffer buff = new StringBuffer();
		
		buff.append((char) 0x11);
		buff.append(assembleLength(id.toCharArray()));
		buff.append(id);
		buff.append((char) 0x18);
		String temp = encodeBaseTen(offset);
		buff.append(assembleLength(temp.toCharArray()));
		buff.append(temp);
		buff.append((char) 0x19);
		try{
			if(imageData.available() < getFullPacketPayloadSize() - buff.length()) {
				String length = assembleLength(imageData.available());
				buff.append(length);
				byte[] temp2 = new byte[imageData.available()];
				imageData.read(temp2);
				for(int index = 0; index < temp2.length; index++)
					buff.append((char) (temp2[index] & 0xFF));
				buff.insert(0, assembleLength(buff.length()));
				buff.insert(0, (char) 0x10);
				buff.insert(0, (char) 0);
			} else {
				String length = assembleLength(getFullPacketPayloadSize() - buff.length());
				byte[] temp2 = new byte[getFullPacketPayloadSize() - buff.length()];
				buff.append(length);
				readFully(imageData, temp2);
				for(int index = 0; index < temp2.length; index++)
					buff.append((char) (temp2[index] & 0xFF));
				buff.insert(0, assembleLength(buff.length()));
				buff.insert(0, (char) 0x10);
				buff.insert(0, CirPacket.MORE);
			}
		} catch(IOException ex){
			System.out.println(ex.getMessage());
			ex.printStackTrace();
			return null;
		}
		
		char[] destination = new char[buff.length()];
		buff.getChars(0, buff.length() ,destination, 0);
		
		char[] packet;
		try {
			packet = constructPacket(new PrimaryTag(CirPacket.ACK, true, CirPacket.GET_ARTWORK_MORE), destination, BLANK_FLAGS);
		} catch (PacketSizeException e) {
			// Should never come in here
			e.printStackTrace();
			packet = null;
		}
		
		return packet;
	}
	
	/**
	 * The key is offset by 0x80 and sent in compressed BCD, so key 5 becomes 133, sent as 0x01
	 * 0x33. For keys from 0 up the id is then at least 128, so the text length is written once.
	 */
	public static char[] updatePreset(String genre, int key, boolean hasIcon, char flags) {
		return sendTextString(genre, key + 0x80, hasIcon, flags);
	}
	
	public static char[] sendTextString(String genre, int targetFlag, char flags) {
		return sendTextString(genre, targetFlag, false, flags);
	}
	
	/**
	 * Builds a text string packet for the given id.  For ids below 128 the length of 
	 * the text is written twice.
	 * @return the full CIR packet, or null if it could not be built.
	 */
	private static char[] sendTextString(String genre, int targetFlag, boolean hasImage, char flags) {
		// Field 0x00 carries targetFlag in compressed BCD. 0x01 is a bare marker with no length or
		// value, present only when hasImage is true. 0x02 carries the text.
		StringBuffer buff = new StringBuffer();
		
		buff.append((char) 0x00);
		String temp = encodeBaseTen(targetFlag);
		buff.append(assembleLength(temp.toCharArray()));
		buff.append(temp);

		if(hasImage)
			buff.append((char) 0x01);
		
		buff.append((char) 0x02);
		char[] tempCHars = genre.toCharArray();
		buff.append(assembleLength(tempCHars));
		// Below 128 the text's length octets appear twice before the text; from 128 up, once.
		if(targetFlag < 128)
			buff.append(assembleLength(tempCHars));
		buff.append(tempCHars);
		
		tempCHars = new char[buff.length()];
		buff.getChars(0, buff.length(), tempCHars, 0);
		
		char[] packet;
		try {
			packet = constructPacket(new PrimaryTag(CirPacket.INDICATION, false, CirPacket.SEND_TEXT_STRING), tempCHars, flags);
		} catch (PacketSizeException e) {
			// Should never come in here
			e.printStackTrace();
			packet = null;
		}
		
		return packet;
	}
	
	/**
	 * Field 0x00 holds targetFlag as one char with length 1, 0x01 holds newVal in compressed BCD,
	 * and 0x02 holds idVal as text.
	 */
	public static char[] sendNumericUpdate(int targetFlag, int newVal, String idVal, char flags) {
		StringBuffer buff = new StringBuffer();
		
		buff.append((char) 0x00);
		buff.append(assembleLength(1));
		buff.append((char) targetFlag);
		buff.append((char) 0x01);
		char[] tempCHars = encodeBaseTen(newVal).toCharArray();
		buff.append(assembleLength(tempCHars));
		buff.append(tempCHars);
		buff.append((char) 0x02);
		buff.append(assembleLength(idVal.length()));
		buff.append(idVal);
		
		tempCHars = new char[buff.length()];
		buff.getChars(0, buff.length() ,tempCHars, 0);
		
		char[] packet;
		try {
			packet = constructPacket(new PrimaryTag(CirPacket.INDICATION, true, CirPacket.SEND_NUMERIC_UPDATE), tempCHars, flags);
		} catch (PacketSizeException e) {
			// Should never come in here
			e.printStackTrace();
			packet = null;
		}
		
		return packet;
	}
	
	/**
	 * The payload is the marker, 0x03, the length of what follows, then the data's own length and
	 * the data. The room is the full payload size, since no fields come before the data.
	 */
	public static char[] pushData(InputStream data, char flags) {
		StringBuffer buff = new StringBuffer();
		
		try{
			if(data.available() < getFullPacketPayloadSize()) {
				char[] temp = assembleLength(data.available()).toCharArray();
				buff.append(temp);
				byte[] temp2 = new byte[data.available()];
				data.read(temp2);
				for(int index = 0; index < temp2.length; index++)
					buff.append((char) (temp2[index] & 0xFF));
				buff.insert(0, assembleLength(buff.length()));
				buff.insert(0, (char) 0x03);
				buff.insert(0, (char) 0);
			} else {
				char[] temp = assembleLength(getFullPacketPayloadSize()).toCharArray();
				byte[] temp2 = new byte[getFullPacketPayloadSize()];
				buff.append(temp);
				readFully(data, temp2);
				for(int index = 0; index < temp2.length; index++)
					buff.append((char) (temp2[index] & 0xFF));
				buff.insert(0, assembleLength(buff.length()));
				buff.insert(0, (char) 0x03);
				buff.insert(0, CirPacket.MORE);
			}
		} catch(IOException ex){
			System.out.println(ex.getMessage());
			ex.printStackTrace();
			return null;
		}
		
		char[] destination = new char[buff.length()];
		buff.getChars(0, buff.length() ,destination, 0);
		
		char[] packet;
		try {
			packet = constructPacket(new PrimaryTag(CirPacket.COMMAND, true, CirPacket.PUSH_DATA), destination, flags);
		} catch (PacketSizeException e) {
			// Should never come in here
			e.printStackTrace();
			packet = null;
		}
		
		return packet;
	}
	
	/**
	 * The payload is the offset alone in compressed BCD, with no tag or length of its own.
	 */
	public static char[] pullData(int offset, char flags) {
		char[] packet;
		try {
			packet = constructPacket(new PrimaryTag(CirPacket.COMMAND, false, CirPacket.PULL_DATA), encodeBaseTen(offset).toCharArray(), flags);
		} catch (PacketSizeException e) {
			// Should never come in here
			e.printStackTrace();
			packet = null;
		}
		
		return packet;
	}
	
	/**
	 * Unlike makeArtworkMore, the offset (0x18) and data (0x03) fields get no outer tag or length.
	 * Only the leading 0 or CirPacket.MORE marker is prepended.
	 */
	public static char[] makePullDataAck(int offset, InputStream data, char flags) {
		StringBuffer buff = new StringBuffer();
		
		buff.append((char) 0x18);
		char[] temp = encodeBaseTen(offset).toCharArray();
		buff.append(assembleLength(temp));
		buff.append(temp);
		
		try{
			buff.append((char) 0x03);
			if(data.available() < getFullPacketPayloadSize() - buff.length()) {
				String length = assembleLength(data.available());
				buff.append(length);
				byte[] temp2 = new byte[data.available()];
				data.read(temp2);
				for(int index = 0; index < temp2.length; index++)
					buff.append((char) (temp2[index] & 0xFF));
				buff.insert(0, (char) 0);
			} else {
				String length = assembleLength(getFullPacketPayloadSize() - buff.length());
				byte[] temp2 = new byte[getFullPacketPayloadSize() - buff.length()];
				buff.append(length);
				readFully(data, temp2);
				for(int index = 0; index < temp2.length; index++)
					buff.append((char) (temp2[index] & 0xFF));
				buff.insert(0, CirPacket.MORE);
			}
		} catch(IOException ex){
			System.out.println(ex.getMessage());
			ex.printStackTrace();
			return null;
		}
		
		char[] destination = new char[buff.length()];
		buff.getChars(0, buff.length() ,destination, 0);
		
		char[] packet;
		try {
			packet = constructPacket(new PrimaryTag(CirPacket.ACK, true, CirPacket.PULL_DATA), destination, flags);
		} catch (PacketSizeException e) {
			// Should never come in here
			e.printStackTrace();
			packet = null;
		}
		
		return packet;
	}
	
	/** Computes the CRC16 of a message, skipping a leading start byte (0xFE).
	 * The two bytes of the result are swapped.
	 * @return the byte-swapped crc, or -1 for an empty message.*/
	public static int computeCrc(char[] msg) {
		int crcLow = 0, crcHigh = 0, crc = 0;
		int ln;
		char prev_byte = (char) 0x00;
		int count = 0;
		
		// A leading 0xFE is skipped, so the CRC is the same whether or not the start byte is
		// passed in. A message of only 0xFE runs no steps and yields 0, while an empty one yields
		// -1.
		if(msg.length > 0 && ((char)msg[0]) == (char) 0xFE)
			count = 1;
		
		ln = msg.length;
		
		if (ln == 0) {
			crc = -1;
		} else {
			for (; count < ln; count++) {
				crc = crc16(crc, msg[count], prev_byte);
				prev_byte = msg[count];
			}
			// Swaps the two bytes, so 0xABCD becomes 0xCDAB.
			crcLow = crc & 0xff00;
			crcHigh = crc & 0x00ff;
			crcLow = crcLow >> 8;
			crcHigh = crcHigh << 8;
			crc = crcLow | crcHigh;
		}
		return crc;
	}

	/** Helper method used in CRC16 computation.
	 */
	private static int crc16(int crc, char d, char prev_byte) {
		int S_CRC;
		int M_CRC = crc;
		int short_c;
		int short_p;
		
		short_c = 0x000000ff & (char) d;
		// Each step folds in the current byte and also the previous byte shifted into the high
		// half. The first byte is paired with a previous byte of 0, even when a skipped 0xFE comes
		// before it.
		short_p = (((char) prev_byte) & 0x000000ff) << 8;
		
		// With bit 15 set, the shifted value is XORed with 0x8005. The bit shifted out above 15 is
		// removed by the mask on return.
		if ((M_CRC & 0x00008000) != 0) {
			S_CRC = (M_CRC << 1) ^ 0x00008005;
		} else {
			S_CRC = M_CRC << 1;
		}
		
		// & binds tighter than ^, so this is (0xFFFF & (S_CRC ^ short_c)) ^ short_p. short_p is at
		// most 0xFF00, so the result still fits in 16 bits.
		return (0x0000ffff & (S_CRC ^ short_c) ^ short_p);
		
	}

	/** Reads until dest is full, or throws if the stream ends first. */
	private static void readFully(InputStream in, byte[] dest) throws IOException {
		int done = 0;
		while(done < dest.length) {
			int count = in.read(dest, done, dest.length - done);
			if(count < 0)
				throw new IOException("Stream ended before the chunk was filled");
			done += count;
		}
	}

	/**
	 * This is the payload room per packet. Version 2 gets 2 fewer because its header is two chars
	 * longer.
	 */
	public static int getFullPacketPayloadSize() {
		switch(CIR.getInstance().getProtocolVersion()) {
		case 0x02:
			return 478;
		default:
			return 480;
		}
	}
}

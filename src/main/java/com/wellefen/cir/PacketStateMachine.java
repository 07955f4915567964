/*
 * Recognises one frame a byte at a time, tracking where the next byte falls: start marker, one
 * header byte, protocol byte, an app ID for version 2, two message-number bytes, tag, length,
 * payload, two CRC bytes and an end marker. Counters for long lengths and remaining payload bytes
 * live in fields across calls. The protocol guess is written into the CIR singleton, which is the
 * version CirPacket reads when parsing. A byte that breaks the expected layout sends the machine
 * to HOLDING_STATE, where it stays until reset is called.
 */
package com.wellefen.cir;

public class PacketStateMachine {

	public static final int START_STATE = 0;
	public static final int HOLDING_STATE = 1400;
	public static final int FINAL_STATE = 1300;
	/**
	 * Byte values, not states: the same start and end markers that CirPacket uses.
	 */
	public static final int START_MARKER = 254;
	public static final int TAG_SIZE_STATE = 600;
	public static final int MSG_NUM_HIGH_STATE = 400;
	public static final int MSG_NUM_LOW_STATE = 500;
	public static final int HIGH_TAG_SIZE_STATE = 700;
	public static final int LOW_TAG_SIZE_STATE = 800;
	public static final int HIGH_LENGTH_SIZE_STATE = 900;
	public static final int PAYLOAD_PUMP_STATE = 1000;
	public static final int CRC_HIGH_STATE = 1100;
	public static final int CRC_LOW_STATE = 1200;
	public static final int END_MARKER = 255;
	public static final int APP_ID_HIGH = 1600;
	public static final int APP_ID_LOW = 1700;
	public static final int PROTOCOL_BRANCH_STATE = 1800;
	public static final int BYTE_TWO_STATE = 200;

	private static final int LONG_LENGTH_VALUE = 0x80;
	private static final int SHORT_LENGTH_VALUE = 0x80;
	private static final int HIGH_TAG_VALUE = 0x80;
	private static final int HIGH_TAG_START = 0x1f;
	private static final int HIGH_TAG_END = 0x80;

	private int payloadLength = 0;
	/**
	 * Number of long-form length bytes still to read.
	 */
	private int stack = 0;
	private int state = START_STATE;
	/**
	 * Not cleared by reset, so it keeps the last guess.
	 */
	private int guessedProtocol = 0;

	public PacketStateMachine() {
		this.reset();
	}

	public int getGuessedProtocol() {
		return guessedProtocol;
	}

	public void reset() {
		this.stack = 0;
		this.payloadLength = 0;
		this.state = START_STATE;
	}

	public int getState() {
		return state;
	}

	/**
     * Takes the current stored state and the current input byte and sends it to the
     * transitionOnInput(int,int) method.
     * 
     * @param rawByte the current byte off of the microcontroller.
     * @return false if the machine fell into the holding state
     */
	public boolean transition(char rawByte) {
		state = this.transitionOnInput(rawByte, this.state);
		return this.state != HOLDING_STATE;
	}

	/**
	 * Take the current input and decide the state transition.
	 * 
	 * @param rawByte
	 *            the current byte off of the microcontroller.
	 * @return the new state.
	 */
	private int transitionOnInput(char rawByte, int state) {
		int retVal = HOLDING_STATE;
		// Signed byte: values from 0x80 up are negative, hence the casts and the & 0xFF masks
		// below.
		byte input = (byte)rawByte;
		switch (state) {
		case FINAL_STATE:
			retVal = FINAL_STATE;
			break;
		case START_STATE:
			if (input == (byte) PacketStateMachine.START_MARKER)
				retVal = BYTE_TWO_STATE;
			else
				retVal = HOLDING_STATE;
			break;
		case BYTE_TWO_STATE:
			retVal = PROTOCOL_BRANCH_STATE;
			break;
		case PROTOCOL_BRANCH_STATE:
			// The third byte is the protocol version; 2 selects the layout with a two-byte app ID.
			// The guess is pushed into CIR at once, which changes how CirPacket sizes and parses
			// frames.
			if (input == 2) {
				guessedProtocol = 2;
				CIR.getInstance().setProtocolVersion(guessedProtocol);
				retVal = APP_ID_HIGH;
			} else {
				guessedProtocol = 1;
				CIR.getInstance().setProtocolVersion(guessedProtocol);
				retVal = MSG_NUM_HIGH_STATE;
			}
			break;
		case APP_ID_HIGH:
			retVal = APP_ID_LOW;
			break;
		case APP_ID_LOW:
			retVal = MSG_NUM_HIGH_STATE;
			break;
		case MSG_NUM_HIGH_STATE:
			retVal = MSG_NUM_LOW_STATE;
			break;
		case MSG_NUM_LOW_STATE:
			retVal = TAG_SIZE_STATE;
			break;
		case TAG_SIZE_STATE:
			if ((input & HIGH_TAG_START) == HIGH_TAG_START) {
				retVal = HIGH_TAG_SIZE_STATE;
			} else {
				retVal = LOW_TAG_SIZE_STATE;
			}
			break;
		case HIGH_TAG_SIZE_STATE:
			if ((input & (byte) HIGH_TAG_VALUE) == (byte) HIGH_TAG_VALUE) {
				retVal = HIGH_TAG_SIZE_STATE;
			} else if ((~input & HIGH_TAG_VALUE) == HIGH_TAG_VALUE) {
				retVal = LOW_TAG_SIZE_STATE;
			}
			break;
		case LOW_TAG_SIZE_STATE:
			// With bit 7 set, the low seven bits count the length bytes that follow, which are
			// read big-endian in HIGH_LENGTH_SIZE_STATE: 0x82, 0x01, 0x2C gives 256 + 44 = 300.
			// With bit 7 clear, the byte is the length.
			if ((input & (byte) LONG_LENGTH_VALUE) != (byte) 0x00) {
				retVal = HIGH_LENGTH_SIZE_STATE;
				stack += (input & 0x7F);
			} else if ((~input & LONG_LENGTH_VALUE) != (byte) 0x00) {
				this.payloadLength = input;
				this.payloadLength = (input & ~SHORT_LENGTH_VALUE);
				retVal = PAYLOAD_PUMP_STATE;
			}
			break;
		case HIGH_LENGTH_SIZE_STATE:
			if ((stack & 0xFF) > 1) {
				payloadLength += (input & 0xFF) << (((stack - 1) & 0xFF) * 8);
				stack--;
				retVal = HIGH_LENGTH_SIZE_STATE;
			} else if ((stack & 0xFF) == 1) {
				stack--;
				payloadLength += (input & 0xFF);
				retVal = PAYLOAD_PUMP_STATE;
			}
			break;
		case PAYLOAD_PUMP_STATE:
			// Consumes payloadLength payload bytes; the byte that arrives once the count is zero
			// is the CRC high byte.
			if (payloadLength > 0) {
				payloadLength--;
				retVal = PAYLOAD_PUMP_STATE;
			} else if (payloadLength == 0) {
				retVal = CRC_HIGH_STATE;
			}
			break;
		case CRC_HIGH_STATE:
			retVal = CRC_LOW_STATE;
			break;
		case CRC_LOW_STATE:
			// After the two CRC bytes, the next byte must be 0xFF (-1 as a signed byte) to finish;
			// anything else leaves retVal at HOLDING_STATE.
			if (input == (byte)-1)
				retVal = FINAL_STATE;
			break;
		case HOLDING_STATE:
			// reset clears the counters, but this case still returns HOLDING_STATE, so the machine
			// stays in holding until the caller calls reset; FINAL_STATE is likewise kept for
			// every further byte.
			reset();
			break;
		}
		return retVal;
	}
}

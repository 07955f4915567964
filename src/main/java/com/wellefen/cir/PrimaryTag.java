package com.wellefen.cir;

/**
 * The tag that follows the message number: the header (0 NAK, 64 command, 128 ack, 192
 * indication) in bits 7 and 6, the constructed flag in bit 5 and the command in the low five
 * bits. Low five bits all set (0x1F) mean the command follows in base-128 chars, as
 * CirPacket.parseTag and PacketStateMachine read it.
 */
public class PrimaryTag {

	private static final int CONSTRUCTED = 0x20;

	private int header;
	private boolean constructed;
	private int command;

	public PrimaryTag(int header, boolean constructed, int command) {
		this.header = header;
		this.constructed = constructed;
		this.command = command;
	}

	public PrimaryTag(char[] tagChars) {
		this.header = tagChars[0] & 0xC0;
		this.constructed = (tagChars[0] & CONSTRUCTED) != 0;
		this.command = tagChars[0] & 0x1F;
		if (command == 0x1F && tagChars.length > 1) {
			command = 0;
			for (int i = 1; i < tagChars.length; i++) {
				command = (command << 7) | (tagChars[i] & 0x7F);
			}
		}
	}

	public int getHeader() {
		return header;
	}

	public void setHeader(int header) {
		this.header = header;
	}

	public int getCommand() {
		return command;
	}

	public void setConstructed(boolean constructed) {
		this.constructed = constructed;
	}

	public String getTagString() {
		int first = header | (constructed ? CONSTRUCTED : 0);
		if (command < 0x1F) {
			return "" + (char) (first | command);
		}
		StringBuilder sb = new StringBuilder();
		int c = command;
		sb.insert(0, (char) (c & 0x7F));
		c >>>= 7;
		while (c != 0) {
			sb.insert(0, (char) (0x80 | (c & 0x7F)));
			c >>>= 7;
		}
		sb.insert(0, (char) (first | 0x1F));
		return sb.toString();
	}
}

package com.wellefen.cir;

/**
 * The payload of a GET_STATION_LIST_MORE request: the list id (field 0x01) and the offset to
 * continue from in compressed BCD (field 0x02), laid out as getArtworkMore lays out its own.
 */
public class MoreRequest {

	private final String listId;
	private final int offset;

	public MoreRequest(String listId, int offset) {
		this.listId = listId;
		this.offset = offset;
	}

	public String assembleRequest() {
		String bcd = CirPacketFactory.encodeBaseTen(offset);
		return (char) 0x01 + CirPacketFactory.assembleLength(listId.length()) + listId
				+ (char) 0x02 + CirPacketFactory.assembleLength(bcd.length()) + bcd;
	}
}

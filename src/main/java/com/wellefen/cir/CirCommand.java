package com.wellefen.cir;

/**
 * A handler entry for CirPacket.registerAndHandle: it matches the tags with its header and
 * command, and hands their packets to its listener.
 */
public class CirCommand implements Comparable<PrimaryTag> {

	public interface PacketListener {
		void handle(CirPacket packet) throws Exception;
	}

	private final String name;
	private final PrimaryTag tag;
	private final PacketListener listener;

	public CirCommand(String name, PrimaryTag tag, PacketListener listener) {
		this.name = name;
		this.tag = tag;
		this.listener = listener;
	}

	/**
	 * 0 when the other tag has this command's header and command; the constructed flag is not
	 * compared.
	 */
	@Override
	public int compareTo(PrimaryTag other) {
		int diff = tag.getHeader() - other.getHeader();
		return diff != 0 ? diff : tag.getCommand() - other.getCommand();
	}

	public PacketListener getPacketLisetener() {
		return listener;
	}

	public String getName() {
		return name;
	}
}

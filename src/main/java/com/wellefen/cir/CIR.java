package com.wellefen.cir;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the CIR link that packets are built and parsed against: the protocol version
 * (set from each received frame by PacketStateMachine), the app id, the outgoing message
 * counter and the last incoming message number, and the registered commands.
 */
public class CIR {

	private static CIR instance;

	private int protocolVersion = 1;
	/** The id the kit's maker assigns to an app; none is known, so 0. */
	private final int appId = 0;
	private int messageNumber = 0;
	private int lastReceivedNumber = -1;
	private final List<CirCommand> commands = new ArrayList<CirCommand>();

	public static synchronized CIR getInstance() {
		if (instance == null) {
			instance = new CIR();
		}
		return instance;
	}

	public synchronized int getProtocolVersion() {
		return protocolVersion;
	}

	public synchronized void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public int getAppId() {
		return appId;
	}

	/**
	 * A two-byte counter, one number per packet built, from 0 up to 0xFFFF and round again.
	 */
	public synchronized int getNewMessageNumber() {
		int number = messageNumber;
		messageNumber = (messageNumber + 1) & 0xFFFF;
		return number;
	}

	/**
	 * Refuses a number equal to the last one received: the same frame sent twice.
	 */
	public synchronized boolean registerMessageNumber(int number) {
		boolean isNew = number != lastReceivedNumber;
		lastReceivedNumber = number;
		return isNew;
	}

	public List<CirCommand> getCommands() {
		return commands;
	}

	/**
	 * The app talks to the kit through its own connector and marks no CIR link up, so
	 * registerAndHandle runs only CONNECT listeners.
	 */
	public boolean isConnected() {
		return false;
	}

	/**
	 * The SDK has no link of its own to write to, so nothing is sent.
	 */
	public boolean sendDelegate(char[] packet) {
		return false;
	}
}

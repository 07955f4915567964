/*
 * Keeps one Bluetooth RFCOMM link to a device and reports its life cycle to a Handler. connect
 * hands a one-device set to a background SerialThread, which waits for devices, tries to open a
 * socket, then feeds incoming bytes through a PacketStateMachine and posts each finished packet as
 * a read message. The outer state is guarded by this object's lock, and the socket and streams by
 * the thread's own lock. Writes go out only in the connected state, and shutdown marks itself
 * first so the read failure it causes is not reported as a lost link.
 */
package com.quadetia.android.lib.wellefen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.R;
import com.wellefen.cir.PacketStateMachine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the Bluetooth SPP (serial) connector
 */
public class BluetoothSerialConnector {
	/**
	 * Service record UUID passed to both service-record socket methods in connectTo.
	 */
	private static final UUID BluetoothSerialConnector_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final BluetoothAdapter bluetoothAdapter;
	private static final Logger logger = Logger
			.getLogger("BluetoothSppConnector");
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	private final Handler handler;
	private int state;
	/**
	 * Set by shutdown and cleared by connect; while it is set, connectionLost sends nothing.
	 */
	private boolean isShuttingDown;
	private final SerialThread serialThread;
	/**
	 * Milliseconds the reader sleeps between polls while no input is available.
	 */
	private int packetWait;

	public BluetoothSerialConnector(final Context context,
			final Handler handler, final int packetWaitTime) {
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		this.state = STATE_NONE;
		this.handler = handler;
		this.packetWait = packetWaitTime;
		this.serialThread = new SerialThread(context);
		serialThread.start();
	}

	private synchronized void setState(final int state) {
		logger.info("setState() " + this.state + " -> " + state);
		this.state = state;
	}

	public synchronized int getState() {
		return state;
	}

	/**
	 * Initiates a connection to bluetooth device
	 * 
	 * @param device
	 * @throws IOException
	 */
	public synchronized void connect(final BluetoothDevice device)
			throws IOException {
		// Cleared first so that a later read failure on the new link is reported as lost again.
		this.isShuttingDown = false;
		serialThread.disconnect();
		Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
		devices.add(device);
		serialThread.connect(devices);
		setState(STATE_CONNECTING);
		handler.sendEmptyMessage(WellefenService.MESSAGE_BT_CONNECTING);
	}

	/**
	 * indicates that a connection has been made
	 * 
	 * @param device
	 */
	private void connected(final BluetoothDevice device) {
		setState(STATE_CONNECTED);
		// Send the name of the connected device to the handler
		Message msg = handler.obtainMessage(WellefenService.MESSAGE_BT_CONNECTED);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getName());
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public synchronized void shutdown() {
		logger.info("shutdown...");
		isShuttingDown = true;
		// Closing the streams makes the reader's next stream call fail; because isShuttingDown is
		// already true, that failure posts no lost message.
		serialThread.disconnect();
		serialThread.shutdown();
		setState(STATE_NONE);
		handler.sendEmptyMessage(WellefenService.MESSAGE_BT_DISCONNECTED);
	}

	/**
	 * writes a byte array to the bluetooth connection
	 * 
	 * @param packet
	 */
	public void write(final byte[] packet) {
		// Only write while connected
		synchronized (this) {
			// Only the state check holds this lock, so a slow socket write never blocks connect,
			// shutdown or state queries.
			if (state != STATE_CONNECTED) {
				return;
			}
		}
		serialThread.write(packet);
	}

	/**
	 * Writes a character array to the bluetooth connection
	 * 
	 * @param data
	 */
	public void write(char[] data) {
		// Only write while connected
		synchronized (this) {
			if (state != STATE_CONNECTED) {
				return;
			}
		}
		byte[] packet = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// Keeps only the low 8 bits of each char, so 'A' (0x0041) becomes 0x41 and 0x0141 also
			// becomes 0x41.
			packet[i] = (byte) (data[i] & 0x00FF);
		}
		serialThread.write(packet);
	}

	/**
	 * connection failed
	 */
	private void connectionFailed() {
		setState(STATE_NONE);
		Message msg = handler.obtainMessage(WellefenService.MESSAGE_BT_FAILED);
		handler.sendMessage(msg);
	}

	/**
	 * Connection lost
	 */
	private synchronized void connectionLost() {
		// Reached from the reader after an IOException; skipped during shutdown so a deliberate
		// close is not reported as a lost link.
		if (!isShuttingDown) {
			setState(STATE_NONE);
			Message msg = handler.obtainMessage(WellefenService.MESSAGE_BT_LOST);
			handler.sendMessage(msg);
		}
	}

	/**
	 * thread to handle the bluetooth SPP serial connection
	 */
	private class SerialThread extends Thread {
		/**
		 * Monitor on which run waits until connect supplies a non-empty device set.
		 */
		private final Object latch = new Object();

		private volatile boolean isRunning;
		private final Context context;
		private BluetoothSocket btSocket;
		private InputStream btIn;
		private OutputStream btOut;
		private Set<BluetoothDevice> devices;

		SerialThread(final Context context) {
			this.isRunning = true;
			this.context = context.getApplicationContext();

		}

		public void connect(final Set<BluetoothDevice> devices) {
			synchronized (latch) {
				this.devices = devices;
				logger.info("set devices, notifying thread");
				latch.notifyAll();
			}
		}

		@Override
		public void run() {
			while (isRunning) {
				BluetoothSocket btSocket;
				Set<BluetoothDevice> ds;
				synchronized (latch) {
					// Loops because wait may return without a notify; an interrupt, as sent by
					// shutdown, ends the thread.
					while (devices == null || devices.isEmpty()) {
						try {
							latch.wait();
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							return;
						}
						if (interrupted()) {
							return;
						}
					}
					// devices is not cleared afterwards, so after a failed attempt or a lost
					// connection the loop tries the same set again.
					ds = devices;

				}
				boolean isConnected = false;
				// Scroll through the devices
				for (BluetoothDevice d : ds) {
					try {
						logger.info("attempting to connect to " + d.getName()
								+ " at " + d.getAddress());
						// connectTo returns null instead of throwing when every method fails, and
						// the loop then moves on to the next device.
						btSocket = connectTo(d);
						if (btSocket != null) {
							try {
								synchronized (this) {
									// Under the thread's lock, the previous socket and streams are
									// closed before the new ones are installed, so write never
									// sees a half-swapped pair.
									disconnect();
									this.btSocket = btSocket;
									btOut = this.btSocket.getOutputStream();
									btIn = this.btSocket.getInputStream();
									isConnected = true;
								}
								connected(d);
								break;
							} catch (IOException e) {
								logger.warning(e.getClass().getSimpleName()
										+ " caught getting socket input or output stream: "
										+ e.getMessage());
							}
						}
					} catch (IOException e) {
						logger.severe(e.getClass().getSimpleName()
								+ " caught connecting to the bluetooth socket: "
								+ e.toString());
					}

				}
				if (isConnected) {
					// Stays in this call until the stream fails or the thread is interrupted; the
					// outer loop then runs again.
					read(btIn);
				} else {
					// spp connection failed
					BluetoothSerialConnector.this.connectionFailed();
					// This is the field, which is set only on success, so it closes the socket
					// left from an earlier connection.
					if (this.btSocket != null) {
						try {
							this.btSocket.close();
						} catch (IOException e2) {
							logger.severe("unable to close socket during connection failure"
									+ e2);
						}
					}

				}
			}
		}

		public void shutdown() {
			isRunning = false;
			// The interrupt wakes the latch wait or the reader's sleep; with isRunning false, the
			// outer loop then exits.
			interrupt();
		}

		/**
		 * connect to a bluetooth SPP serial device
		 * 
		 * @param d
		 * @return
		 * @throws IOException
		 */
		private BluetoothSocket connectTo(BluetoothDevice d)
				throws IOException {
			// Discovery is stopped before connecting, and each attempt then waits 3.5 s; an
			// interrupt during the wait only restores the flag, and connecting continues.
			bluetoothAdapter.cancelDiscovery();
			try {
				logger.warning("sleeping before connect...");
				Thread.sleep(3500);
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
			}
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			// The method name saved by the last attempt; an empty value means no preference, so
			// all three methods are tried in order.
			String connectMethod = prefs.getString(context
					.getString(R.string.wellefen_spp_connect_method), "");
			BluetoothSocket btSocket = null;
			boolean isConnected = false;
			logger.info("socket connecting...");

			// Each block runs when the saved name is empty or names it; a block clears the name
			// before trying, so a failure lets the later blocks run. For example, a saved
			// createRfcommSocketToServiceRecord skips this block, and if it then fails, the
			// cleared name lets the insecure method run and be saved on success.
			if ((connectMethod.contentEquals(""))
					|| connectMethod.contentEquals("createRfcommSocket")) {
				if (!Build.MODEL.contentEquals("SPH-D710")) {
					connectMethod = ""; // clear if we try
					// Any exception here, reflective or I/O, closes the partly opened socket and
					// falls through to the next method.
					try {
						// try the alternate method for other phones
						final Method m = d.getClass().getMethod(
								"createRfcommSocket", new Class[] { int.class });
						logger.info("connecting using createRfcommSocket");
						btSocket = (BluetoothSocket) m
								.invoke(d, Integer.valueOf(1));
						btSocket.connect();
						isConnected = true;
						connectMethod = "createRfcommSocket";
					} catch (Exception e) {
						// failed
						closeSocket(btSocket);
					}
				}
			}
			if (!isConnected) {
				if (connectMethod.contentEquals("")
						|| connectMethod
								.contentEquals("createRfcommSocketToServiceRecord")) {
					connectMethod = "";// clear if we try
					try {
						btSocket = d
								.createRfcommSocketToServiceRecord(BluetoothSerialConnector_UUID);
						logger.info("connecting using createRfcommSocketToServiceRecord");
						btSocket.connect();
						isConnected = true;
						connectMethod = "createRfcommSocketToServiceRecord";
					} catch (IOException ioe) {
						// failed.. keep trying
						closeSocket(btSocket);
					}
				}
			}
			if (!isConnected) {
				// if none of the methods connected
				if (connectMethod.contentEquals("")
						|| connectMethod
								.equals("createInsecureRfcommSocketToServiceRecord")) {
					// Reflection failures here are ignored without closing the socket; only an
					// IOException from connect closes it.
					try {
						// Insecure..
						Method m = d
								.getClass()
								.getMethod(
										"createInsecureRfcommSocketToServiceRecord",
										new Class[] { UUID.class });
						logger.info("connecting using createInsecureRfcommSocketToServiceRecord");
						btSocket = (BluetoothSocket) m.invoke(d,
								BluetoothSerialConnector_UUID);
						btSocket.connect();
						isConnected = true;
						connectMethod = "createInsecureRfcommSocketToServiceRecord";
					} catch (NoSuchMethodException e) {

					} catch (IllegalAccessException e) {

					} catch (InvocationTargetException e) {

					} catch (IOException e) {
						closeSocket(btSocket);
					}
					if (!isConnected) {
						// Clearing a failed name makes the next attempt start over with all
						// methods.
						connectMethod = "";
					}
				}
			}
			// save the preferred method so we don't have to loop when we can..
			prefs.edit()
					.putString(
							context.getString(R.string.wellefen_spp_connect_method),
							connectMethod).commit();
			logger.info("saved preferred connect method " + connectMethod
					+ " to prefs");
			logger.info("connected");

			// The name above is saved whether or not a method succeeded, so an empty name is
			// stored after a total failure.
			return isConnected ? btSocket : null;
		}

		private void closeSocket(final BluetoothSocket socket) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		/**
		 * encapsulates logic to read incoming packets from the bluetooth connection
		 * 
		 * @param btIn
		 */
		private void read(final InputStream btIn) {
			// A packet is flushed once the count reaches 500, so at most 500 bytes are stored in
			// either buffer size.
			byte[] buffer = new byte[1024];
			int bytes = 0;
			PacketStateMachine psm = new PacketStateMachine();
			boolean stateProgress = false;
			while (true) {
				// interrupted() also clears the flag, so after shutdown the outer loop relies on
				// isRunning to stop.
				if (interrupted()) {
					return;
				}

				try {
					// Read from the InputStream

					while (btIn.available() == 0) {
						// Wait packetWait ms for the next packet while nothing is there to read
						try {
							// Polls available() rather than blocking in read, so the interrupt
							// check above and this sleep can end the reader.
							Thread.sleep(packetWait);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							return;
						}
					}
					byte input = (byte) btIn.read();// reading 1 byte at a
													// time...
					stateProgress = psm.transition((char) input);

					if (stateProgress) {
						// Only bytes the state machine accepts are stored; a rejected byte resets
						// the machine and is dropped.
						buffer[bytes++] = input;
					} else if (stateProgress == false) {
						// bad packet, reset
						psm.reset();
					}

					// max out at 500 bytes
					if (psm.getState() == PacketStateMachine.FINAL_STATE
							|| bytes >= 500) {
						// now send the packet we read to the handler
						handler.obtainMessage(WellefenService.MESSAGE_READ,
								bytes, -1, buffer).sendToTarget();
						// After posting the count as arg1 and the array as obj, the state machine
						// is reset and a fresh array replaces the sent one, so the handler's bytes
						// are not overwritten. For example, 500 accepted bytes without a final
						// state go out as one 500-byte packet.
						psm.reset();

						bytes = 0;
						buffer = new byte[500];

					}
				} catch (IOException e) {
					// Any read failure, including streams closed by disconnect, ends the reader
					// and returns control to run.
					connectionLost();
					logger.log(Level.SEVERE, e.getClass().getSimpleName()
							+ " caught in main read loop: " + e.getMessage(), e);
					break;
				}
			}

		}

		/**
		 * writes a byte array to the output stream
		 * 
		 * @param buffer
		 */
		private void write(final byte[] buffer) {
			OutputStream out;
			// Create temporary reference to the OutputStream
			synchronized (this) {
				// Only the reference is read under the lock, so the write itself does not hold up
				// disconnect.
				out = btOut;
			}

			try {
				out.write(buffer);

				logger.info("wrote " + buffer.length + " to socket output stream");
				// Share the sent message with the handler
				Message msg = handler.obtainMessage(WellefenService.MESSAGE_WRITE,
						buffer.length, -1, buffer);
				// The written bytes are echoed to the handler with their count as arg1.
				msg.sendToTarget();
			} catch (IOException e) {
				// A write failure is only logged; the connection state is not changed here.
				logger.severe(e.getClass().getSimpleName() + " during write"
						+ e);
			}
		}

		/**
		 * Synchronized with the socket swap in run and the stream read in write; close failures
		 * are ignored so every resource still gets a close attempt.
		 */
		public synchronized void disconnect() {
			logger.info("disconnecting from bluetooth device...");
			if (btIn != null) {
				try {
					btIn.close();
				} catch (IOException e) {
				}
			}
			if (btOut != null) {
				try {
					btOut.close();
				} catch (IOException e) {
				}
			}
			if (btSocket != null) {
				try {
					btSocket.close();
				} catch (IOException e) {
				}
			}
			logger.info("disconnected!");
		}

	}

}

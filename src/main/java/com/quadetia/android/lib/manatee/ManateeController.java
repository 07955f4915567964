package com.quadetia.android.lib.manatee;

import com.quadetia.android.lib.api.QuadetiaClient;
import com.quadetia.android.lib.api.manatee.ManateeClient;
import com.quadetia.android.lib.manatee.tasks.ReadSocketTask;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.lib.util.scheduler.TaskScheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

/**
 * The driver class that houses all of the state and information regarding a connection to the
 * Manatee server. This class utilizes a single-instance paradigm to allow housing of a static
 * {@link ManateeController} that is created when the class is initialized and returned by
 * {@link #getInstance()}.
 * <br><br>
 * Warning: If at any point while using {@link ManateeController} you find that you need a
 * non-singleton form of it, you should determine if that's really necessary. Keeping a single
 * instance is all but required when dealing with a network connection like this.
 */
public class ManateeController {

	private static final Logger logger = Logger.getLogger(ManateeController.class.getName());

	// The single instance of this Controller class that will persist for the duration of the
	// application
	private static final ManateeController instance = ManateeController.instantiate();
	
	/**
	 * The previousTaskIndex member holds the index that will be handed out to
	 * the next task set to the {@link TaskScheduler}s that we run. We use this
	 * to ensure no two Tasks in the system have the same ID.
	 */
	private final AtomicLong previousTaskIndex = new AtomicLong(0);

	// The parser and its callback mechanisms
	private final ManateeParserCallback parserCallback = new ManateeParserCallback();

	/**
	 * The socketScheduler is the TaskScheduler that we use to run the tasks 
	 * which read from the socket connection. To learn more about the
	 * function of these tasks, see {@link ReadSocketTask}.
	 */
	private final TaskScheduler<ManateeMessage> socketScheduler =
		TaskScheduler.newSingleThreadedScheduler(
			ManateeController.class.getSimpleName() + ".SocketScheduler"
		);
	
	/**
	 * The messageScheduler is used for Tasks which do not produce a
	 * {@link ManateeMessage} result, such as {@link StartSocketTask} below.
	 */
	private final TaskScheduler<Void> messageScheduler = 
		TaskScheduler.newSingleThreadedScheduler(
			ManateeController.class.getSimpleName() + ".MessageScheduler"
		);

	/** 
	 * The Manatee Socket; starts disconnected and is opened by
	 * {@link #startSocket()}. Access is synchronized on this controller.
	 */
	@GuardedBy("this")
	private Socket manateeSocket;

	/**
	 * The one reader of the socket's input, made with the socket: each {@link ReadSocketTask}
	 * goes on from the lines the previous one left in its buffer.
	 */
	@GuardedBy("this")
	private BufferedReader manateeReader;

	/**
	 * Default constructor set to private to enforce singleton state.
	 */
	private ManateeController() {
	}

	/**
	 * Starts off the static creation of the {@link ManateeController} singleton.
	 * This sets up the scheduler and callback infrastructure for the singleton.
	 * This also starts off the first {@link StartSocketTask}, which will connect
	 * us to the Manatee server.
	 */
	private static ManateeController instantiate() {

		// Static fields initialize in textual order, so the logger above already exists here.
		// StartSocketTask reaches the controller through getInstance() rather than this local.
		// When it runs on another thread, class initialization makes that call wait until this
		// method has returned and the field is set.
		ManateeController controller = new ManateeController();

		// Get the controller's schedulers initialized.
		controller.initSchedulers();

		// Fire off the first start socket task on the messageScheduler.
		long taskID = controller.getNextTaskIndex();
		// Callbacks are registered before the first task is queued, so the result of the first
		// ReadSocketTask, which this start task queues, already reaches the parser. The start task
		// gets ID 0 from a fresh counter.
		controller.sendMessage(taskID, new StartSocketTask.Factory(taskID));

		return controller;
	}
	
	/**
	 * Accessor for the static instance of {@link ManateeController}.
	 */
	public static ManateeController getInstance() {
		return instance;
	}
	
	public final Long getNextTaskIndex() {
		// getAndIncrement hands out the value from before the increment: 0, then 1, then 2. One
		// counter serves both schedulers, so IDs stay unique across them.
		return previousTaskIndex.getAndIncrement();
	}
	
	/**
	 * Hooks in the {@link ManateeParserCallback} to handle all return values
	 * from the "socket" {@link TaskScheduler}.
	 */
	private void initSchedulers() {
		// Only the socket scheduler is hooked up; results of message scheduler tasks are Void and
		// reach no observer.
		this.socketScheduler.registerCallback(TaskScheduler.Callbacks.TASK_RESULT, parserCallback);
	}

	/** 
	 * Connects to the Manatee server corresponding to the current Manatee
	 * Client we're using. If this Socket connection has already been opened,
	 * the call to this method will have no effect.
	 */ 
	protected synchronized void startSocket() {
		// The null check runs under the controller lock, so concurrent calls open at most one
		// socket. If the Socket constructor throws, the field stays null and a later call tries
		// again.
		if(this.manateeSocket == null) {
			
			QuadetiaClient client = new ManateeClient();
			
			try {
				// Get a connection to the manatee server, or to the host:port the
				// quadetia.relay setting names.
				final String relay = System.getProperty("quadetia.relay", client.getEndpoint() + ":" + client.getPort());
				this.manateeSocket = new Socket(
					relay.substring(0, relay.lastIndexOf(':')),
					Integer.parseInt(relay.substring(relay.lastIndexOf(':') + 1))
				);
				if(!this.manateeSocket.isConnected()) {
					throw new IOException("Manatee socket could not connect!");
				}
				this.manateeReader = new BufferedReader(new InputStreamReader(this.manateeSocket.getInputStream()));
			} catch(Exception ex) {
				// Failure is only logged; callers learn of it when the stream getters return null.
				logger.log(Level.SEVERE,
					this.getClass().getSimpleName() + ": Unable to connect to " +
					"Manatee; aborting.", ex
				);
			}
		}
	}

	/**
	 * Checks whether the message scheduler is still usable, i.e. it is neither
	 * shut down nor in an error state.
	 * 
	 * @return whether or not the message scheduler is still running
	 */
	public boolean isConnected() {
		// The socket is not consulted, so this can be true while no socket is open.
		return !this.messageScheduler.getState().equals(TaskScheduler.State.SHUTDOWN) 
			&& !this.messageScheduler.getState().equals(TaskScheduler.State.ERROR);
	}

	/**
	 * Queues a new Task into the {@link TaskScheduler}. A Manatee message
	 * should be supplied with a Task ID that does not exist in the 
	 * {@link ManateeController}; the singleton already provides methods for how
	 * to do this.
	 * 
	 * @param taskID
	 *            The ID that this new Task should be labeled by.
	 * @param msg
	 *            The factory building the message task.
	 */
	public void sendMessage(long taskID, TaskFactory<Void> msg) {
		// When not connected the task is dropped without notice, and the ID already taken from the
		// counter goes unused.
		if(this.isConnected()) {
			this.messageScheduler.addTask(taskID, msg);
		}
	}
	
	/**
	 * Queues a new reading task into the {@link TaskScheduler}. 
	 * 
	 * @param taskID
	 *            The ID that this new Task should be labeled by. This should
	 *            be an ID which no other Task currently uses in the 
	 *            {@link ManateeController}.
	 */
	public void queueReader(long taskID, TaskFactory<ManateeMessage> msg) {
		// Same silent drop as sendMessage when not connected.
		if(this.isConnected()) {
			this.socketScheduler.addTask(taskID, msg);
		}
	}
	
	/**
	 * Attaches a new configured Observer to the controller's
	 * {@link ManateeParserCallback}.
	 * 
	 * @param observer
	 *            The observer which should receive future parser events from
	 *            the socket.
	 */
	public void attachSocketObserver(ManateeParseObserver observer) {
		this.parserCallback.attachObserver(observer);
	}
	
	/**
	 * Removes the given Parser Observer from this controller, so that it no
	 * longer receives parser events.
	 */
	public void detatchSocketObserver(ManateeParseObserver observer) {
		this.parserCallback.detatchObserver(observer);
	}

	/**
	 * Attempts to cleanly shutdown the ManateeController. This will send the
	 * shutdown requests to both of the {@link TaskScheduler}s that drive 
	 * information to the controller.
	 */
	public void requestShutdown() {
		// Both schedulers are asked in turn; each call only requests shutdown. The socket is then
		// closed, which also closes the stream under its reader.
		this.socketScheduler.requestShutdown();
		this.messageScheduler.requestShutdown();
		synchronized(this) {
			if(this.manateeSocket != null) {
				try {
					this.manateeSocket.close();
				} catch(IOException ex) {
					logger.log(Level.WARNING,
						this.getClass().getSimpleName() + ": Unable to close the Manatee socket.", ex
					);
				}
				this.manateeSocket = null;
				this.manateeReader = null;
			}
		}
	}
	
	/**
	 * Returns the reader of the stream from the Manatee server, or null if the socket never
	 * connected.
	 */
	public synchronized BufferedReader getManateeReader() {
		return this.manateeReader;
	}

	/**
	 * Returns a stream that should be written to in order to send information
	 * directly to the Manatee server, or null if the socket is not connected.
	 * <br><br>
	 * Warning: {@link Socket#isConnected()} will still return true even when
	 * the {@link InputStream} or {@link OutputStream} returned here is invalid.
	 * In other words, just because you get a valid-looking object from these
	 * methods doesn't mean it'll be alright; programmatic care should be taken
	 * at all times. See {@link Socket#getOutputStream()} for more information.
	 */
	public synchronized OutputStream getManateeWriteStream() throws IOException {
		return (this.manateeSocket != null && this.manateeSocket.isConnected())
				? this.manateeSocket.getOutputStream()
				: null;
	}

	/**
	 * The StartSocketTask kicks off a new connection to the {@link Socket} 
	 * which talks back to the Manatee server, and then queues the first
	 * {@link ReadSocketTask}.
	 */
	private static class StartSocketTask extends Task<Long, Void> {
	
		private StartSocketTask(Long taskID) {
			super(taskID);
		}
	
		/*
		 * (non-Javadoc)
		 * @see com.quadetia.android.lib.util.scheduler.Task#doWork(java.lang.Object)
		 */
		@Override
		protected Void doWork(Long input) throws Exception {
			// The task is a static class, so it reaches the controller only through the singleton.
			final ManateeController controller = ManateeController.getInstance();
			
			controller.startSocket();
			
			ManateeController.logger.severe(
				this.getClass().getSimpleName() + ": Successfully started a " +
				"socket connection."
			);
			
			// Queue a Task which reads from the socket; its results are
			// handled by the ManateeParserCallback.
			long taskID = controller.getNextTaskIndex();
			// The reader is queued even if startSocket failed, so it may get null from
			// getManateeReader().
			controller.queueReader(taskID, new ReadSocketTask.Factory(taskID));
			
			return null;
		}
		
		/**
		 * Builds {@link StartSocketTask}s for you when you require them.
		 */
		public static class Factory implements TaskFactory<Void> {

			private final Long input;

			public Factory(Long input) {
				this.input = input;
			}

			/* (non-Javadoc)
			 * @see com.quadetia.android.lib.util.scheduler.TaskFactory#build()
			 */
			@Override
			public synchronized StartSocketTask build() {
				// Every task built by one factory carries the ID it was created with.
				return new StartSocketTask(this.input);
			}
		}
	}

}

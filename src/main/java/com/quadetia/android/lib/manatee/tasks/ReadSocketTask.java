package com.quadetia.android.lib.manatee.tasks;

import com.quadetia.android.lib.manatee.ManateeController;
import com.quadetia.android.lib.manatee.ManateeMessage;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;

import java.io.BufferedReader;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Provides the means for synchronously reading from the open socket and parsing
 * the JSONObject into a ManateeMessage.
 */
public class ReadSocketTask extends Task<Long, ManateeMessage>
{
	private static final Logger logger = Logger.getLogger(ReadSocketTask.class.getName());
	
	private static final long TIMEOUT_DURATION = 30000; // 30 seconds
	
    private ReadSocketTask(Long input) {
        super(input);
    }

    /** 
     * Do (synchronous) work parsing the JSON out of the socket. Note this
     * will block the worker thread until a new message arrives.
     */
    @Override
    protected ManateeMessage doWork(Long input) throws Exception
    {	
    	ManateeController controller = ManateeController.getInstance();
    	BufferedReader in = controller.getManateeReader();
        // Block on read on a background thread.
        String msg = null;

        // Keep reading until a message arrives or the connection/thread ends.
        while(controller.isConnected() && !Thread.interrupted())
        {
        	// Blocks until a full line arrives. At end of stream it returns null: the server has
        	// closed the connection, and no more lines will come.
        	msg = in.readLine();
        	if(msg == null) {
        		break;
        	}
        	if(msg != null)
        	{
        		logger.severe(this.getClass().getSimpleName() + ": Received message: " + msg);
        		
        		// The next reader is queued before this line is parsed, so reading continues even
        		// if the JSON parse or message build below throws.
        		long taskID = controller.getNextTaskIndex();
        		controller.queueReader(taskID, new ReadSocketTask.Factory(taskID));
        		
        		JSONObject msgJson = new JSONObject(msg);
        		return ManateeMessage.buildFromJSON(msgJson);
        	}
        }
        
        // Reached at end of stream or after a disconnect or interrupt. No further reader is
        // queued on this path.
        throw new InterruptedException("Thread is no longer active; aborting.");
    }

    /**
     * Implementation of the TaskFactory to allow ReadSocketTask to be built by
     * the Scheduler. Build all needed input in the constructor, and build
     * the necessary Task in the build() call.
     */
    public static class Factory implements TaskFactory<ManateeMessage> {
        private final Long input;

        public Factory(Long input) {
            this.input = input;
        }

        /** {@inheritDoc} */
        public synchronized ReadSocketTask build() {
            return new ReadSocketTask(input);
        }
    }
}

package com.quadetia.android.lib.manatee.tasks;

import com.quadetia.android.lib.api.manatee.commands.Identify;
import com.quadetia.android.lib.api.manatee.commands.Subscribe;
import com.quadetia.android.lib.manatee.ManateeController;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;

import java.io.PrintWriter;
import java.util.logging.Logger;

/**
 * Provides an asynchronous implementation of sending a Manatee connection
 * request. The connection is completed in two steps -- first the 'identify'
 * command is sent and second, the 'subscribe' command is sent.
 */
public class ConnectTask extends Task<Long, Void>
{
	private static final Logger logger = Logger.getLogger(ConnectTask.class.getName());
	
    private final String sessionID;
    private final long userID;
    private final String subID;

    /**
     * Only Factory builds this task. The input value is handed to Task and is not read by doWork.
     */
    private ConnectTask(Long input, String sessionID, long userID, String subID) {
        super(input);

        this.sessionID = sessionID;
        this.userID = userID;
        this.subID = subID;
    }

    @Override
    protected Void doWork(Long input) throws Exception {
        ManateeController controller = ManateeController.getInstance();
        // Autoflush is on, so each println pushes its command out at once. The writer is not
        // closed here, which leaves the controller's stream open for later tasks.
        PrintWriter out = new PrintWriter(controller.getManateeWriteStream(), true);

        // First attempt to identify.
        Identify idCmd = new Identify(sessionID, userID);
        logger.severe(this.getClass().getSimpleName() + ": Attempting to Identify with Manatee");
        // Identify always goes out before Subscribe on the same stream, back to back, with no
        // reply read in between.
        out.println(idCmd.toString());
        out.flush();

        // Now, let's subscribe.
        Subscribe subCmd = new Subscribe(subID);
        logger.severe(this.getClass().getSimpleName() + ": Attempting to Subscribe to channel(s): " + subCmd.toString());
        out.println(subCmd.toString());
        out.flush();

        // A null result only means both lines were handed to the writer, not that the server
        // accepted them.
        return null;
    }

    /**
     * Implementation of the TaskFactory to allow ConnectTask to be built by
     * the Scheduler. Build all needed input in the constructor, and build
     * the necessary Task in the build() call.
     */
    public static class Factory implements TaskFactory<Void> {
        private final Long input;
        private final String sessionID;
        private final long userID;
        private final String subID;

        public Factory(Long input, String sessionID, long userID, String subID) {
            this.input = input;
            this.sessionID = sessionID;
            this.userID = userID;
            this.subID = subID;
        }

        /** {@inheritDoc} */
        public synchronized ConnectTask build() {
            return new ConnectTask(input, sessionID, userID, subID);
        }
    }
}

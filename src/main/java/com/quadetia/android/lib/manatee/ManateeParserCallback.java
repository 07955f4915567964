/*
 * Takes each result from the socket scheduler's reading tasks, unwraps the ManateeMessage and
 * passes it by command to every attached ManateeParseObserver. If the result can't be had, the
 * failure is logged and the call returns without notifying anyone; only an interruption is
 * rethrown to the caller. PUSH messages are further split by type, and a SUBINFO_CHANGE builds a
 * QueueSong from nested JSON before notifying. The observer list is shared by attach, detach and
 * every dispatch loop.
 */
package com.quadetia.android.lib.manatee;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.queue.QueueSong;
import com.quadetia.android.lib.util.CallbackManager;
import com.quadetia.android.lib.util.scheduler.TaskResult;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ManateeParserCallback implements CallbackManager.Callback<TaskResult<ManateeMessage>> {

	private static final Logger logger = 
		Logger.getLogger(ManateeParserCallback.class.getName());

	/**
	 * Observers are called in the order they were attached; an observer attached twice gets each
	 * event twice, and one detach removes only its first entry.
	 */
	private final ArrayList<ManateeParseObserver> observers = 
		new ArrayList<ManateeParseObserver>();
	
	public void attachObserver(ManateeParseObserver observer) {
		this.observers.add(observer);
	}
	
	public void detatchObserver(ManateeParseObserver observer) {
		this.observers.remove(observer);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.quadetia.android.lib.util.CallbackManager.Callback#call(java.lang.Object)
	 */
	@Override
	public void call(TaskResult<ManateeMessage> result) 
			throws InterruptedException {
		/*
		 * Get the result of this Task, if possible. We need to also worry about
		 * getting errors like cancellations and such, so we'll log those and
		 * abort the call as soon as they happen.
		 */
		final ManateeMessage msg;
		// Every failure branch returns before the switch, so msg is always assigned when dispatch
		// runs.
		try {
			msg = result.getResult();
		} catch (TimeoutException tE) {
			logger.log(Level.SEVERE, this.getClass().getSimpleName() + 
				": Received an unready result; aborting.", tE
			);
			return;
		} catch (CancellationException cE) {
			logger.log(Level.SEVERE, this.getClass().getSimpleName() +
				": The ReadSocketTask was erroneously canceled; aborting.", cE
			);
			return;
		} catch (ExecutionException eE) {
			logger.log(Level.SEVERE,
				this.getClass().getSimpleName() + ": A Task failed with " + 
				"exception of type: [" + eE.getClass().getSimpleName() + "]; " +
				"aborting.", eE
			);
			return;
		} catch (InterruptedException e) {
			// Pass the interruption on to the caller.
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE,
				this.getClass().getSimpleName() + ": A Task failed with " + 
				"exception of type: [" + e.getClass().getSimpleName() + "]; " +
				"aborting.", e
			);
			return;
		}
	
		/*
		 * At this point, the result was successfully parsed; dispatch it by
		 * command to the ManateeParseObservers.
		 */
		switch (msg.getCommand()) {
			case IDENTIFY :
				this.handleIdentifyCommand(msg);
				break;
			case SUB :
				this.handleSubCommand(msg);
				break;
			case PUSH :
				this.handlePushCommand(msg);
				break;
			// Only reachable if Commands gains a constant with no case here, since buildFromJSON
			// already rejects unknown command strings.
			default :
				logger.warning(this.getClass().getSimpleName() +
					": Unrecognized command type [" + msg.getCommand() + "]; " +
					"skipping."
				);
				break;
		}
	}
	
	private void handleIdentifyCommand(ManateeMessage msg) {
		// The command check repeats the switch so the handler stays correct if called on its own;
		// isSuccess needs type SUCCESS for IDENTIFY, so a FAILURE reply notifies no one.
		if(msg != null && ManateeMessage.Commands.IDENTIFY.equals(msg.getCommand())) {
			if(msg.isSuccess()) {
				// Alert the observers that the identify call was successful.
				for(ManateeParseObserver observer : this.observers) {
					// Nothing is read from the message JSON; each observer gets zero and two
					// nulls.
					observer.onIdentifySuccess(0, null, null);
				}
			}
		}
	}
		
	private void handleSubCommand(ManateeMessage msg) {
		if(msg != null && ManateeMessage.Commands.SUB.equals(msg.getCommand())) {
			if(msg.isSuccess()) {
				for(ManateeParseObserver observer : this.observers) {
					// The channel name passed is always null; the "subs" array built by
					// buildFromJSON is not read.
					observer.onSubscribedToChannel(null);
				}
			}
		}
	}
		
	private void handlePushCommand(ManateeMessage msg) {
		if(msg != null && ManateeMessage.Commands.PUSH.equals(msg.getCommand())) {
			switch (msg.getType()) {
				case SUBINFO_CHANGE : {
					// Try to get the active song's details out of this object,
					// and alert the observers to it if no errors are raised,
					// else we log and abort.
					boolean isLowBitrateAvailable = false;
					// These song attributes are not read from the message and keep these fixed
					// values.
					int flags = 0;
					boolean isMyMusic = false;
					boolean isFavorite = false;
					boolean isOfflined = false;
					long songID;
					String songName;
					long artistID;
					String artistName;
					long albumID;
					String albumName;
					String coverArtFilename;
					try {
						// Logs the whole values JSON, indented by two spaces, at SEVERE level for
						// every SUBINFO_CHANGE.
						logger.severe(msg.getValuesJson().toString(2));
						
						// The song is found at params -> s -> active -> b
						JSONObject activeSong = 
							msg.getValuesJson().getJSONObject("params")
								.getJSONObject("s").getJSONObject("active")
								.getJSONObject("b");
						
						// Any missing key or wrong value type throws; for example, with no "art"
						// key getString fails, the catch logs it and the break leaves the switch,
						// so no observer sees a partly filled song.
						songID = activeSong.getLong("sID");
						songName = activeSong.getString("sN");
						artistID = activeSong.getLong("arID");
						artistName = activeSong.getString("arN");
						albumID = activeSong.getLong("alID");
						albumName = activeSong.getString("alN");
						coverArtFilename = activeSong.getString("art");
					} catch (Exception e) {
						logger.log(Level.SEVERE, 
							ManateeParserCallback.class.getSimpleName() +
							": Couldn't parse message JSON; aborting.", e
						);
						break;
					}
					
					final QueueSong newSubInfo = new QueueSong(
							new Song(songID, songName, artistID,
									artistName, albumID, albumName, coverArtFilename,
									isLowBitrateAvailable, flags, isMyMusic,
									isFavorite, isOfflined));
					
					for(ManateeParseObserver observer : this.observers) {
						observer.onSubInfoChanged(newSubInfo);
					}
					
					break;
				}
					
				case SUB_ALERT :
					for(ManateeParseObserver observer : this.observers) {
						observer.onSubAlert();
					}
					break;
				case PUBLISH :
					// The channel passed is always null; nothing is read from the message.
					for (ManateeParseObserver o : observers) {
						o.onPublish(null);
					}
					break;
				// These types are accepted for PUSH by buildFromJSON but produce no callback.
				case FAILURE :
				case SUCCESS:
				case UNSUB_ALERT:
					break;
			}
		}
	}
}

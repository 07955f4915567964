package com.quadetia.android.lib.manatee;

import com.quadetia.android.lib.player.PlayableSong;

/**
 * Observers are called in the order they were attached. The parser passes 0 and nulls to
 * onIdentifySuccess, and null to onSubscribedToChannel and onPublish, so implementations must
 * accept them.
 */
public interface ManateeParseObserver {

	/**
	 * This callback is run any time a successful Identify message is
	 * received from the server.
	 */
	public void onIdentifySuccess(long userID, String username, String sessionToken);
	
	/**
	 * This callback is run any time a successful subscribe message is
	 * received from the server.
	 */
	public void onSubscribedToChannel(String channelName);
	
	/**
	 * This callback fires any time a SUBINFO_CHANGE push is received; it
	 * carries the song that is currently active.
	 */
	public void onSubInfoChanged(PlayableSong newSubInfo);
	
	/**
	 * This callback will fire anytime a message with the
	 * "type" : "SUB_ALERT"
	 * field alerts the controller.
	 */
	public void onSubAlert();
	
	/**
	 * This callback fires any time a PUBLISH push is received.
	 */
	public void onPublish(String channel);
	
}

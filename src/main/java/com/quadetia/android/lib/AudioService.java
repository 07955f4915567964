/*
 * Contract for pausing and resuming audio, each returning a boolean, and for receiving headphone
 * state.
 */
package com.quadetia.android.lib;

import com.quadetia.android.lib.util.HeadphoneState;

public interface AudioService {
	public boolean pause();
	public boolean resume();
	public void setHeadphoneState(HeadphoneState headphoneState);
}

package com.wellefen.cir;

import java.util.ArrayList;

/**
 * The PresetQueue.java class handles the sequential sending of preset data. It builds
 * its packets with the updatePreset method in the CirPacketFactory class.
 */
public class PresetQueue {
	/**
	 * Static, so every caller shares it; there is no locking.
	 */
	private static ArrayList<PresetItem> mPresetQueue = new ArrayList<PresetItem>();
	private static int mPresetQueueLocation = 0;

	public static void addPresetToQueue(int presetNumber, String presetText,
			boolean hasImage) {
		PresetQueue.addPresetToQueue(new PresetItem(presetNumber, presetText,
				hasImage));
	}

	/**
	 * Presets without an image go out at once and are never queued. One with an image is sent
	 * right away only if it is first in the queue; later ones wait for sendNextPreset.
	 */
	public static void addPresetToQueue(PresetItem preset) {
		if (preset.isHasImage()) {
			mPresetQueue.add(preset);
			if (mPresetQueue.size() == 1) {
				PresetQueue.sendFirstPreset();
			}
		} else {
			PresetQueue.updatePresetToHardware(preset);
		}
	}

	/**
	 * Moves to the next entry. Past the end, it clears the queue, resets the position and returns
	 * false. Entries without an image are sent and skipped, recursing until one with an image is
	 * sent.
	 */
	public static boolean sendNextPreset() {
		boolean sent = false;
		mPresetQueueLocation++;
		if (mPresetQueueLocation >= mPresetQueue.size()) {
			mPresetQueueLocation = 0;
			mPresetQueue.clear();
		} else {
			if (mPresetQueue.get(mPresetQueueLocation) != null) {
				if (!mPresetQueue.get(mPresetQueueLocation).isHasImage()) {
					PresetQueue.updatePresetToHardware(mPresetQueue
							.get(mPresetQueueLocation));
					sent = PresetQueue.sendNextPreset();
				} else {
					sent = PresetQueue.updatePresetToHardware(mPresetQueue
							.get(mPresetQueueLocation));
				}
			}
		}
		return sent;
	}

	public static ArrayList<PresetItem> getmPresetQueue() {
		return mPresetQueue;
	}

	/**
	 * Replaces the queue with the given preset items and sends the first one.
	 * The rest are sent one at a time through sendNextPreset.
	 * 
	 * @param mPresetQueue
	 *            is the array of preset items.
	 */
	public static void setmPresetQueue(ArrayList<PresetItem> mPresetQueue) {

		mPresetQueueLocation = 0;

		// Clears the current list before replacing it, so passing the list from getmPresetQueue
		// empties it and nothing is sent.
		PresetQueue.mPresetQueue.clear();
		PresetQueue.mPresetQueue = mPresetQueue;
		PresetQueue.sendFirstPreset();
	}

	/**
	 * True only when an entry exists after the current position.
	 */
	public static boolean hasNext() {
		boolean result = true;
		if (mPresetQueueLocation + 1 >= mPresetQueue.size()) {
			result = false;
		} else {
			if (mPresetQueue.get(mPresetQueueLocation + 1) != null) {

			}
		}
		return result;
	}

	private static boolean sendFirstPreset() {
		boolean sent = false;
		if (mPresetQueue.size() >= 1
				&& mPresetQueue.get(mPresetQueueLocation) != null) {
			sent = PresetQueue.updatePresetToHardware(mPresetQueue
					.get(mPresetQueueLocation));
		}
		return sent;
	}

	private static boolean updatePresetToHardware(PresetItem mPreset) {
		char[] presetPacket = CirPacketFactory.updatePreset(
				mPreset.getmPresetText(), mPreset.getmPresetNumber(),
				mPreset.isHasImage(), CirPacketFactory.BLANK_FLAGS);
		return CIR.getInstance().sendDelegate(presetPacket);
		
	}

	
}

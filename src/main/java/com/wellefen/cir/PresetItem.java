package com.wellefen.cir;

/**
 * One preset for PresetQueue: its number, its text and whether an image goes with it.
 */
public class PresetItem {

	private final int mPresetNumber;
	private final String mPresetText;
	private final boolean hasImage;

	public PresetItem(int presetNumber, String presetText, boolean hasImage) {
		this.mPresetNumber = presetNumber;
		this.mPresetText = presetText;
		this.hasImage = hasImage;
	}

	public int getmPresetNumber() {
		return mPresetNumber;
	}

	public String getmPresetText() {
		return mPresetText;
	}

	public boolean isHasImage() {
		return hasImage;
	}
}

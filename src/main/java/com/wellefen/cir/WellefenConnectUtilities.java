/*
 * Named preset numbers 1 to 50, each constant equal to its own suffix, plus a helper that builds
 * the matching "PRESET_" label text from a number.
 */
package com.wellefen.cir;

/**
 * WellefenConnectUtilities.java provides static preset data.
 * 
 */

public class WellefenConnectUtilities {
	
	/**
	 * Each value equals its suffix, so a plain preset number and the constant are interchangeable.
	 */
	static final public int PRESET_1= 1;
	static final public int PRESET_2= 2;
	static final public int PRESET_3= 3;
	static final public int PRESET_4= 4;
	static final public int PRESET_5= 5;
	static final public int PRESET_6= 6;
	static final public int PRESET_7= 7;
	static final public int PRESET_8= 8;
	static final public int PRESET_9= 9;
	static final public int PRESET_10= 10;
	static final public int PRESET_11= 11;
	static final public int PRESET_12= 12;
	static final public int PRESET_13= 13;
	static final public int PRESET_14= 14;
	static final public int PRESET_15= 15;
	static final public int PRESET_16= 16;
	static final public int PRESET_17= 17;
	static final public int PRESET_18= 18;
	static final public int PRESET_19= 19;
	static final public int PRESET_20= 20;
	static final public int PRESET_21= 21;
	static final public int PRESET_22= 22;
	static final public int PRESET_23= 23;
	static final public int PRESET_24= 24;
	static final public int PRESET_25= 25;
	static final public int PRESET_26= 26;
	static final public int PRESET_27= 27;
	static final public int PRESET_28= 28;
	static final public int PRESET_29= 29;
	static final public int PRESET_30= 30;
	static final public int PRESET_31= 31;
	static final public int PRESET_32= 32;
	static final public int PRESET_33= 33;
	static final public int PRESET_34= 34;
	static final public int PRESET_35= 35;
	static final public int PRESET_36= 36;
	static final public int PRESET_37= 37;
	static final public int PRESET_38= 38;
	static final public int PRESET_39= 39;
	static final public int PRESET_40= 40;
	static final public int PRESET_41= 41;
	static final public int PRESET_42= 42;
	static final public int PRESET_43= 43;
	static final public int PRESET_44= 44;
	static final public int PRESET_45= 45;
	static final public int PRESET_46= 46;
	static final public int PRESET_47= 47;
	static final public int PRESET_48= 48;
	static final public int PRESET_49= 49;
	static final public int PRESET_50= 50;
	
	/**
	 * Builds the label by plain concatenation with no range check: 7 gives "PRESET_7", and 0 or 51
	 * still produce "PRESET_0" and "PRESET_51", which match no constant here.
	 */
	static public String getPresetString(int preset) {
		return "PRESET_"+preset;
	}

}

package com.quadetia.android.v1.util;

public class MathUtil {

	/**
	 * Clamps a float to between minVal and maxVal. If minVal > maxVal,
	 * then they are swapped.
	 * 
	 * @param val The float to clamp
	 * @param minVal The minimum value
	 * @param maxVal The maximum value
	 * @return minVal if val < minVal, maxVal if val > maxVal, val otherwise
	 */
    public static float clamp(float val, float minVal, float maxVal) {
        float realMin = minVal;
        float realMax = maxVal;

        // Swapping lets callers pass the bounds in either order, so clamp(12, 10, 0) returns 10.
        if (minVal > maxVal) {
            realMin = maxVal;
            realMax = minVal;
        }
        
        // A NaN val fails both comparisons and is returned unchanged.
        if (val < realMin) {
            val = realMin;
        }

        if (val > realMax) {
            val = realMax;
        }

        return val;
    }

	/**
	 * Clamps an int to between minVal and maxVal. If minVal > maxVal,
	 * then they are swapped.
	 * 
	 * @param val The integer to clamp
	 * @param minVal The minimum value
	 * @param maxVal The maximum value
	 * @return minVal if val < minVal, maxVal if val > maxVal, val otherwise
	 */
    public static int clamp(int val, int minVal, int maxVal) {
        int realMin = minVal;
        int realMax = maxVal;

        // Follows the same rule as the float clamp, so clamp(-3, 10, 0) returns 0.
        if (minVal > maxVal) {
            realMin = maxVal;
            realMax = minVal;
        }
        
        if (val < realMin) {
            val = realMin;
        }

        if (val > realMax) {
            val = realMax;
        }

        return val;
    }

}

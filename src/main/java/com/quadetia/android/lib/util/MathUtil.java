package com.quadetia.android.lib.util;

public class MathUtil {
	
	/**
	 * Returns a float {@code value} between 2 float values
	 * 
	 * @param value
	 * @param min
	 * @param max
	 */
	public static float clamp(float value, float min, float max) {
		float temp;
		
		// Swapped bounds are reordered: clamp(5, 10, 0) gives 5 and clamp(15, 10, 0) gives 10. A
		// NaN value passes through unchanged.
		if (min > max) {
			temp = min;
			min = max;
			max = temp;
		}
		
		if (value < min) {
			value = min;
		}
		
		if (value > max) {
			value = max;
		}
		
		return value;
	}
	
	public static int clamp(int value, int min, int max) {
		int temp;
		
		if (min > max) {
			temp = min;
			min = max;
			max = temp;
		}
		
		if (value < min) {
			value = min;
		}
		
		if (value > max) {
			value = max;
		}
		
		return value;
	}

}

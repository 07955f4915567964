package com.quadetia.android.v1.util;

/**
 * 
 * An interface for classes that are searchable with a given constraint
 *
 */
public interface Searchable {
	/**
	 * Sets a string constraint on this class
	 */
	public void setSearchConstraint(String constraint);

}

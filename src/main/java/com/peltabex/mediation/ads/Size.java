/*
 * Immutable holder for a width and height in each orientation. hasAllDimensions tells whether all
 * four values are positive.
 */
package com.peltabex.mediation.ads;

/**
 * POJO used to store portrait/landscape sizes
 */
public class Size {

	/** The portrait height */
	public final int portraitHeight;
	/** The portrait width */
	public final int portraitWidth;
	/** The landscape height */
	public final int landscapeHeight;
	/** The landscape with */
	public final int landscapeWidth;
	
	/**
	 * Used to initialize all members in the size object
	 * @param portraitHeight The portrait height
	 * @param portraitWidth The portrait width
	 * @param landscapeHeight The landscape height
	 * @param landscapeWidth The landscape width
	 */
	public Size(final int portraitHeight, final int portraitWidth, final int landscapeHeight, final int landscapeWidth) {
		this.portraitHeight = portraitHeight;
		this.portraitWidth = portraitWidth;
		this.landscapeHeight = landscapeHeight;
		this.landscapeWidth = landscapeWidth;
	}
	
	/**
	 * Initialize all members to zero
	 * @param size A size string; it is not parsed
	 */
	public Size(final String size) {
		// Every field is zero, so hasAllDimensions on such an object returns false.
		this.portraitHeight = 0;
		this.portraitWidth = 0;
		this.landscapeHeight = 0;
		this.landscapeWidth = 0;
	}
	
	/**
	 * Accessor function (very simple)
	 * @return True if all the dimensions are greater than zero, false if one is zero
	 */
	public boolean hasAllDimensions() {
		// Negative values fail too. For example, (50, 320, 0, 480) returns false because
		// landscapeHeight is 0.
		return (portraitHeight > 0 && portraitWidth > 0 && landscapeHeight > 0 && landscapeWidth > 0);
	}
	
}

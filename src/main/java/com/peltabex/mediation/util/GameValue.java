package com.peltabex.mediation.util;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * A class for representing game values.
 * 
 * <p>Holds a string value together with a flag telling whether the value is in binary form.</p>
 */
public class GameValue {
	
	/** The value of the <b>GameValue</b>. */
	String value;
	
	/** Flag indicating if the <b>GameValue</b> is in a binary form (along with {@link #value}). */
	boolean isBinary;
	
	/**
	 * Constructor to create a new GameValue.
	 *
	 * @param value     <em>optional</em><br>
	 * 					The initial value.
	 * @param isBinary	<em>optional</em><br>
	 * 					Indicates if the {@code value} is a binary value.
	 */
	public GameValue(String value, boolean isBinary) {
		this.value = value;
		this.isBinary = isBinary;
	}

	/**
	 * Gets the {@code value}.
	 *
	 * @return the {@code value}.
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * Indicates if the @{link value} is a binary value.
	 *
	 * @return {@code true} if the value is a binary value (along with {@code value}).
	 * 		   {@code false} otherwise.
	 */
	public boolean isBinary() {
		return isBinary;
	}	
	
	/**
	 * Sets the binary state of the @{link value}.
	 *
	 * @param isBinary	{@code true} if the value is a binary value (along with {@code value}).
	 * 		   			{@code false} otherwise.
	 */
	public void setBinary(boolean isBinary) {
		this.isBinary = isBinary;
	}		

	/**
	 * Set the {@code value}.
	 *
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/** 
	 * Represents this <code>GameValue</code> in a string format.
	 * 
	 * @return A string representation of this <code>GameValue</code>.
	 */
	@Override
	public String toString() {
		String result = "{ \"GameValue\" : \"\" }";
		try {
			result = new JSONStringer()
				.object()
					.key("GameValue")
					.object()
						.key("value").value(value)
						.key("isBinary").value(isBinary)
					.endObject()
				.endObject().toString();
		} catch (JSONException e) {};

		return result;
	}
	
}

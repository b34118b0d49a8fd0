package com.peltabex.mediation.util;

public enum Gender {

	/** Unknown gender. */
	UNKNOWN(0),
	
	/** Male gender. */
    MALE(1),
    
    /** Female gender. */
    FEMALE(2),
	
	/** Undecided gender. */
    UNDECIDED(3),

	/** The gender of the user will be withheld. */
	WITHHELD(4);

	/** The gender code. */
	private int genderCode;

	/**
     * A constructor that sets a gender code for the current enum value.
     * 
     * @param genderCode The code to set for the chosen gender.
     */
    private Gender(int genderCode) {				
		setGenderCode(genderCode);
	}

	/**
	 * Gets a gender enum value for a given gender code.
	 *
	 * @param genderCode thr gender code
	 * @return the corresponding gender enum for the passed gender code
	 */
	public static Gender getGenderByCode(int genderCode){
		Gender result;
		switch (genderCode) {
			case 1:
				result = MALE;
				break;
			case 2:
				result = FEMALE;
				break;
			case 3:
				result = UNDECIDED;
				break;
			case 4:
				result = WITHHELD;
				break;
			case 0:
				result = UNKNOWN;
				break;
			default:
				result = UNKNOWN;
		}

		return result;
	}

	/**
	 * Gets the matching gender code for the current Gender.
	 *
	 * @return the gender code
	 */
	public int getGenderCode() {
		return genderCode;
	}
	
	/**
	 * Sets a gender code for the current gender.
	 *
	 * @param genderCode the new gender code
	 */
	public void setGenderCode(int genderCode) {
		this.genderCode = genderCode;
	}
	
	/** 
	 * Represents this <code>Gender</code> instance in a string format.
	 * 
	 * @return String representation of <code>Gender</code>
	 */
	@Override
	public String toString() {
		//Result example: { "Gender" : { "FEMALE" : 2} }
		return String.format("{ \"Gender\" : { \"%s\" : %d} }", 
				// %s is equivalent to the super's toString()
				super.toString(), getGenderCode());

	}
}

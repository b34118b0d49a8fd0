/*
 * Holds response text as XML that is set after construction; isEmpty returns true for both an
 * unset (null) and a zero-length value.
 */
package com.peltabex.mediation.util;

public class Response {
	
	private String xml;
	
	public Response() {}

	public String getXml() {
		return xml;
	}

	public boolean isEmpty() {
		if ( xml == null || xml.length() <1 ) {
        	return true;
        } else {
        	return false;	
        }
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	@Override
	public String toString() {
		return "Response [xml=" + xml + "]";
	}
	
	

}

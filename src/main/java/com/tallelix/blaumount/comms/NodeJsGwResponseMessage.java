/*
 * Maps a reply's ms text to a Type. ERROR and TIMEOUT match by prefix, so text with trailing
 * detail still counts, while the other types need an exact, case-sensitive match.
 */
package com.tallelix.blaumount.comms;

public class NodeJsGwResponseMessage {
	public enum Type { NODATA, SERVCH, ERROR, DELIVERED, BUSY1, BUSY2, TIMEOUT, RETURN, UNKNOWN };
	
	protected static final String NODATA = "NODATA";
	protected static final String SERVCH = "SERVCH";
	protected static final String ERROR = "ERROR";
	protected static final String DELIVERED = "DELIVERED";
	protected static final String BUSY1 = "BUSY1";
	protected static final String BUSY2 = "BUSY2";
	protected static final String TIMEOUT = "TIMEOUT";
	protected static final String RETURN = "RETURN";
	
	/**
	 * The checks run in order and stop at the first match, and null or unmatched text gives
	 * UNKNOWN; for example "TIMEOUT 30" gives TIMEOUT but "BUSY1 " gives UNKNOWN.
	 */
	public static Type getType(String s) {
		if(s == null) return Type.UNKNOWN;
		else if(s.equals(NODATA)) return Type.NODATA;
		else if(s.equals(SERVCH)) return Type.SERVCH; 
		else if(s.startsWith(ERROR)) return Type.ERROR;
		else if(s.equals(DELIVERED)) return Type.DELIVERED;
		else if(s.equals(BUSY1)) return Type.BUSY1;
		else if(s.equals(BUSY2)) return Type.BUSY2;
		else if(s.startsWith(TIMEOUT)) return Type.TIMEOUT;
		else if(s.equals(RETURN)) return Type.RETURN;
		else return Type.UNKNOWN;
	}
	
}

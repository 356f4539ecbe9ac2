/*
 * Names how far a change spreads beyond one item, parsed case-insensitively from text.
 */
package com.callazo.green.web.util;

public enum AffectState {
	ONE,
	PEERS,
	ALL,
    SAME,
    SAME_PEERS;
    
    public boolean multiple() {
    	return (this != ONE);
    }

	public static AffectState getState(String stateStr) {
    	if ("all".equalsIgnoreCase(stateStr))
    		return ALL;
        if ("peers".equalsIgnoreCase(stateStr))
    		return PEERS;
        if ("same".equalsIgnoreCase(stateStr))
            return SAME;
        if ("same_peers".equalsIgnoreCase(stateStr))
            return SAME_PEERS;
    	// Null or any unrecognised string falls back to ONE.
    	return ONE;
    }
}

/*
 * Lists update reasons, such as the GPS, WIFI and NETWORK values passed to the cell log writer,
 * each with a fixed integer code that getCode returns. A SparseArray from code to reason is filled
 * once when the enum class loads.
 */
package com.example.myandroid;

import android.util.SparseArray;

import java.util.EnumSet;

public enum UpdateReason {
	/**
	 * The codes are not contiguous: 11 to 14 and 17 are unused, so the codes run from 0 to 22 and
	 * the map is sized 23.
	 */
	NOREASON(0),
	BASE(1),
	SSI(2),
	DATA(3),
	GPS(4),
	WIFI(5),
	VLOW(6),
	BLOW(7),
	BHIGH(8),
	THIGH(9),
	NETWORK(10),
	SAVE(15),
	EXIT(16),
	CELLINFO(18),
	RESUME(19),
	PAUSE(20),
	DESTROY(21),
	TOUCH(22);
    // Reason for an update
    private int code;
    //--------------------------------------------------------
    private static final SparseArray<UpdateReason> byCode = new SparseArray<UpdateReason>(23);

    UpdateReason(int code) {
        this.code = code;
    }  
    
    // Map of integer code to enumeration 
    static {
        for (UpdateReason t : EnumSet.allOf(UpdateReason.class))
        	byCode.put(t.code, t);
    }
    
    public final int getCode() {
        return this.code;    	
    }
}

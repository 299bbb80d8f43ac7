/*
 * Numbers the menu actions with fixed integer codes and maps a code back to its action through a
 * SparseArray filled once when the enum class loads.
 */
package com.example.myandroid;

import android.util.SparseArray;

import java.util.EnumSet;

public enum MenuAction {
	INULL(0),
	ISAVE(1),
	IEXIT(2),
	IMAPVIEW(3),
	ISATELLITE(4),
	ICENTERVIEW(5),
	IDONTCENTER(6),
	ISMALLSTEP(7),
	ILARGESTEP(8),
	ISHORTTIME(9),
	ILONGTIME(10),
	IAIRPLANE(11),
	IVERSION(12);
	
    private int code;
    //--------------------------------------------------------
    private static final SparseArray<MenuAction> byCode = new SparseArray<MenuAction>(13);

    MenuAction(int code) {
        this.code = code;
    }  
    
    // Map of integer code to enumeration 
    static {
        for (MenuAction t : EnumSet.allOf(MenuAction.class))
        	byCode.put(t.code, t);
    }
    
    public static MenuAction fromCode(int code) {
        // A code with no action, such as 13, returns null rather than throwing.
        return byCode.get(code);    	
    }
}

/*
 * Maps connector type codes to display names and back. Each integer constant doubles as an index
 * into STR_TYPES, so the constants' values and the array order must stay in step.
 */
package com.renrorel;

/**
 * universal constants used by RSync
 */
public class rsConstants {

    public static final int TYPE_ITERATOR = 0;

    public static final int TYPE_UPDATE = 1;

    public static final int TYPE_LOOKUP = 2;

    public static final int TYPE_DELETE = 3;

    public static final int TYPE_ADDONLY = 4;

    public static final int TYPE_PASSIVE = 5;

    public static final int TYPE_SCRIPT = 6;

    public static final String VIRTUAL_CONNECTOR_NAME = "(runtime provided)";

    public static final String STR_TYPES[] = { "Iterator", "Update", "Lookup", "Delete", "AddOnly", "Passive", "Script"};

    /**
     * returns the integer for a valid connector type.
     */
    public static int getType(String type) {
        
        if (type == null)
            return -1;
        
        // Linear, case-insensitive search, so "lookup" or "LOOKUP" both return 2. A null or
        // unmatched name returns -1 rather than throwing.
        for (int i = 0; i < STR_TYPES.length; i++) {
            
            if (STR_TYPES[i].compareToIgnoreCase(type) == 0)
                return i;
        }
        
        return -1;
    }

    /**
     * returns the string for a valid connector type.
     */
    public static String getTypeString(int type) {
        
        // Any code outside 0 to 6 yields null, so callers must check before using the name.
        if (type >= STR_TYPES.length || type < 0)
            return null;
        
        return STR_TYPES[type];
    }
}

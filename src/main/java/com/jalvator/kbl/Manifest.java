package com.jalvator.kbl;

/**
 * Holds the C2D_MESSAGE permission name of the com.jalvator.kbl package.
 */
public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.jalvator.kbl.permission.C2D_MESSAGE"; 
    } 
}

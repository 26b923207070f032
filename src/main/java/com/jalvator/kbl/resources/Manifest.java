package com.jalvator.kbl.resources;

/**
 * Same permission string as com.jalvator.kbl.Manifest, under another package.
 */
public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.jalvator.kbl.permission.C2D_MESSAGE"; 
    } 
}

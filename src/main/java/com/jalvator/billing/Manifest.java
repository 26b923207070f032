/*
 * Holds one permission name constant, C2D_MESSAGE, for code to use.
 */
package com.jalvator.billing;

public final class Manifest 
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE="com.jalvator.kbl.permission.C2D_MESSAGE";
	}
}

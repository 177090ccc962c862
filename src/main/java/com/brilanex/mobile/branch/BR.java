package com.brilanex.mobile.branch;

/**
 * Declares only the constant _all, fixed at zero.
 */
public class BR {
    public static final int _all = 0;
}

/*
 * Mutable result holder with public fields only.
 */
package com.a.a.a.c;

import java.net.URL;

/**
 * Stand-in for the update checker's result: a version name, b version code, c release notes,
 * d store URL.
 */
public class b_2 {
    public String a;
    public Integer b;
    public String c;
    public URL d;
}

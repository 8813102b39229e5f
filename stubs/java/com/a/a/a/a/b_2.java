/*
 * Single-constant enum that types a_2's field c.
 */
package com.a.a.a.a;

/**
 * Stand-in for the update checker's display modes: a is a dialog.
 */
public enum b_2 {
    a
}

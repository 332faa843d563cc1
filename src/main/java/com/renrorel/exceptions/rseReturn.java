/*
 * Checked exception with no message or state; only its type matters.
 */
package com.renrorel.exceptions;

public class rseReturn extends Exception {
}

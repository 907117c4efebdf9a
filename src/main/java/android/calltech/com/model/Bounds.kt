/*
 * Pairs an optional Northeast value with an optional Southwest value; either may be null.
 */
package android.calltech.com.model

data class Bounds(val northeast : Northeast?, val southwest : Southwest?)

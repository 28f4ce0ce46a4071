/*
 * Single-constant enum naming the only way the player gets tracks.
 */
package com.callera.kendangkoplo;

/**
 * How the player gets its tracks. STREAM plays each track from where it is (asset, file or URL).
 */
public enum PlayerType {
    STREAM
}

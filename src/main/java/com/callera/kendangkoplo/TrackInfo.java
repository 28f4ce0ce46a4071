/*
 * Holds a track's artist, album and year as plain, possibly null strings.
 */
package com.callera.kendangkoplo;

/**
 * Tags of one track as a TrackInfoCallback receives them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}

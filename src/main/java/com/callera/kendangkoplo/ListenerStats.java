/*
 * Immutable record of the seven fields on one statistics page, with a shared EMPTY instance that
 * stands for no data.
 */
package com.callera.kendangkoplo;

/**
 * Listener statistics of a live stream, as its server's statistics page gives them.
 * empty() is the one shared instance for "no statistics"; the screens compare with it by
 * reference.
 */
public class ListenerStats {
    /**
     * Identity matters here: a parsed page of six zeros and no title has the same content but is a
     * new object, so a reference check does not treat it as empty.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    // Stream status: 1 while a source feeds the stream, 0 when it is down.
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Arguments come in the statistics page's field order, which HttpMetadataTask relies on when
     * it passes the parsed fields by position.
     */
    public ListenerStats(int currentListeners, int online, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * The title of the song now playing; empty when the server names none.
     */
    public String description() {
        return songTitle;
    }
}

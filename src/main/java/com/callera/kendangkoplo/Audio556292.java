/*
 * Only adds one volatile field to Audio556027, so a write from one thread is seen by readers on
 * others.
 */
package com.callera.kendangkoplo;

/**
 * The Audio556292 screen is Audio556027 under another name; its track-info callbacks keep the
 * status page of the last stream whose statistics could not be read.
 */
public class Audio556292 extends Audio556027 {
    volatile String lastBadHtml;
}

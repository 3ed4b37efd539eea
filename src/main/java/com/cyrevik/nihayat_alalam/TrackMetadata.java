/*
 * Plain holder of three tag strings, filled by TrackInfoTask.readTags.
 */
package com.cyrevik.nihayat_alalam;

/** A file's tags; a missing tag is "". */
public class TrackMetadata {
    public String artist, album, year;
}

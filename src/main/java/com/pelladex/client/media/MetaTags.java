/*
 * Plain holder for the tags of one media file. PlayerService passes title, artist, album and
 * picture on to setTags.
 */
package com.pelladex.client.media;

/**
 * Tags read from a cached media file by CacheWriter.fetchTags. Any field may be null.
 */
public class MetaTags {
    public String title;
    public String artist;
    public String album;
    public byte[] picture;
    public boolean hasAudio;
    public boolean hasVideo;
}

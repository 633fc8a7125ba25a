/*
 * Data for one share: a timeline flag, a title, a description, a thumbnail bitmap and one media
 * object from the nested classes.
 */
package com.lt.plugin.wx;

import android.graphics.Bitmap;

/**
 * What to share: mediaObject is one of the media types below.
 */
public class ShareParam {
    public boolean toTimeline;
    /**
     * Holds one of the nested media classes; Example picks it by simple name, e.g. "Webpage" for
     * ShareParam.Webpage.
     */
    public Object mediaObject;
    public String title;
    public String description;
    /**
     * Example sets it only when thumbSize is given and leaves it null otherwise.
     */
    public Bitmap thumb;

    public static class Text {
        public String text;
    }

    public static class Webpage {
        public String url;
    }

    /**
     * A local path, or the image's bytes when no path is given.
     */
    public static class Image {
        public String path;
        public byte[] data;
    }

    public static class Music {
        public String url;
        public String dataUrl;
        public String albumUrl;
        public String lyric;
    }

    public static class Video {
        public String url;
    }

    public static class MiniProgram {
        public String url;
        public int type;
        public String userName;
        public String path;
        public boolean withShareTicket;
    }
}

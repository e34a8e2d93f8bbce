package com.obsatec.tabnews.model;

/**
 * One news item. Its declared fields are both the JSON names the server sends and the columns of
 * the News table (DataBaseHelper), so nothing else may be declared here.
 */
public class News {
    private String nid;
    /** Publish time from the server, "yyyy-MM-dd HH:mm:ss"; the paging cursors are made of it. */
    private String pt;
    private String t;
    private String u;
    private String wurl;
    /** Image urls, split by '|'. */
    private String i;
    private String f;
    private String price;
    private String s;
    private String disc;
    private int model;
    /** Set by the plug-in: the channel it was fetched for, its sort time and whether it was read. */
    private String channelID;
    private long showTime;
    private int readType;

    public String getNid() {
        return nid;
    }

    public String getPt() {
        return pt;
    }

    public String getT() {
        return t;
    }

    public String getU() {
        return u;
    }

    public String getWurl() {
        return wurl;
    }

    public String getI() {
        return i;
    }

    public String getF() {
        return f;
    }

    public String getPrice() {
        return price;
    }

    public String getS() {
        return s;
    }

    public String getDisc() {
        return disc;
    }

    public int getModel() {
        return model;
    }

    public String getChannelID() {
        return channelID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public long getShowTime() {
        return showTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    public int getReadType() {
        return readType;
    }

    public void setReadType(int readType) {
        this.readType = readType;
    }
}

package com.obsatec.tabnews.model;

/**
 * A channel tab or a subscribed channel as the server sends it: its code c and its name.
 */
public class Channel {
    private String c;
    private String name;

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

package com.obsatec.tabnews.model;

/**
 * The "info" argument the host gives MainFrgment; key picks the tab set.
 */
public class Plugin {
    private String key;

    public String getKey() {
        return key;
    }
}

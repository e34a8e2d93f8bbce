package com.obsatec.tabnews.model;

/**
 * A channel in the channel editor (WebMenuPopupLayout): its code c and its name.
 */
public class ChooseChannel extends Channel {
}

package com.norririo.efs.wordsend4android;

/**
 * One news channel: its id (appended to the news list address) and its name.
 */
public class ChannelItem {
    private String id;
    private String name;
    private int orderId;
    private int selected;

    public ChannelItem(String id, String name, int orderId, int selected) {
        this.id = id;
        this.name = name;
        this.orderId = orderId;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

package com.norririo.efs.wordsend4android;

/**
 * One news channel: its id (appended to the news list address) and its name; its order and
 * selected flag are not kept.
 */
public class ChannelItem {
    private String id;
    private String name;

    public ChannelItem(String id, String name, int orderId, int selected) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

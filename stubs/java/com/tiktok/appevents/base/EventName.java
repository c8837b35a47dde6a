// Stand-in for the TikTok Business SDK's standard event names (not served); toString gives the
// name that is sent.
package com.tiktok.appevents.base;

public enum EventName {
    ACHIEVE_LEVEL("AchieveLevel");

    private final String name;

    EventName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

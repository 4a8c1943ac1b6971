/*
 * Empty event posted when a download is refused for lack of storage.
 */
package com.maven.mavenflip.events;

public class EventDiskFull {
    public EventDiskFull(){}
}

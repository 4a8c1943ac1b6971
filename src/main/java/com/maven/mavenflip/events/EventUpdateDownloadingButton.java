/*
 * An empty event class; an instance can signal only by its type.
 */
package com.maven.mavenflip.events;

public class EventUpdateDownloadingButton {
}

/*
 * Destination for app events; implementations choose how publish delivers them.
 */
package com.melnerio.bellamy.blereader.event;

public interface EventSink {
    void publish(Object event);
}

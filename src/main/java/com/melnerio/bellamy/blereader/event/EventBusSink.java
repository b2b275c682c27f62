/*
 * Single shared EventSink that posts every published event to the default EventBus, where any
 * registered subscriber receives it.
 */
package com.melnerio.bellamy.blereader.event;

import org.greenrobot.eventbus.EventBus;

/**
 * Publishes on the default event bus.
 */
public class EventBusSink implements EventSink {
    private static final EventBusSink instance = new EventBusSink();

    public static EventBusSink getInstance() {
        return instance;
    }

    @Override
    public void publish(Object event) {
        EventBus.getDefault().post(event);
    }
}

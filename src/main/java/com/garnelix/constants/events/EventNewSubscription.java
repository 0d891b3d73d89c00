package com.garnelix.constants.events;

/**
 * Posted on the default EventBus when a subscription is added, so the home screen reloads.
 */
public class EventNewSubscription {
}

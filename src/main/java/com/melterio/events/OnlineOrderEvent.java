/*
 * Carries one OnlineOrder in a single public field, for delivery as an event.
 */
package com.melterio.events;

import com.melterio.models.OnlineOrder;

public class OnlineOrderEvent {
    public OnlineOrder order;

    public OnlineOrderEvent(OnlineOrder order) {
        this.order = order;
    }
}

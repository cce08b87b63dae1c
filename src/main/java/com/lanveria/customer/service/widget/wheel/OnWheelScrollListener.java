package com.lanveria.customer.service.widget.wheel;

/**
 * Hears a wheel start and finish moving to another item.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}

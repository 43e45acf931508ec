package cn.com.norvivel.buzz.widgets.datepicker;

/**
 * Told when the user starts and stops turning a WheelView.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}

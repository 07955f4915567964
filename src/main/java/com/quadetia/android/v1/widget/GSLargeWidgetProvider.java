package com.quadetia.android.v1.widget;

import com.quadetia.android.v1.R;

/**
 * The large home-screen widget: the same song and controls in the widget_large layout.
 */
public class GSLargeWidgetProvider extends GSWidgetProvider {

    private static GSLargeWidgetProvider instance;

    public static synchronized GSLargeWidgetProvider getInstance() {
        if (instance == null) {
            instance = new GSLargeWidgetProvider();
        }
        return instance;
    }

    @Override
    protected int getLayout() {
        return R.layout.widget_large;
    }
}

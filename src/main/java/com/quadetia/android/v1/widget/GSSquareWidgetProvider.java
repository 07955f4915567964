package com.quadetia.android.v1.widget;

import com.quadetia.android.v1.R;

/**
 * The square home-screen widget: the same song and controls in the widget_square layout.
 */
public class GSSquareWidgetProvider extends GSWidgetProvider {

    private static GSSquareWidgetProvider instance;

    public static synchronized GSSquareWidgetProvider getInstance() {
        if (instance == null) {
            instance = new GSSquareWidgetProvider();
        }
        return instance;
    }

    @Override
    protected int getLayout() {
        return R.layout.widget_square;
    }
}

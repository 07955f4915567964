package com.quadetia.android.v1;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Tab screens in Robolectric, the app's host, whose own shadows keep a TabActivity's tabs as data
 * apart from its layout. These shadows, named in robolectric.properties, leave TabActivity and
 * TabHost as the platform has them, so a tab's activity is launched into the tab's content.
 */
public final class TabHosting {

    private TabHosting() {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}

package com.quadetia.android.v1;

import org.junit.Test;

/**
 * The README's start command: starts the app in Robolectric, against the stand-in server, as the
 * launcher does, and prints the text of the screen it opens on. Run alone, by
 * mvn -B -q test -Dtest=StartApp (the build's test run leaves it out: it checks nothing).
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() {
        System.out.println(Screens.text(Screens.launch()));
    }
}

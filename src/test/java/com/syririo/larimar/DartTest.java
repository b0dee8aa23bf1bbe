package com.syririo.larimar;

import org.junit.After;
import org.junit.Before;

import unnamed.DartSide;

/** Starts the app with the Dart side before each test and ends it after. */
public abstract class DartTest {
    protected DartSide dart;

    @Before
    public void startApp() {
        dart = new DartSide().start();
    }

    @After
    public void endApp() {
        dart.finish();
    }
}

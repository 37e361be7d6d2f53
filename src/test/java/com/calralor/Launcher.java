package com.calralor;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start in its host (README: the start command). Starts the stand-ins and the launcher
 * activity, lets the main looper run, prints the screen's texts and saves a screenshot.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        AppHost.start();
        Activity activity = AppHost.launch();
        System.out.println("== " + activity.getClass().getName() + " ==");
        System.out.print(AppHost.screenText(activity));
        File png = AppHost.screenshot(activity, "screenshot");
        System.out.println("screenshot: " + png);
    }
}

/*
 * Holds one StandInServer for a test class. before starts the server and publishes its address
 * under ServerSetting.PROPERTY. after stops the server, resets Rx and puts the property back as it
 * was.
 */
package com.velrimex.barrage;

import org.junit.rules.ExternalResource;

import app.barrage.data.ServerSetting;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import server.StandInServer;

/**
 * Shared by the tests: as a @ClassRule it starts the stand-in server and points the app's setting at it
 * before Robolectric starts MyApp, and runs Rx's io and main-thread work in place, so a test reads the
 * result of a server call when the call returns.
 */
public class StandInRule extends ExternalResource {
    public final StandInServer server = new StandInServer();
    private String previous;

    @Override
    protected void before() throws Throwable {
        // Saved so that after can restore it, or clear it when it was unset.
        previous = System.getProperty(ServerSetting.PROPERTY);
        System.setProperty(ServerSetting.PROPERTY, server.start());
        // Trampoline runs each scheduled task on the calling thread, so subscribeOn and observeOn
        // hops finish before the subscribing call returns.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @Override
    protected void after() {
        server.stop();
        // reset also drops handlers set elsewhere, such as the computation handler a test
        // installs.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        if (previous == null) {
            System.clearProperty(ServerSetting.PROPERTY);
        } else {
            System.setProperty(ServerSetting.PROPERTY, previous);
        }
    }
}

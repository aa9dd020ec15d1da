/*
 * Static holder through which app code hands its service factory to services that Android creates
 * without constructor arguments; polling does nothing until setServiceFactory has run.
 */
package net.dalsalix.mc.service;

import com.zallevo.mobile.TapkeyServiceFactory;

/**
 * Hands the factory that the app built to the polling services, which Android creates.
 */
public final class PollingServices {

    /**
     * Volatile, so a factory set on one thread is seen by services started on another.
     */
    private static volatile TapkeyServiceFactory serviceFactory;

    private PollingServices() {
    }

    public static void setServiceFactory(TapkeyServiceFactory factory) {
        serviceFactory = factory;
    }

    /**
     * Null until the app built its factory.
     */
    static TapkeyServiceFactory getServiceFactory() {
        return serviceFactory;
    }
}

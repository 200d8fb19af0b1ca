package com.jaltetix;

import com.jaltetix.factory.ServerConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.publisher.PublisherServer;

/** Starts the publisher stand-in once for a test class and points the app at it (the server setting). */
public abstract class PublisherTestBase {

    protected static PublisherServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = PublisherServer.start();
        System.setProperty(ServerConfig.PROPERTY, sServer.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(ServerConfig.PROPERTY);
        sServer.stop();
    }
}

package com.jaltetix;

import com.jaltetix.factory.ServerConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.net.InetAddress;
import java.net.InetSocketAddress;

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

    /** Points the app at a server that answers every call with HTTP 500 and no body; stop it and point back after. */
    protected static HttpServer pointAtFailingServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }
}

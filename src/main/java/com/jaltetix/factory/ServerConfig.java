package com.jaltetix.factory;

/**
 * The one server setting: when the system property {@code jaltetix.server} (for example
 * {@code http://127.0.0.1:8080}) is set, every request for a host the app names goes to that server
 * instead, path and query kept. Unset, the app's own URLs stay.
 */
public final class ServerConfig {

    public static final String PROPERTY = "jaltetix.server";

    private static final String[] HOSTS = {
            "https://www.publisher.example",
            "https://api.soundcloud.com",
            "http://vimeo.com",
            "https://www.magazine-service.example",
            "https://www.magazines.example",
            "https://www.jaltetix.com",
            "https://api.twitter.com",
    };

    private ServerConfig() {
    }

    /** The server every named host goes to, or null when the setting is unset. */
    public static String getOverride() {
        String server = System.getProperty(PROPERTY);
        return server == null || server.isEmpty() ? null : server;
    }

    /** The URL as the app sends it: on the override server when one is set and the host is named. */
    public static String rewrite(String url) {
        String server = getOverride();
        if (server == null || url == null) {
            return url;
        }
        for (String host : HOSTS) {
            if (url.startsWith(host + "/") || url.equals(host)) {
                return server + url.substring(host.length());
            }
        }
        return url;
    }
}

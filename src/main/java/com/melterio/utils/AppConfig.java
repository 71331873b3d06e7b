package com.melterio.utils;

import java.net.URI;

public class AppConfig {
    /**
     * Base address for server requests. It has no trailing slash.
     */
    public static String getServerHost(){
        return backendUrl("http://www.shop-server.example");
    }

    /**
     * The same address on the server that the system property melterio.backend names (a base URL
     * with no trailing slash, such as the backend stand-in's), keeping the path; with the property
     * unset, the address as given.
     */
    public static String backendUrl(String url) {
        String backend = System.getProperty("melterio.backend");
        return backend == null ? url : backend + URI.create(url).getPath();
    }
}

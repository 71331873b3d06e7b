package com.melterio.utils;

public class AppConfig {
    /**
     * Base address for server requests. It has no trailing slash.
     */
    public static String getServerHost(){
        return "http://www.shop-server.example";
    }
}

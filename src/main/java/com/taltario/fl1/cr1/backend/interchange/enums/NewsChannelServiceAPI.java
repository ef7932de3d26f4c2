package com.taltario.fl1.cr1.backend.interchange.enums;

public class NewsChannelServiceAPI {
    private static final String SANDBOX_SERVICE_BASE_URL = "https://api.parse.com";
    private static final String PRODUCTION_SERVICE_BASE_URL = "https://api.parse.com";

    /**
     * Both base URLs hold the same string, so choosing either yields identical endpoint URLs. The
     * system property news.service.base.url, when set, replaces it.
     */
    public static final String SERVICE_BASE_URL = System.getProperty("news.service.base.url", SANDBOX_SERVICE_BASE_URL);

    public static final String NEWS_REST_GET_CHANNELS = SERVICE_BASE_URL + "/1/classes/channel";
    public static final String NEWS_REST_GET_PROGRAMS = SERVICE_BASE_URL + "/1/classes/ch";
}

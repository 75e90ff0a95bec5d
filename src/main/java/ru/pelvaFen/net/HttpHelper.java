/*
 * Gives one shared object that builds the Retrofit service against BASE_URL.
 */
package ru.pelvaFen.net;

import retrofit.RestAdapter;

public class HttpHelper {

    public static final String AUCH = "auch";
    public static final String REG = "reg";
    public static final String PASS = "pass";

    /** The server's address: the system property "server.url", else this machine. */
    public static String BASE_URL = System.getProperty("server.url", "http://localhost:8080");

    private static HttpHelper instance;

    /**
     * The instance is made lazily, and synchronized makes sure only one is ever made.
     */
    public static synchronized HttpHelper getInstance() {
        if (instance == null) instance = new HttpHelper();
        return instance;
    }

    /** Built on each call, so that a change of BASE_URL takes effect. */
    public HttpService getHttpService() {
        // AppTestBase relies on this: it sets BASE_URL to the test server before each test, and
        // the next call uses it.
        return new RestAdapter.Builder().setEndpoint(BASE_URL).build().create(HttpService.class);
    }
}

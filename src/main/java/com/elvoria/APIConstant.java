/*
 * Holds the backend's base address and the task endpoint built from it.
 */
package com.elvoria;

public class APIConstant {

    // the backend's address: the system property api.base, else the backend stand-in on this machine
    public static String API_BASE = System.getProperty("api.base", "http://localhost:8642/");

    /**
     * Built once when the class loads, so a later change to API_BASE leaves it as it was.
     */
    public static String API_TASK = API_BASE + "task";
}

/*
 * Static hooks that HttpHandler calls with the connection id on connect and on unregister.
 */
package com.bramevio.messagenotifi.entity;

public class UserEvent {
    public static void userConnect(String uuid) {

    }

    public static void userDisconnect(String uuid) {
    }
}

/*
 * Line-based protocol words exchanged over the socket: the first group are requests a client
 * sends, which the dispatcher matches case-insensitively, and the second group are replies the
 * server writes back.
 */
package com.callazo.equipmentbuilder.autogenerate;

/**
 * This interface holds string constants for client/server communication between
 * the Equipment Builder server and client
 */
public interface EBServerConstants {
    String ADD_LIBRARY = "ADD_LIBRARY";
    String PING_REQUEST = "PING";
    String CONNECT_REQUEST = "CONNECT";
    String START_REQUEST= "START";
    String STOP_REQUEST = "STOP";
    String GET_CCN_PROPERTIES_REQUEST = "GET_CCN_PROPERTIES";
    String RENDER_REQUEST = "RENDER";
    String OPEN_CONNECTION = "OPEN_CONNECTION";
    String CLOSE_CONNECTION = "CLOSE_CONNECTION";

    String ACCEPT_RESPONSE = "ACCEPT";
    String DENY_RESPONSE = "DENY";
    String READY_RESPONSE = "READY";
    String CONTINUE_RESPONSE = "CONTINUE";
    String BUSY_RESPONSE = "BUSY";
    String BYE_RESPONSE = "BYE";
    String SUCCESS_RESPONSE = "SUCCESS";
    /**
     * Sent when an installed library is newer and the request did not ask to override it.
     */
    String NOTHING_TO_DO_RESPONSE = "NOTHING_TO_DO";
}

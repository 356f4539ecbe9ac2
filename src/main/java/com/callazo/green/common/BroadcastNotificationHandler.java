package com.callazo.green.common;

/**
 * A session that can show a message broadcast to all users (the shell's notify command).
 */
public interface BroadcastNotificationHandler
{
    /**
     * Gives message, the text to show to this session's user.
     */
    void broadcastMessage(String message);
}

package com.callazo.green.common.launcher;

import com.callazo.launcher.MessageBuffer;

/**
 * Ready-made {@link MessageBuffer}s for the output of launched processes.
 */
public class MessageBuffers {
    /**
     * This class only holds nested classes and is never instantiated.
     */
    private MessageBuffers() {}

    /** Appends every character to a StringBuffer. */
    public static class StringMessage implements MessageBuffer {
        /**
         * StringBuffer is synchronized, so the output and error streams may share one buffer.
         */
        private final StringBuffer buffer;

        public StringMessage(StringBuffer buffer) {
            this.buffer = buffer;
        }

        public void append(char c) {
            buffer.append(c);
        }
    }
}

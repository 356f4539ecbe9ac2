/*
 * Collects audit messages in one shared instance and sorts them by level into an error list and a
 * warning list, then writes either list out as text for an operator. Callers add messages through
 * the public addMessage overloads. These build an AuditMessage, or an OutputAuditMessage when an
 * id is given, and route it by level. The lists keep their contents across conversions until
 * restart clears them, so a run that should report only its own messages must call restart first.
 */
package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AuditManager {

    /**
     * The AuditMessage constructor checks levels against the range DEBUG..ERROR, so a value such
     * as 4 throws IllegalArgumentException when a message is added.
     */
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;
    private static AuditManager manager;
    private List errorList;
    private List warningList;

    private AuditManager() {
        errorList = new ArrayList();
        warningList = new ArrayList();
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static AuditManager getInstance() {
        if (manager == null)
            manager = new AuditManager();

        return manager;
    }

    public void addMessage(int level, String message) {
        AuditMessage newMessage = getMessage(level, null, message, null);
        addMessage(newMessage);
    }

    public void addMessage(int level, String id, String message, Object[] messageParams) {
        AuditMessage newMessage = getMessage(level, id, message, messageParams);
        addMessage(newMessage);
    }

    public void addMessage(int level, String message, Object[] messageParams) {
        AuditMessage newMessage = getMessage(level, null, message, messageParams);
        addMessage(newMessage);
    }

    /**
     * A null id gives a plain AuditMessage; any non-null id gives an OutputAuditMessage.
     */
    private static AuditMessage getMessage(int level, String id, String message, Object[] messageParams) {
        if (id == null) {
            return new AuditMessage(level, message, messageParams);
        } else {
            return new OutputAuditMessage(level, id, message, messageParams);
        }
    }

    /**
     * Only ERROR goes to errorList; DEBUG, INFO and WARNING all land in warningList, so
     * hasWarnings is true after a single INFO message.
     */
    private void addMessage(AuditMessage message) {
        if (message.getLevel() == ERROR) {
            errorList.add(message);
        } else {
            warningList.add(message);
        }
    }

    public boolean hasWarnings() {
        return !warningList.isEmpty();
    }

    public boolean hasErrors() {
        return !errorList.isEmpty();
    }

    /**
     * The unmodifiable wrapper is a view over the live list, so it reflects messages added or
     * cleared later.
     */
    public List reportErrors() {
        return Collections.unmodifiableList(errorList);
    }

    public List reportWarnings() {
        return Collections.unmodifiableList(warningList);
    }

    /**
     * Writes the warning list, which also holds the DEBUG and INFO messages.
     */
    public void createAuditFile(ProcessMemory memory, Writer out) {
        createMessageFile(warningList, memory, out);
    }

    public void createErrorFile(ProcessMemory memory, Writer out) {
        createMessageFile(errorList, memory, out);
    }

    public void restart() {
        warningList.clear();
        errorList.clear();
    }
    
    private void createMessageFile(List messages, ProcessMemory memory, Writer out) {
        // An empty list writes and flushes nothing.
        if (!messages.isEmpty()) {
            try {
                Locale locale = Locale.ENGLISH;
                PropertyResource resource = new PropertyResource(locale, "StaticText");
                Iterator iterator = messages.iterator();
                AuditMessage message;
                while (iterator.hasNext()) {
                    message = (AuditMessage) iterator.next();
                    // Each message becomes one CRLF-terminated line, rendered with English texts
                    // from the StaticText resource.
                    out.write(message.retrieveMessageForOperator(resource, memory) + "\r\n");
                }
                out.flush();
            } catch (IOException e) {
                // Write failures are printed and not thrown, so the caller gets no signal that the
                // output is incomplete.
                e.printStackTrace();
            }
        }
    }

}

/*
 * Offers one static entry point that passes a help topic and parent component to a single shared
 * common viewer built with an empty map.
 */
package com.callazo.green.builder.userinterface.graphical;

import java.awt.Component;
import java.util.HashMap;

public class HTMLViewer {
    private static final com.callazo.green.common.foundation.HTMLViewer commonHTMLViewer = new com.callazo.green.common.foundation.HTMLViewer(new HashMap<>());

    public static boolean runViewer(String topic, Component parentWindow){
        return commonHTMLViewer.displayHelpFileAtAddress(topic, parentWindow);
    }
}

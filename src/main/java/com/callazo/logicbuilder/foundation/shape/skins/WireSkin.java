/*
 * Contract for drawing a group of wires of one Type: plain paint, handles, editable handles and
 * two strengths of highlight. The list is raw, so each implementation decides what its elements
 * are.
 */
package com.callazo.logicbuilder.foundation.shape.skins;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Type;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

public interface WireSkin {
    void paint(Graphics2D g, List wires, Type type, LanguageInfo languageInfo);

    void paintHandles(Graphics2D g, List wires, Type type, Color color);

    void paintEditableHandles(Graphics2D g, List wires, Type type, Color color);

    void highlight(Graphics2D g, List wires, Type type, Color color);

    void strongerHighlight(Graphics2D g, List wires, Type type, Color color);
}

/*
 * Contract for drawing one receptacle of a microblock.
 */
package com.callazo.logicbuilder.foundation.shape.skins;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.microblock.PaintWhat;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;

import java.awt.Color;
import java.awt.Graphics2D;

public interface MicroblockReceptacleSkin {
    /**
     * PaintWhat lets the caller choose which parts are drawn, such as wires on receptacles that
     * are already connected.
     */
    void paint(Graphics2D g, Receptacle receptacle, Color color, LanguageInfo languageInfo, PaintWhat paintWhat);

    /**
     * The handle and highlight methods also receive a zoom factor and language info, which the
     * classic skins do not use.
     */
    void paintHandles(Graphics2D g, float zoomFactor, Receptacle receptacle, Color color, LanguageInfo languageInfo);

    void highlight(Graphics2D g, float zoomFactor, Receptacle receptacle, Color color, LanguageInfo languageInfo);

    void strongerHighlight(Graphics2D g, float zoomFactor, Receptacle receptacle, Color color, LanguageInfo languageInfo);
}

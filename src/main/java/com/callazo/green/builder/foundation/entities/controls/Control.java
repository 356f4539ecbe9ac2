/*
 * Declares what every control offers: a palette icon and localized title, a microblock path, its
 * owning container, size, visibility, painting, its concrete class and a trait check used by
 * search.
 */
package com.callazo.green.builder.foundation.entities.controls;

import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.ImageIcon;

public interface Control extends Entity
{
    //
    // defaults are defined on the ControlAbstract
    //
    public ImageIcon getIconForPalette();

    String getTitle(LanguageInfo languageInfo);
    String getMicroblockPath();
    void setMicroblockPath(String microblockPath);
    boolean supportsMicroblockPath();

    /**
     * In ControlAbstract, isInsideContainer is true exactly when this returns non-null.
     */
    ControlContainer getContainer();
    void setContainer(ControlContainer container);
    boolean isInsideContainer();

    void setSize(Dimension size);
    int getWidth();
    int getHeight();
    Dimension getSize();
    boolean isEditable();
    boolean isHidden();
    void setIsHidden(boolean isHidden);
    /**
     * ControlAbstract's one-argument paint calls this form with the control's absolute location.
     */
    void paint(Graphics2D g2D, Point location);
    void paint(Graphics2D g2D);
    Class getControlClass();
    void aboutToBeAddedToView();
    boolean hasTraitForSearch(Trait trait);
}

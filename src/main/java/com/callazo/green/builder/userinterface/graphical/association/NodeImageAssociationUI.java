/*
 * Contract between the association dialog and the panel that edits image associations. It exposes
 * the association overlord and modification observable, the set of possible editors with the
 * current one, the last clicked point, the image component and display, text lookup, the view
 * director, progress reporting, wait-cursor control, locale, and the selection of association
 * rows.
 */
package com.callazo.green.builder.userinterface.graphical.association;

import com.callazo.green.builder.foundation.LengthyOperationProgressUpdate;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.association.ImageAssociationDisplay;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationObservable;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.userinterface.graphical.association.editors.Editable;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Point;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

public interface NodeImageAssociationUI {
    JComponent asComponent();

    void repaintAllComponents();

    void updatePreviewImage();

    ImageAssociationOverlord getOverlord();

    ImageAssociationModificationObservable getModificationObserverable();

    boolean canCurrentAssociationHaveColor();

    String getCurrentAssociationKey();

    String getLabelText(String key);

    Point getLastClickedPoint();

    void addPossibleEditor(Editable editor);

    void removePossibleEditor(Editable editor);

    /**
     * Returns a raw List; the element type is not declared here, so callers must cast each
     * element.
     */
    List getPossibleEditors();

    void setCurrentEditor(Editable editor);

    Editable getCurrentEditor();

    void stopEditing();

    Component getImageComponent();

    LanguageInfo getTextLookup();

    ViewDirector getViewDirector();

    ImageAssociationDisplay getImageAssociationDisplay();

    LengthyOperationProgressUpdate addProgress();

    void beginWaitCursor();

    void endWaitCursor();

    Locale getLocale();

    void setLocale(Locale locale);

    int getFirstSelectedAssociationRowIndex();

    /**
     * Takes a row index of the same kind that getFirstSelectedAssociationRowIndex returns.
     */
    public void selectAssociationAvailableRowIndex(int rowIndex);
}

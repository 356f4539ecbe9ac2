package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.validation.ValidationResultsObserver;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Iterator;

/**
 * This class stores the list of validation errors for the active control program.
 * It implements ValidationResultsObserver, so that it can receive the results of
 * validation. It also implements LogicBlockCanvas.Decorator, so that it can highlight
 * the erroneous elements on the canvas. It also implements ActiveControlProgramObserver,
 * so that it can keep track of the active control program, and make sure that it only
 * displays the errors that exist for this control program.
 */
public class ErrorContainer implements ValidationResultsObserver, ActiveControlProgramObserver, LogicBlockCanvas.Decorator {
    private LogicBlock currentLogicBlock;
    private ControlProgram currentControlProgram;
    private ErrorList errors = new ErrorList();
    private LogicBlockCanvas controlProgramCanvas;
    private Rectangle reusableRectangle = new Rectangle();
    private Rectangle lastDirtyRegionBounds = new Rectangle();
    private RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();
    private SmallestRectangle smallestRectangleForDirtyRegion;
    private RestrictedMicroblockDecorator restrictedMicroblockDecorator =
            new RestrictedMicroblockDecorator();

    /**
     * Registers with the validator, the canvas and the view lord; the true arguments are passed
     * straight through, and the canvas must be stored first because callbacks repaint it.
     */
    public void initialize(LogicBuilderBackgroundValidationEditor backgroundValidationEditor,
                           LogicBlockCanvas controlProgramCanvas,
                           ControlProgramViewInfoLord controlProgramViewInfoLord) {
        this.controlProgramCanvas = controlProgramCanvas;
        backgroundValidationEditor.addValidationObserver(this, true);
        controlProgramCanvas.addPostDecorator(this);
        controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
    }

    /**
     * Stores the new validation results if they belong to the current control program
     * and repaints the affected area.
     *
     * @param errors The list of errors that were created during validation.
     * @param controlProgram The control program that was validated.
     */
    public void validationResultsChanged(ErrorList errors, ControlProgram controlProgram) {
        // Identity check: results for any other control program are ignored so stale validation
        // never replaces the errors of the one being shown.
        if (controlProgram == currentControlProgram) {
            this.errors.clear();
            this.errors.addAll(errors);
            // Refreshed on every accepted result so the restricted microblock marks are painted
            // against the current program.
            restrictedMicroblockDecorator.setControlProgram(currentControlProgram);
            setDirtyRegion();
            // Only the union of old and new error areas is repainted, not the whole canvas.
            controlProgramCanvas.paint(dirtyRegion);
        }
    }

    /**
     * Clears the error list when validation has been canceled and repaints the area
     * in which errors were last shown.
     */
    public void validationCanceled() {
        // Nothing is recomputed here; the area from the last accepted results is repainted so the
        // removed highlights disappear.
        errors.clear();
        controlProgramCanvas.paint(
                new RectangularDirtyRegion(lastDirtyRegionBounds));
    }

    /**
     Calculates the dirty region required to update the area in which any
     errors appear, including the area in which errors appeared last time.
     */
    private void setDirtyRegion() {
        // Builds the bounding box of every highlight, padded so outlines drawn outside an
        // element's bounds are also repainted.
        Iterator errorIterator = errors.iterator();
        smallestRectangleForDirtyRegion = new SmallestRectangle();
        while (errorIterator.hasNext()) {
            ErrorHolder error = (ErrorHolder) errorIterator.next();
            error.visit(currentLogicBlock, new ErrorHolder.Visitor() {
                public void visit(Highlightable highlightable) {
                    Rectangle bounds = highlightable.getBounds();
                    reusableRectangle.setBounds(bounds);
                    // Shifting by -30 and then growing by 60 on each side gives a margin of 90
                    // left and top and 30 right and bottom; a 10x10 element at (100,100) becomes
                    // x=10..150, y=10..150.
                    reusableRectangle.translate(-30, -30);
                    reusableRectangle.grow(60, 60);
                    smallestRectangleForDirtyRegion.sizeToAccomodate(reusableRectangle);
                }
            });
        }
        /*
        If no error has anything to highlight, the rectangle will be null.
         */
        Rectangle newErrorsBounds = smallestRectangleForDirtyRegion.getRectangle();
        // With nothing to highlight, dirtyRegion and lastDirtyRegionBounds keep their previous
        // values, so the caller repaints the previous region again.
        if (newErrorsBounds == null) return;
        /*
        The dirty region is the union of the new error rectangle with
        last time's error rectangle.
         */
        dirtyRegion.setBounds(newErrorsBounds);
        // Including last time's bounds clears highlights of errors that have since been resolved.
        dirtyRegion.add(lastDirtyRegionBounds);
        // Remembered for the next call and for validationCanceled.
        lastDirtyRegionBounds.setBounds(newErrorsBounds);
    }

    public void availableControlProgramsChanged() {
    }

    /**
     * Errors are dropped on every switch, so highlights from the previous program never appear on
     * the new one; new errors arrive only through validationResultsChanged.
     */
    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
        errors.clear();
        if (controlProgramViewInfo == null) {
            currentLogicBlock = null;
            currentControlProgram = null;
        } else {
            currentLogicBlock = controlProgramViewInfo.getCurrentLogicBlock();
            currentControlProgram = controlProgramViewInfo.getControlProgram();
        }
    }

    /**
     * Runs after the canvas has painted its content, so highlights are drawn on top of the blocks.
     */
    public void paintDecorator(final Graphics2D graphics,
                               LogicBlock logicBlock,
                               final float zoomFactor,
                               DirtyRegion dirtyRegion,
                               final LanguageInfo languageInfo,
                               final ValueSetIdentifier valueSetIdentifier) {
        if (errors.isEmpty()) {
            return;
        }
        // highlight each error
        for (int index = 0; index < errors.size(); index++) {
            // Each error is coloured by its level.
            ErrorHolder error = errors.get(index);
            paintErrorHolder(error, error.getErrorLevel().getColor(), graphics,
                    zoomFactor, languageInfo, valueSetIdentifier);
            // The restricted microblock decorator is painted once per error, not once per paint.
            restrictedMicroblockDecorator.paintDecorator(graphics, logicBlock, zoomFactor, dirtyRegion,
                    languageInfo, valueSetIdentifier);
        }

        // Re-paint the selection highlighting that may have been covered by the error highlights
        logicBlock.getSelectionLord().paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
    }

    private void paintErrorHolder(ErrorHolder error, final Color color,
                                  final Graphics2D graphics, final float zoomFactor,
                                  final LanguageInfo languageInfo, final ValueSetIdentifier valueSetIdentifier) {
        error.visit(currentLogicBlock, new ErrorHolder.Visitor() {
            public void visit(Highlightable highlightable) {
                highlightable.highlight(graphics, zoomFactor, color, valueSetIdentifier);
            }
        });
    }

    public ControlProgram getCurrentControlProgram() {
        return currentControlProgram;
    }

    /**
     * Returns the live list, which is cleared and refilled in place by later validations.
     */
    public ErrorList getErrors() {
        return errors;
    }
}

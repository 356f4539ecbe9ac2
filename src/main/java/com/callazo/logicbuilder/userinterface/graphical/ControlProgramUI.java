/*
 * Connects a control-program editor's Swing pieces to the model side: a logic block canvas, a
 * breadcrumb trail, a displayed-field editor panel and a preview pane. initialize must run before
 * anything else, because every component field is null until setupUI creates it. After that,
 * activation of a control program, language changes and value set changes arrive through the
 * observer callbacks, and they are forwarded to the canvas and the preview pane. Callers read view
 * state (visible rectangle, zoom, expansion) back through the getters and restore it later with
 * setCurrentViewInfo.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.interfaces.ValueSetObserver;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.validation.ControlProgramPropertyValidation;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetObservable;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.common.view.LogicBlockViewInfo;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorInterpreter;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldEditorPanel;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.PreviewPane;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldFactoryInteraction;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ControlProgramUI implements EditorInteraction, ActiveControlProgramObserver, InternationalizationObserver, ValueSetObserver
{
    private LogicBlockCanvas logicBlockCanvas;
    private DisplayedFieldEditorPanel displayedFieldEditorPanel;
    private PreviewPane previewPane;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private LogicBuilderMultiblockBreadCrumbTrailPanel breadCrumbTrailPanel;
    private SwingDisplayedFieldFactoryInteraction displayedFieldFactoryInteraction;
    private InternationalizationLord internationalizationLord;

    public ControlProgramUI()
    {
    }

    /**
     * Registers this object with the view-info lord, the language lord and the value set
     * observable, builds the components, and then installs the editor interpreter.
     * setEditorInterpreter must come after setupUI because it dereferences logicBlockCanvas.
     */
    public void initialize(final InternationalizationLord internationalizationLord,
                           final ControlProgramViewInfoLord controlProgramViewInfoLord,
                           final UIEditorInterpreter editorInterpreter,
                           final ValueSetObservable valueSetObservable,
                           final ServiceDirector serviceDirector,
                           final ChoicesFilterLord choicesFilterLord,
                           final FrameParentHTMLViewer mainFrameParentHTMLViewer,
                           final FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer,
                           final ExternalPopupAssistant externalPopupAssistant)
    {
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.internationalizationLord = internationalizationLord;

        controlProgramViewInfoLord.setControlProgramUI(this);
        internationalizationLord.addInternationalizationObserver(this, true);
        valueSetObservable.addValueSetObserver(this, true);

        setupUI(internationalizationLord, serviceDirector, choicesFilterLord,
                mainFrameParentHTMLViewer, fieldHelpFrameParentHTMLViewer, externalPopupAssistant);

        setEditorInterpreter(editorInterpreter);
    }

    /**
     * Every component starts with the application language read once here; later changes reach
     * them only through languageInfoChanged.
     */
    private void setupUI(InternationalizationLord internationalizationLord, ServiceDirector serviceDirector,
                         ChoicesFilterLord choicesFilterLord,
                         FrameParentHTMLViewer mainFrameParentHTMLViewer,
                         FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer,
                         ExternalPopupAssistant externalPopupAssistant)
    {
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        logicBlockCanvas = new LogicBlockCanvas(serviceDirector);
        breadCrumbTrailPanel = new LogicBuilderMultiblockBreadCrumbTrailPanel(controlProgramViewInfoLord,
                internationalizationLord, serviceDirector);
        displayedFieldFactoryInteraction
                = new SwingDisplayedFieldFactoryInteraction(languageInfo, choicesFilterLord,
                fieldHelpFrameParentHTMLViewer, externalPopupAssistant);
        displayedFieldEditorPanel = new DisplayedFieldEditorPanel(mainFrameParentHTMLViewer, languageInfo, displayedFieldFactoryInteraction);
        // The preview pane is created at a fixed preferred size of 200 by 150.
        previewPane = new PreviewPane(new Dimension(200, 150), languageInfo);
        logicBlockCanvas.setApplicationLanguageInfo(languageInfo);

    }

    /**
     * The breadcrumb trail is updated first in both cases. A null view info clears the canvas.
     * Otherwise the block, language and value set are taken from the lord, and the expansion and
     * scroll are taken from the activated program's current view info.
     */
    @Override
    public void controlProgramActivated(final ControlProgramViewInfo controlProgramViewInfo)
    {
        breadCrumbTrailPanel.controlProgramActivated(controlProgramViewInfo);
        // setLogicBlock with a null language only clears the canvas block; it leaves the canvas
        // language, the value set and the preview pane unchanged.
        if (controlProgramViewInfo == null)
            setLogicBlock(null, null, null);
        else
        {
            setLogicBlock(controlProgramViewInfoLord.getCurrentLogicBlock(), controlProgramViewInfoLord.getCurrentLanguageInfo(),
                    controlProgramViewInfoLord.getCurrentValueSetIdentifier());
            final LogicBlockViewInfo viewInfo = controlProgramViewInfo.getCurrentViewInfo();

            final LogicBlockViewInfo.ExpansionInfo expansionInfo = viewInfo.getExpansionInfo();
            logicBlockCanvas.setExpansionInfo(expansionInfo.leftExpansion, expansionInfo.rightExpansion,
                    expansionInfo.upExpansion, expansionInfo.downExpansion);

            // The scroll is posted to the event queue rather than done inline, so it runs after
            // this callback has applied the new block and expansion to the canvas.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    logicBlockCanvas.scrollToLocation(viewInfo.getScrollPosition());                      // move to after set logic block above
                }
            });
        }
    }

    @Override
    public void availableControlProgramsChanged()
    {
    }

    /**
     * This is the application language. The control program's own language is applied separately
     * in setLogicBlock, and the preview pane receives both, so whichever call comes last is what
     * it shows.
     */
    @Override
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        logicBlockCanvas.setApplicationLanguageInfo(languageInfo);
        previewPane.setLanguageInfo(languageInfo);
        displayedFieldFactoryInteraction.languageInfoChanged(languageInfo);
    }

    /**
     * Value set changes from any lord arrive here. They are applied only when no program is not
     * active and the lord is, by identity, the current control program's own value set lord;
     * changes to other programs' value sets are ignored.
     */
    @Override
    public void currentValueSetChanged(ValueSetIdentifierLord valueSetIdentifierLord, ValueSetIdentifier valueSetIdentifier, Object changedBy)
    {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();

        if (controlProgram == null)
            return;
        if (controlProgram.getValueSetLord() == valueSetIdentifierLord)
        {
            logicBlockCanvas.setValueSetIdentifier(valueSetIdentifier);
            previewPane.setValueSetIdentifier(valueSetIdentifier);
        }
    }

    @Override
    public void availableValueSetsChanged(ValueSetIdentifierLord valueSetIdentifierLord)
    {
    }

    /**
     * The preview pane is repainted in full, while the canvas repaints only the given dirty
     * region.
     */
    @Override
    public void needsRepainting(DirtyRegion dirtyRegion)
    {
        previewPane.getMainPanel().repaint();   // paint whole thing
        logicBlockCanvas.paint(dirtyRegion);
    }

    @Override
    public void editingStopped(DirtyRegion dirtyRegion)
    {
        // don't bother
    }


    /**
     * Returns the scroll pane that wraps the canvas, not the canvas itself, so that is the
     * component callers should place in a layout.
     */
    public JComponent getCanvasComponent()
    {
        return logicBlockCanvas.getScrollPaneContainingMainComponent();
    }

    public DisplayedFieldEditorPanel getDisplayedFieldEditorPanel()
    {
        return displayedFieldEditorPanel;
    }

    public PreviewPane getPreviewPane()
    {
        return previewPane;
    }

    /**
     * The rectangle comes from the viewport, so it is in the canvas's own coordinates and covers
     * only the part currently visible.
     */
    public Rectangle getCurrentView()
    {
        JScrollPane scrollPane = logicBlockCanvas.getScrollPaneContainingMainComponent();
        return scrollPane.getViewport().getViewRect();
    }

    public float getCurrentZoomFactor()
    {
        return logicBlockCanvas.getZoomFactor();
    }

    public LogicBlockCanvas getLogicBlockCanvas()
    {
        return logicBlockCanvas;
    }


    public Component getBreadCrumbTrailComponent()
    {
        return breadCrumbTrailPanel.getMainPanel();
    }

    /**
     * The block is always set, even to null. The languages and the value set are pushed only when
     * languageInfo is non-null, and in that case a null value set identifier is still passed on as
     * it is.
     */
    public void setLogicBlock(LogicBlock logicBlock, LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier)
    {
        logicBlockCanvas.setLogicBlock(logicBlock);
        if (languageInfo != null)
        {
            logicBlockCanvas.setControlProgramLanguageInfo(languageInfo);
            logicBlockCanvas.setValueSetIdentifier(valueSetIdentifier);
            previewPane.setLanguageInfo(languageInfo);
            previewPane.setValueSetIdentifier(valueSetIdentifier);
        }
    }

    /**
     * Repaints the canvas and the field editor panel but not the preview pane, which
     * needsRepainting handles.
     */
    public void repaint()
    {
        logicBlockCanvas.repaint();
        displayedFieldEditorPanel.getMainPanel().repaint();
    }

    public void setZoomFactor(LogicBlockViewInfo logicBlockViewInfo)
    {
        logicBlockCanvas.setScaleFactor(logicBlockViewInfo.getZoomFactor());
    }

    public void setScrollPosition(LogicBlockViewInfo logicBlockViewInfo)
    {
        logicBlockCanvas.scrollToLocation(logicBlockViewInfo.getScrollPosition());
    }

    /**
     * Restores a saved view in a fixed order: block, expansion, zoom, and then scroll, so the
     * scroll is the last change made to the canvas. Unlike controlProgramActivated, the scroll
     * here runs immediately and is not deferred.
     */
    public void setCurrentViewInfo(LogicBlockViewInfo logicBlockViewInfo)
    {
        LogicBlockViewInfo.ExpansionInfo expansionInfo = logicBlockViewInfo.getExpansionInfo();

        logicBlockCanvas.setLogicBlock(logicBlockViewInfo.getLogicBlock());
        logicBlockCanvas.setExpansionInfo(expansionInfo.leftExpansion, expansionInfo.rightExpansion,
                expansionInfo.upExpansion, expansionInfo.downExpansion);
        setZoomFactor(logicBlockViewInfo);
        setScrollPosition(logicBlockViewInfo);
    }

    /**
     * The four expansion getters return the canvas values that setExpansionInfo sets. Top and
     * bottom correspond to its up and down arguments.
     */
    public int getLeftExpansion()
    {
        return logicBlockCanvas.getLeftExpansion();
    }

    public int getRightExpansion()
    {
        return logicBlockCanvas.getRightExpansion();
    }

    public int getTopExpansion()
    {
        return logicBlockCanvas.getTopExpansion();
    }

    public int getBottomExpansion()
    {
        return logicBlockCanvas.getBottomExpansion();
    }

    /**
     * The interpreter becomes both the canvas editor and a canvas listener. Focus then goes to the
     * scroll pane that wraps the canvas.
     */
    public void setEditorInterpreter(UIEditorInterpreter editorInterpreter)
    {
        logicBlockCanvas.setEditor(editorInterpreter);
        logicBlockCanvas.addCanvasListener(editorInterpreter);

        logicBlockCanvas.getScrollPaneContainingMainComponent().requestFocus();
    }

    /**
     * Repaints first, then asks for focus on the canvas itself rather than on its scroll pane.
     */
    public void requestFocusToCanvas()
    {
        logicBlockCanvas.repaint();
        logicBlockCanvas.requestFocus();
    }

    public Component getEditorAsComponent()
    {
        return displayedFieldEditorPanel.getMainPanel();
    }

    public ControlProgramViewInfoLord getControlProgramViewInfoLord()
    {
        return controlProgramViewInfoLord;
    }

    public InternationalizationLord getInternationalizationLord()
    {
        return internationalizationLord;
    }


    /**
     * Returns null when no control program is active. Otherwise it builds editor info for the
     * current program with design time enabled and the lord's current validation.
     */
    public DisplayedFieldEditorInfo createDisplayedFieldEditorInfo()
    {
        ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();

        if (currentControlProgram == null)
            return null;

        return new DisplayedFieldEditorInfo(this, currentControlProgram, currentControlProgram,
                new BasicDesignTimeEnabled(true), controlProgramViewInfoLord.getCurrentControlProgramPropertyValidation());
    }


    /**
     * Same as the overload above, but for a given program, with its validation looked up from the
     * lord by that program; a null program gives null.
     */
    public DisplayedFieldEditorInfo createDisplayedFieldEditorInfo(ControlProgram controlProgram)
    {
        if (controlProgram == null)
            return null;

        ControlProgramPropertyValidation validation = controlProgramViewInfoLord.getControlProgramPropertyValidation(controlProgram);

        return new DisplayedFieldEditorInfo(this, controlProgram, controlProgram,
                new BasicDesignTimeEnabled(true), validation);
    }
}

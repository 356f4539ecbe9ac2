/*
 * Extends the image preview entry with a conditional. Below the image row it adds a 5-pixel spacer
 * and a ConditionalPreviewPanel loaded with the conditional that the owning view returns for the
 * image's conditional key. It then adds a one-pixel gray line under the whole entry. Each added
 * component forwards clicks to the inherited click forwarder, so clicking anywhere on the entry
 * reaches the listener set through setMouseListener.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.image;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ConditionalActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ImageResourceUserActuator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.Conditional;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.ConditionalImage;
import com.callazo.viewbuilder.touchview.userinterface.editors.conditional.ConditionalPreviewPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewConditionalEditorDialog;
import com.callazo.viewbuilder.touchview.userinterface.editors.image.ImageResourceUserEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JPanel;

public class ConditionalImagePreviewPanel extends ImagePreviewPanel
{
    private ConditionalImage conditionalImage;
    private ConditionalPreviewPanel conditionalPreviewPanel;

    ConditionalImagePreviewPanel(TouchViewControlAdapter touchViewControlAdapter, ConditionalImage conditionalImage, TouchViewAdapter touchViewAdapter, String imageLabelName, ImageResourceUserActuator imageListControlActuator, ImageResourceUserEditor imageResourceUserEditor, BasicEditor changedByEditor, ConditionalActuator conditionalActuator, TouchViewConditionalEditorDialog conditionalDialog, CustomConditionalFactory customConditionalFactory)
    {
        // The superclass constructor has already built the image row and put it in innerPanel
        // before init runs here, so the components init adds appear below that row.
        super(touchViewControlAdapter, conditionalImage, touchViewAdapter, imageLabelName, imageListControlActuator, imageResourceUserEditor, changedByEditor);
        // Kept separately from the superclass reference so it keeps its ConditionalImage type,
        // which getConditionalImage and the conditional lookup need.
        this.conditionalImage = conditionalImage;
        init(conditionalActuator, conditionalDialog, touchViewAdapter, touchViewControlAdapter, customConditionalFactory);
    }

    private void init(ConditionalActuator conditionalActuator, TouchViewConditionalEditorDialog conditionalDialog, TouchViewAdapter owningView, TouchViewControlAdapter controlAdapter, CustomConditionalFactory customConditionalFactory)
    {
        Component rigidArea = Box.createRigidArea(new Dimension(0, 5));
        rigidArea.addMouseListener(myMouseListener);
        innerPanel.add(rigidArea);

        // Conditional
        conditionalPreviewPanel = new ConditionalPreviewPanel(conditionalActuator, conditionalDialog, customConditionalFactory);
        // Hands the conditional panel the inherited click forwarder, so its clicks are reported as
        // clicks on this entry.
        conditionalPreviewPanel.setMouseListener(myMouseListener);
        
        // The image stores only a key; the owning view resolves that key to the Conditional shown
        // here.
        Conditional conditional = owningView.retrieveConditional(conditionalImage.getConditionalKey());
        conditionalPreviewPanel.load(conditional, conditionalImage, owningView, controlAdapter);
        innerPanel.add(conditionalPreviewPanel);

        // A panel one pixel high that can stretch to any width serves as a gray separator line.
        JPanel underlinePanel = new JPanel();
        underlinePanel.setBackground(Color.GRAY);
        underlinePanel.setPreferredSize(new Dimension(1, 1));
        underlinePanel.setMinimumSize(new Dimension(1, 1));
        underlinePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        underlinePanel.addMouseListener(myMouseListener);
        
        // Added to this panel rather than innerPanel, so the line sits below the entry and outside
        // the selection border on selectedPanel.
        add(underlinePanel);
    }

    ConditionalImage getConditionalImage()
    {
        return conditionalImage;
    }

    /**
     * Forwards to the conditional panel so its combo box can be refilled.
     */
    public void updateConditionalComboBoxContent()
    {
        conditionalPreviewPanel.updateConditionalComboBoxContent();
    }
}

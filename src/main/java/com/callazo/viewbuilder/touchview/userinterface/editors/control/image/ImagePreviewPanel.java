/*
 * Builds one selectable entry in an image list: a label, a thumbnail of the entry's image, and a
 * browse button that reopens the image editor. These sit inside an inner panel, which sits inside
 * a selection panel whose border shows whether the entry is selected. Every child component gets
 * the same mouse listener. That listener rewrites each click's source to the ImageResourceUser
 * before passing it to the listener set through setMouseListener, so the receiver learns which
 * entry was clicked rather than which component. The browse button also sends a synthetic click
 * down that path. Subclasses can add more rows to innerPanel once this constructor has finished.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.image;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ImageResourceUserActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceUser;
import com.callazo.viewbuilder.touchview.userinterface.editors.image.ImageResourceUserEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

class ImagePreviewPanel extends JPanel
{
    private TouchViewControlAdapter touchViewControlAdapter;
    private ImageResourceUser imageResourceUser;
    private ImagePanel imagePanel;
    /**
     * selectedPanel carries the selection border; innerPanel holds the rows and is exposed to
     * subclasses so they can add more.
     */
    protected JPanel selectedPanel, innerPanel;
    private ImageResourceUserActuator imageListControlActuator;
    private ImageResourceUserEditor imageResourceUserEditor;
    private TouchViewAdapter touchViewAdapter;
    /**
     * External click receiver; while it is null, clicks are dropped.
     */
    private MouseListener mouseListener;
    protected BasicEditor changedByEditor;

    ImagePreviewPanel(TouchViewControlAdapter touchViewControlAdapter, ImageResourceUser imageResourceUser, TouchViewAdapter touchViewAdapter, String imageLabelName, ImageResourceUserActuator imageListControlActuator, ImageResourceUserEditor imageResourceUserEditor, BasicEditor changedByEditor)
    {
        this.touchViewControlAdapter = touchViewControlAdapter;
        this.imageResourceUser = imageResourceUser;
        this.imageListControlActuator = imageListControlActuator;
        this.touchViewAdapter = touchViewAdapter;
        this.imageResourceUserEditor = imageResourceUserEditor;
        this.changedByEditor = changedByEditor;
        init(imageLabelName);
    }

    protected boolean isSelected = false;
    /**
     * Both borders take 3 pixels on every side, so toggling the selection swaps the highlight
     * without shifting the layout.
     */
    protected static final Border selectedBorder = BorderFactory.createLineBorder(new Color(70, 152, 226), 3);
    protected static final Border emptyBorder = BorderFactory.createEmptyBorder(3, 3, 3, 3);

    private void init(String imageLabelName)
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Registered on this panel and on every child, so a click anywhere on the entry is
        // forwarded.
        addMouseListener(myMouseListener);
       
        selectedPanel = new JPanel();
        selectedPanel.setLayout(new BoxLayout(selectedPanel, BoxLayout.Y_AXIS));
        selectedPanel.addMouseListener(myMouseListener);
        selectedPanel.setBorder(emptyBorder);
       
        innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.addMouseListener(myMouseListener);
        innerPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
      
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.addMouseListener(myMouseListener);
       
        JLabel imageLabel = new JLabel(imageLabelName);
        imageLabel.addMouseListener(myMouseListener);
        BasicEditorAbstract.sizeLabel(imageLabel);
        mainPanel.add(imageLabel);
       
        // The entry holds only an image key; the touch view resolves it to the resource shown in
        // the thumbnail.
        ImageResource imageResource = touchViewAdapter.getTouchView().findImage(imageResourceUser.getImageResourceKey());
        imagePanel = new ImagePanel(imageResource);
        imagePanel.setBackground(touchViewAdapter.getTouchView().fetchDefaultBackgroundColor());
        imagePanel.addMouseListener(myMouseListener);
        mainPanel.add(imagePanel);

        Component rigidArea = Box.createRigidArea(new Dimension(5, 0));
        rigidArea.addMouseListener(myMouseListener);
        mainPanel.add(rigidArea);
       
        // The button runs changeImageAction, and through myButtonListener it also reports a click
        // to the mouse listener.
        JButton changeImageButton = new JButton(changeImageAction);
        changeImageButton.addMouseListener(myMouseListener);
        changeImageButton.addActionListener(myButtonListener);
        changeImageButton.setIcon(VbImage.IMAGE_BROWSE_FOR_FILE.getIcon());
        changeImageButton.setBorder(null);
        mainPanel.add(changeImageButton);
        
        innerPanel.add(mainPanel);
        selectedPanel.add(innerPanel);
        add(selectedPanel);

    }

    private class ChangeImageAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            // Opens the editor on the existing entry. A null result leaves the thumbnail as it is;
            // otherwise the thumbnail is rebuilt from the returned resource and repainted.
            ImageResource imageResource = imageResourceUserEditor.editExistingImageResourceUser(touchViewControlAdapter, imageResourceUser, false, imageListControlActuator, touchViewAdapter, changedByEditor);
            if (imageResource != null)
            {
                imagePanel.init(imageResource);
                imagePanel.repaint();
            }
        }
    }
    private ChangeImageAction changeImageAction = new ChangeImageAction();

    public void setMouseListener(MouseListener mouseListener)
    {
        this.mouseListener = mouseListener;
    }
    
    /**
     * Clears the external receiver so later clicks are dropped. It takes no argument, so it
     * overloads, rather than overrides, Component's removeMouseListener.
     */
    public void removeMouseListener()
    {
        mouseListener = null;
    }

    private class MyMouseListener extends MouseAdapter
    {
        public void mouseClicked(MouseEvent e)
        {
            // Replaces the source with the data item so the receiver can tell entries apart; the
            // clicked component is no longer on the event.
            e.setSource(imageResourceUser);
            
            if (mouseListener != null)
              mouseListener.mouseClicked(e);
        }
    }
    protected MyMouseListener myMouseListener = new MyMouseListener();
    
    private class MyButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Builds a synthetic MOUSE_CLICKED event from the button, with zero time, modifiers
            // and position, which myMouseListener then re-sources to the entry.
            MouseEvent mouseEvent = new MouseEvent((Component)e.getSource(), MouseEvent.MOUSE_CLICKED, 0L, 0, 0, 0, 0, false);
            myMouseListener.mouseClicked(mouseEvent);
        }
    }
    protected MyButtonListener myButtonListener = new MyButtonListener();

    void setSelected(boolean select)
    {
        // Changes the border only when the state actually changes, so repeated calls with the same
        // value do nothing.
        if (isSelected != select)
        {
            isSelected = select;
            if (isSelected())
              selectedPanel.setBorder(selectedBorder);
            else
              selectedPanel.setBorder(emptyBorder);
        }
    }
    
    boolean isSelected()
    {
        return isSelected;
    }
}

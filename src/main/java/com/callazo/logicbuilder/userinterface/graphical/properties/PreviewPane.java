/*
 * Shows a preview image and the display name of whichever DisplayedFieldEditor is current, plus a
 * button that hides or shows the image. setEditor moves this pane's property-change registration
 * from the old editor to the new one, and name changes reported through propertyChanged trigger
 * repaint. repaint updates the name label, redraws the off-screen image by filling it black and
 * letting the editor paint into it, then asks Swing to repaint; the inner ObjectPreview centres
 * that image. The show/hide choice is kept in user Preferences under the "show-preview" key, so it
 * survives restarts.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.PropertyEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class PreviewPane implements PropertyEditor,
                                    DisplayedFieldEditor.PropertyChangeListener
{
    private JPanel mainPanel;
    private DisplayedFieldEditor editor;
    private LanguageInfo languageInfo;
    private ValueSetIdentifier valueSetIdentifier;
    private ObjectPreview objectPreview;
    private JLabel nameLabel;
    private JButton hidePreviewButton;
    
    private static final String SHOW_PREVIEW = "show-preview";

    /**
     * Compared by its getPath string in propertyChanged; only edits at this path cause a repaint.
     */
    private Path NAME_PATH = new PathInstance(
            "DIR[@reference-name='logic-builder']/CHRSTR[@reference-name='name']",
            "value");

    public PreviewPane(Dimension size, LanguageInfo languageInfo)
    {
        // Must be assigned before setPreviewVisible runs below, because that method loads its
        // arrow icons through languageInfo.
        this.languageInfo = languageInfo;
        
        mainPanel = new JPanel(new BorderLayout());
        // The preview image is allocated once at this size and is not resized with the panel.
        objectPreview = new ObjectPreview(size, Color.BLACK);

        nameLabel = new JLabel("");

        hidePreviewButton = new BuilderButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
              togglePreview();
            }
        });
        
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        // Defaults to showing the preview when no choice has been stored yet; setPreviewVisible
        // then writes the value back.
        boolean showPreview = prefs.getBoolean(SHOW_PREVIEW, true);

        setPreviewVisible(showPreview);
        
        nameLabel.setForeground(Color.BLACK);
        nameLabel.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));

        JPanel namePanel = new JPanel();
        namePanel.setLayout(new BorderLayout());
        namePanel.add(nameLabel, BorderLayout.CENTER);
        namePanel.add(hidePreviewButton, BorderLayout.EAST);
        
        mainPanel.add(objectPreview, BorderLayout.CENTER);
        mainPanel.add(namePanel, BorderLayout.SOUTH);

        objectPreview.setBorder(BorderFactory.createLoweredBevelBorder());
        // A minimum width of 10 lets the pane shrink sideways while its height stays at the
        // preferred height.
        mainPanel.setMinimumSize(new Dimension(10, mainPanel.getPreferredSize().height));
    }

    public JPanel getMainPanel()
    {
        return mainPanel;
    }

    public void setEditor(DisplayedFieldEditor displayedFieldEditor, boolean requestFocus)
    {
        setEditor(displayedFieldEditor, requestFocus, true);
    }

    public void setEditor(DisplayedFieldEditor newEditor, 
            boolean requestFocus, boolean makeVisible)
    {
        // Detaching from the previous editor first stops it from repainting this pane after it has
        // been replaced; a null new editor just clears the pane.
        if (editor != null)
            editor.removePropertyChangeListener(this);

        editor = newEditor;
        
        if (editor != null)
            editor.addPropertyChangeListener(this);

        repaint();
    }

    public void resetPanel()
    {
        if (editor != null)
            editor.removePropertyChangeListener(this);

        setEditor(null, false);
    }

    /**
     * The label gets the editor's display name only when both an editor and languageInfo are
     * present, otherwise it is blanked. renderImage must run before mainPanel.repaint so that the
     * scheduled paint draws the updated buffer.
     */
    public void repaint()
    {
        if (editor != null && languageInfo != null) 
        {
            nameLabel.setFont(languageInfo.getFont());
            nameLabel.setToolTipText(editor.getDisplayName(languageInfo));
            nameLabel.setText(editor.getDisplayName(languageInfo));
        }
        else
            nameLabel.setText("");

        
        objectPreview.renderImage();
        mainPanel.repaint();
    }

    /**
     * The label's font and text follow the new language only on the next repaint call.
     */
    public void setLanguageInfo(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
        mainPanel.setFont(languageInfo.getFont());
    }
    
    public void setValueSetIdentifier(ValueSetIdentifier valueSetIdentifier)
    {
        this.valueSetIdentifier = valueSetIdentifier;
    }
    
    /**
     * Changes at any path other than NAME_PATH leave the preview untouched.
     */
    public void propertyChanged(Object editedObject, Path path, ValueSetIdentifier valueSetIdentifier,
            String value)
    {
        if (NAME_PATH.getPath().equals(path.getPath()))
            repaint();
    }

    /**
     * Keeps a fixed-size off-screen image that renderImage fills and paintComponent copies onto
     * the screen.
     */
    private class ObjectPreview extends JPanel
    {
        private Color color;
        private BufferedImage image;

        public ObjectPreview(Dimension size, Color color)
        {
            super(new BorderLayout());
            this.color = color;
            setPreferredSize(size);
            setSize(size);

            image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        }

        /**
         * The image is cleared to the preview colour, and then the editor paints into bounds
         * covering the whole image. The Graphics is disposed afterwards because createGraphics
         * gives a new context each call.
         */
        private void renderImage()
        {
            Graphics2D graphics = image.createGraphics();
   
            Dimension realSize = new Dimension(image.getWidth(), image.getHeight());
            
            graphics.setRenderingHints(Utility.getRenderingHints());
            graphics.setColor(color);
            
            Rectangle bounds = new Rectangle(0, 0, realSize.width, realSize.height);
            
            graphics.fillRect(0, 0, realSize.width, realSize.height);

            if (editor != null)
            {
                editor.paintPreview(graphics, bounds);
            }

            graphics.dispose();
        }

        public void paintComponent(Graphics g)
        {
            Graphics2D graphics = (Graphics2D) g;

            Dimension realSize = this.getSize();

            graphics.setColor(Color.black);
            graphics.fillRect(0, 0, realSize.width, realSize.height);

            // Centres the image: in a 300x200 panel with a 200x100 image, x = 150 - 100 = 50 and y
            // = 100 - 50 = 50. If the panel is smaller than the image, the offsets go negative and
            // the image is cropped equally on both sides.
            int halfWidth = realSize.width / 2;
            int halfImageWidth = image.getWidth() / 2;
            int halfHeight = realSize.height / 2;
            int halfImageHeight = image.getHeight() / 2;
            
            int x = halfWidth - halfImageWidth;
            int y = halfHeight - halfImageHeight;
            graphics.drawImage(image, x, y, null);
            
            // The border is painted last, so it stays on top of the image.
            Border border = this.getBorder();
            if (border != null)
                border.paintBorder(this, g, 0, 0, realSize.width, realSize.height);
        }
    }

    private void togglePreview() 
    {
       // The new state is the opposite of whether the preview is visible right now.
       setPreviewVisible(!objectPreview.isVisible());
    }

    private void setPreviewVisible(boolean setVisible) 
    {
        // Swaps between the up-arrow and down-arrow icons and sizes the button to fit the icon
        // exactly. It then stores the choice so the next PreviewPane starts in the same state.
        if (setVisible) 
        {
            ImageIcon imageIcon = languageInfo.getImageIcon("drop-up-arrow.gif"); 
            hidePreviewButton.setPreferredSize(new Dimension(imageIcon.getIconWidth(),
                                                             imageIcon.getIconHeight()));
            hidePreviewButton.setIcon(imageIcon);
            hidePreviewButton.setToolTipText("Hide Preview Image");
            objectPreview.setVisible(true);
        } 
        else 
        {
            ImageIcon imageIcon = languageInfo.getImageIcon("drop-down-arrow.gif");
            hidePreviewButton.setPreferredSize(new Dimension(imageIcon.getIconWidth(),
                                                             imageIcon.getIconHeight()));
            hidePreviewButton.setIcon(imageIcon);
            hidePreviewButton.setToolTipText("Show Preview Image");
            objectPreview.setVisible(false);
        }
        
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        prefs.putBoolean(SHOW_PREVIEW, setVisible);
    }
}

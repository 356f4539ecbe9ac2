package com.callazo.green.apploader.ipconfig;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

@SuppressWarnings("serial")
public class BACnetPortPanel extends JPanel implements BACnetPortField.HasChangedStateChangeListener {

    private HasChangedStateChangeListener hasChangedStateChangeListener;

    public BACnetPortPanel() {
        // With no listener, the panel tracks its own changed state but notifies nobody until
        // setHasChangedStateChangeListener is called.
        this(null);
    }

    public BACnetPortPanel(HasChangedStateChangeListener hasChangedStateChangeListener) {
        this.hasChangedStateChangeListener = hasChangedStateChangeListener;
        init();
    }

    private void init() {
        setLayout(new GridBagLayout());
        initFields();

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets.right = 5;
        add(bacnetPortLabel, gridBagConstraints);
        // Only the label gets a right gap; the shared constraints object is reset before the field
        // is added.
        gridBagConstraints.insets.right = 0;
        gridBagConstraints.gridx++;
        add(bacnetPortField, gridBagConstraints);

        // Preferred, minimum and maximum are all set to 60x22 so GridBagLayout neither shrinks nor
        // stretches the field.
        Dimension fixedDimension = new Dimension(60, 22);
        bacnetPortField.setPreferredSize(fixedDimension);
        bacnetPortField.setMaximumSize(fixedDimension);
        bacnetPortField.setMinimumSize(fixedDimension);

        // Starts with the default label text and font; a later call with a LanguageInfo localizes
        // both the label and the document's tips.
        initResources(null);
    }

    private void initFields() {
        bacnetPortField = new BACnetPortField(this);
        setBacnetPortDocumentType(bacnetPortField);
    }

    private void setBacnetPortDocumentType(BACnetPortField field) {
        // The field registers as listener on this new document via its setDocument override.
        field.setDocument(new BacnetPortDocument(field));
    }

    public void initResources(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;

        if (this.languageInfo != null) {
            Font languageFont = this.languageInfo.getFont();

            bacnetPortLabel.setFont(languageFont);
            bacnetPortLabel.setText(languageInfo.getText("ipconfig.label.bacnetport"));
        } else {
            Font defaultLabelFont;
            defaultLabelFont = UIManager.getFont("Label.font");
            bacnetPortLabel.setFont(defaultLabelFont);
            bacnetPortLabel.setText("BACnet Port:");
        }

        ((BacnetPortDocument) bacnetPortField.getDocument()).setLanguageInfo(languageInfo);

        // Label text and font change the minimum height, so the maximum height is recomputed after
        // each resource update.
        sizeAirTerminalStatePanel();
    }

    // Limits the maximum height of this panel to the height its minimum layout requires.
    private void sizeAirTerminalStatePanel() {
        // The cast assumes the layout set in init is still in place.
        GridBagLayout gridBagLayout = (GridBagLayout) getLayout();
        Dimension prescribeMaximumSize = gridBagLayout.minimumLayoutSize(BACnetPortPanel.this);
        setMaximumSize(new Dimension(Integer.MAX_VALUE, prescribeMaximumSize.height));
    }

    /**
     * Does not call super, so the panel's own enabled flag is never changed; only the label and
     * field are toggled.
     */
    @Override
    public void setEnabled(boolean enable) {
        bacnetPortLabel.setEnabled(enable);
        bacnetPortField.setEnabled(enable);
    }

    @Override
    public void hasChangedStateChange(BACnetPortField bacnetPortField, boolean hasChanged) {
        boolean hasItChanged = bacnetPortField.hasChanged();

        // The field's state is read directly and only transitions are forwarded, so repeated
        // identical notifications reach the outer listener at most once.
        if (hasItChanged != hasChanged()) {

            setHasChanged(hasItChanged);

            if (hasChangedStateChangeListener != null) {
                hasChangedStateChangeListener.hasChangedStateChange(this, hasItChanged);
            }
        }
    }

    /**
     * Set the HasChangedStateChangeListener for this BACnetPortPanel.
     *
     * @param hasChangedStateChangeListener Listener chosen.
     */
    public void setHasChangedStateChangeListener(HasChangedStateChangeListener hasChangedStateChangeListener) {
        this.hasChangedStateChangeListener = hasChangedStateChangeListener;
    }

    public String getText() {
        return bacnetPortField.getText();
    }

    /**
     * Set the text of the port field. The field's border turns blue when the
     * text differs from the original value.
     *
     * @param text The new text.
     */
    public void setText(String text) {
        // Unlike initValue, this keeps the original value, so text differing from it marks the
        // panel as changed.
        bacnetPortField.setText(text);
    }

    /**
     * Use this method to set the initial text value. Note that it assumes that
     * there are no listeners set yet.
     *
     * @param value The initial text value.
     */
    public void initValue(String value) {
        bacnetPortField.initValue(value);
    }

    // Document level attribute show if the current contents represent a difference 
    // with the original contents passed in with <code>initValue()</code>.
    private boolean hasChanged = false;
    private BACnetPortField bacnetPortField;

    /**
     * Get the "has document changed" indicator.
     *
     * @return True if the data has been modified relative to the initially
     * passed-in string value.
     */
    public boolean hasChanged() {
        return hasChanged;
    }

    private void setHasChanged(boolean hasChanged) {
        this.hasChanged = hasChanged;
    }

    // Key text guiding users to input data.
    private JLabel bacnetPortLabel = new JLabel();

    // Source of localized label text and font.
    private LanguageInfo languageInfo;

    public interface HasChangedStateChangeListener {

        void hasChangedStateChange(BACnetPortPanel component, boolean hasChanged);
    }
}

package com.callazo.green.common.ui.permissions;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Permissions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A manager class for a specialized status bar component that displays if a particular UI component has restrictions or not.
 * When clicked, it asks its <code>EditPermissionsInteraction</code> to show the current permissions.
 * @see Permissions
 *
 */
public class PermissionsStatusBarComponent implements Permissions.PermissionsChangedListener, InternationalizationObserver {
	private JLabel label;
	private Permissions currentPermissions;
	private LanguageInfo languageInfo;
	private EditPermissionsInteraction editPermissionsInteraction;
	private GeneralPermissionsInteraction generalPermissionsInteraction;
	
	/**
     *
     * A class that implements this interface is meant specifically to trigger behavior for
     * a <code>PermissionsStatusBarComponent</code>. Essentially it allows for the integration of this component into
     * application specific actions.
     */
    public static interface EditPermissionsInteraction {
		/**
		 * Shows the current permissions. Called when the status bar component is clicked.
		 */
		void showCurrentPermissions();
	}

    /**
     * A class that implements this interface is meant specifically to trigger behavior for
     * a <code>PermissionsStatusBarComponent</code>. Essentially it allows for the integration of this component into
     * application specific permissions actions.
     */
    public static interface GeneralPermissionsInteraction {
		/**
		 * Returns whether or not the permissions feature should be enabled.
		 * @return True or false.
		 */
		boolean arePermissionsEnabled();
	}

    /**
     *
     * Returns the status bar component. This status bar component can be added
     * to a UI element's standard status bar.
     *
     */
    public JComponent getComponent() {
        return label;
    }

    /**
     *
     * This method initializes this status bar component within the given initialization parameters.
     * @param internationalizationLord The application's <code>InternationalizationLord</code> instance.
     * @param permissionsInteraction A class that implements <code>EditPermissionsInteraction</code> which is asked
     * to show the current permissions when this status bar component is clicked.
     * @param generalPermissionsInteraction A class that implements <code>GeneralPermissionsInteraction</code> which is
     * asked whether permissions are enabled within the application specific context.
     */
    public void initialize(InternationalizationLord internationalizationLord, EditPermissionsInteraction permissionsInteraction, GeneralPermissionsInteraction generalPermissionsInteraction) {
        editPermissionsInteraction = permissionsInteraction;
        this.generalPermissionsInteraction = generalPermissionsInteraction;
        languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        // The label must exist before languageInfoChanged runs, because that call sizes the label
        // and updates its text.
        setupUI();
        languageInfoChanged(languageInfo);
        // This registers only after the first update, which has already been applied directly with
        // the current language.
        internationalizationLord.addInternationalizationObserver(this, true);
    }


    private void setupUI() {
		label = new JLabel(" ");
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(1,5,0,5)));
		label.addMouseListener(new MouseAdapter() {
			 @Override
             public void mouseClicked(MouseEvent e) {
				// A click opens the permissions view when the product supports editing
				// permissions, or when some restriction is in effect. Otherwise it does nothing.
				if(CJProduct.doesSupportEditingPermissions() || (currentPermissions != null && currentPermissions.hasAnyRestrictions())) {
					editPermissionsInteraction.showCurrentPermissions();
				}
			 }
		});
	}

    /**
     * Call this method when this status bar component is not longer needed, such as when it is being removed from
     * the UI.
     */
	public void close() {
		// Stops observing the current permissions so the listener registration no longer holds
		// this component. It does not clear currentPermissions.
		if(currentPermissions != null) currentPermissions.removePermissionsChangeListener(this);
	}

    /**
     * Sets the {@link com.callazo.green.common.foundation.permissions.Permissions} instance that this
     * component is observing and updates the status text.
     * @param permissions The <code>Permissions</code> to observe, or null for none.
     */
	public void setCurrentPermissions(Permissions permissions) {
		// The listener is moved from the old Permissions to the new one, so events come from only
		// one source at a time.
		if(currentPermissions != null) currentPermissions.removePermissionsChangeListener(this);
		currentPermissions = permissions;
		if(currentPermissions != null) currentPermissions.addPermissionsChangeListener(this, true);
		updateText();
	}

    /**
     * {@inheritDoc}
     * @param permissions {@inheritDoc}
     */
	public void permissionsChanged(Permissions permissions) {
		if(currentPermissions == null) return;
		// Events from any Permissions other than the one now observed are ignored.
		if(currentPermissions == permissions) {
			updateText();
		}
	}

	private void updateText() {
		// The restricted text shows only if permissions are enabled, a Permissions instance is
		// set, and it has a restriction.
		boolean arePermissionsEnabled = generalPermissionsInteraction.arePermissionsEnabled();
		if(currentPermissions != null && currentPermissions.hasAnyRestrictions() && arePermissionsEnabled) {
			String text = languageInfo.getText("permissions.restricted.status.bar.restricted.text");
			label.setText(text);
			label.setForeground(Color.red);
		} else {
			// A single space keeps the label's height when it has no text. The foreground stays
			// red after a restricted state, but that has no visible effect on a blank label.
			label.setText(" ");
		}
	}

	private void resize() {
		String restrictedText = languageInfo.getText("permissions.restricted.status.bar.restricted.text");
		// The preferred size is fixed to the width of the restricted text. The status bar then
		// keeps the same size whether the label is blank or shows a restriction.
		Dimension dimension = calculateMaximumLabelSize(label, languageInfo, restrictedText);
		label.setPreferredSize(dimension);
	}

	private Dimension calculateMaximumLabelSize(JLabel label, LanguageInfo languageInfo, String labelText) {
		Font font = languageInfo.getFont();
		// The font is set on the label so the rendered text matches the font used for measuring.
		label.setFont(font);
		Rectangle2D stringBounds = font.getStringBounds(labelText, new FontRenderContext(null, false, false));
		Insets insets = label.getBorder().getBorderInsets(label);
		// The border insets are added to each side of the measured text. The casts cut off the
		// fractional part of the measured size.
		int width = (int) stringBounds.getWidth() + insets.left + insets.right;
		int height = (int) stringBounds.getHeight() + insets.top + insets.bottom;
		return new Dimension(width, height);
	}

    /**
     * {@inheritDoc}
     * @param languageInfo {@inheritDoc}
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
		this.languageInfo = languageInfo;
		// Resizing comes first so the label is already sized for the new language when the text is
		// refreshed.
		resize();
		// This refreshes the text in the new language. It does nothing while no Permissions
		// instance is set.
		permissionsChanged(currentPermissions);
		String tooltip = languageInfo.getText("permissions.restricted.status.bar.tooltip");
        label.setToolTipText(tooltip);
	}

}

/*
 * Decorated dialog that shows one PropertyPanel at a time, taking its title from the panel and
 * swapping its content pane when a new panel is set. It registers itself with the preferences
 * director during construction, so it receives every preference change notification.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.common.CustomDecoratedDialog;
import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.userinterface.graphical.tools.PropertyPanel;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class PropertiesWindow extends CustomDecoratedDialog implements PreferencesModifiedObserver {
	protected DimmerListener listener;

	public PropertiesWindow(final JFrame owner, String title, PreferencesContainer preferences, ImageIcon icon) {
		super(owner, title, icon);
		preferences.getPreferencesDirector().addObserver(this);
	}

	public PropertiesWindow(JFrame owner, String title, PreferencesContainer preferences ) {
		this(owner, title, preferences, VbImage.IMAGE_CONTROL_PROPERTIES.getIcon());
	}

	/**
	 * A null panel leaves the current content in place. Otherwise the old content is removed and
	 * the dialog is invalidated, validated and repainted so the new panel is laid out and drawn at
	 * once.
	 */
	private void setPanel( JPanel panel ) {
		if (panel != null){
			this.getContentPane().removeAll();
			this.getContentPane().add( panel );
			this.invalidate();
			this.validate();
			this.repaint();
		}
	}
	
	public void setPropertyPanel( PropertyPanel propertyPanel ) {
		this.setTitle( propertyPanel.getTitle());
		this.setPanel( propertyPanel.getPanel());
	}

	public void requestFocus() {
		super.requestFocus();
	}

	public void languageFontAssociationModified( PreferencesDirector preferencesDirector ) {
		
	}

	public void showWorkSpaceModified( PreferencesDirector preferencesDirector ) {
		
	}

	public void systemWindowTransparencyModified( boolean newValue ) {
	}

	public void toolPropertyTransparencyModified( boolean newValue ) {
	}

	public void entityPropertyTransparencyModified( boolean newValue ) {
	}
}

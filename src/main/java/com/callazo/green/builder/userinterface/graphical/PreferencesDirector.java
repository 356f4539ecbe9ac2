/*
 * Holds display preference flags and broadcasts preference changes to registered
 * PreferencesModifiedObserver instances through an ObservableOverlord. Callers change state first
 * and then call the matching ...Modified method, because writing a public flag alone notifies no
 * one. The workspace and font notifications pass the director itself so observers can read its
 * flags. The transparency notifications carry only the new boolean value.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;

public class PreferencesDirector {
	private ObservableOverlord preferencesObserverable = new ObservableOverlord();

	/**
	 * Plain public flags that observers read from the director handed to them; assigning one
	 * triggers no notification.
	 */
	public boolean showWorkspace = true;
	public boolean showToolPropertiesWindow  = true;	
	public boolean showControlPropertiesWindow  = true;	

	public void addObserver( PreferencesModifiedObserver observer ) {
		this.preferencesObserverable.addObserver( observer, false );
	}
	
	public void removeObserver( PreferencesModifiedObserver observer ) {
		this.preferencesObserverable.removeObserver( observer );
	}

	public void languageFontAssociationModified() {
		// The callback runs once for every registered observer and casts it, which relies on
		// addObserver accepting only PreferencesModifiedObserver instances.
		preferencesObserverable.notifyObservers( new ObserverNotification() {
			public void notify( Object observer ) {
				((PreferencesModifiedObserver)observer).languageFontAssociationModified( PreferencesDirector.this );
			}
		});
	}

	public void showWorkSpaceModified() {
		preferencesObserverable.notifyObservers( new ObserverNotification() {
			public void notify( Object observer ) {
				((PreferencesModifiedObserver)observer).showWorkSpaceModified( PreferencesDirector.this );
			}
		});
	}

	/**
	 * newValue is final so the anonymous callback can capture it and hand the same value to every
	 * observer.
	 */
	public void toolPropertyTransparencyModified( final boolean newValue ) {
		preferencesObserverable.notifyObservers( new ObserverNotification() {
			public void notify( Object observer ) {
				((PreferencesModifiedObserver)observer).toolPropertyTransparencyModified( newValue );
			}
		});
	}

	public void entityPropertyTransparencyModified( final boolean newValue ) {
		preferencesObserverable.notifyObservers( new ObserverNotification() {
			public void notify( Object observer ) {
				((PreferencesModifiedObserver)observer).entityPropertyTransparencyModified( newValue );
			}
		});
	}

	public void systemWindowTransparencyModified( final boolean newValue ) {
		preferencesObserverable.notifyObservers( new ObserverNotification() {
			public void notify( Object observer ) {
				((PreferencesModifiedObserver)observer).systemWindowTransparencyModified( newValue );
			}
		});
	}
}

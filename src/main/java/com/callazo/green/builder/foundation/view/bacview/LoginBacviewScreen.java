package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;

public class LoginBacviewScreen extends BacviewScreen {
	
	private BacviewScreenLinkControl okScreenLinkControl = null;
	private BacviewScreen loggedInOkScreenLink = null;
	private String adminPassword = "";

	/**
	 * Returns the first screen link control assigned to the given function key. A link back to the
	 * previous screen is pointed at the current previous screen before it is returned.
	 */
	public BacviewScreenLinkControl getLinkControlAssignedFunctionKey(BacviewConstants.FUNCTION_KEY _functionKey) {
		BacviewScreenLinkControl bacviewScreenLinkControl = null;
		for( Control control : controls ) {
			if (control instanceof BacviewScreenLinkControl &&
					_functionKey == ((BacviewScreenLinkControl) control).getFunctionKey()) {
				bacviewScreenLinkControl 	= (BacviewScreenLinkControl) control;
				if (bacviewScreenLinkControl.isPrevScreenLink()) {
					// This changes the stored control, not a copy.
					bacviewScreenLinkControl.setScreenLinked(getPreviousScreenLink());
				}
				break;
			}
		}
		return bacviewScreenLinkControl;
	}

	// --- constructor -----------------------------------------------------------
	public LoginBacviewScreen(BacviewView bacview) {
		super(bacview.getBacviewDisplayConstants(), bacview.getViewsDefaultStyle().getFont());
		ScreenContent content = new LoginScreenContent(bacview);
		setContent(content.getContent());
		setHeaderLineCount(content.getHeaderLineCount());
		setFooterLineCount(content.getFooterLineCount());
		setIsNameEditable(content.isNameEditable());
		setIsScreenDeleteable(content.isScreenDeletable());
		setIsSystemScreen(content.isSystemScreen());

		// we need to know which control (screen link button) is used to login
		okScreenLinkControl = super.getLinkControlAssignedFunctionKey(BacviewConstants.FUNCTION_KEY.KEY_1);
	}
	
	// screen to go to after a successful login
	public void setLoggedInOkScreenLink(BacviewScreen okScreen) {
		loggedInOkScreenLink = okScreen;
	}

	public void setAdminPassword(String _adminPassword) {
		this.adminPassword = _adminPassword;
	}

}

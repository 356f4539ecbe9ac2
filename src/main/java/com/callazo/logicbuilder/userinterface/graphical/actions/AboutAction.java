package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.CJAboutDialog;
import com.callazo.green.common.CJLogo;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.update.ui.UpdateAboutTabFactory;
import com.callazo.logicbuilder.foundation.Foundation;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Action for displaying the about dialog when the user clicks on the "about" menu.
 * 
 */
public class AboutAction extends InternationalizedAbstractAction {

	private JFrame parent;
	private Foundation.ApplicationContext applicationContext;

	/**
	 * Constructor that allows specifying parent.
	 * @param parent parent to use for the about dialog.
	 * @param languageInfo Language info from which string look ups will be made. 
	 * @param applicationContext The application's context.
	 */
	public AboutAction(JFrame parent, LanguageInfo languageInfo, Foundation.ApplicationContext applicationContext) {
		super(languageInfo, "about", "resources/toolbar/empty.gif", "about-mnemonic", null, null);
		this.parent = parent;
		this.applicationContext = applicationContext;

	}

	/**
	 * Method called by swing to perform the action.
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		
		// A new dialog is built on every click, so the tab list and title are read fresh each
		// time.
		LogicBuilderHelpDialog dialog = new LogicBuilderHelpDialog();
		dialog.showDialog();
	}

	/**
	 * Inner (non-static) class so it can reach the enclosing action's parent frame and application
	 * context.
	 */
	public class LogicBuilderHelpDialog extends CJAboutDialog {

		public LogicBuilderHelpDialog()
		{
			// The dialog shows exactly one extra tab, the one made by the update tab factory.
			super(parent, new Tab[] {UpdateAboutTabFactory.createTab() });
		}
		@Override
		protected String getTitleString() {
			// The title comes from the application context, not from a language resource key.
			return applicationContext.getApplicationName();
		}

		@Override
		protected CJLogo getLogoId() {
			return new CJLogo(CJLogo.LOGICBUILDER_LOGO);
		}
	}

}

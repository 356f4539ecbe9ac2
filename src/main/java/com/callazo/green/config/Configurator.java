package com.callazo.green.config;

import com.callazo.green.addonsupport.web.auth.Authentication;
import com.callazo.green.addonsupport.web.auth.BasicCoreOperatorProvider;
import com.callazo.green.common.CJLogo;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.IOStreamTap;
import com.callazo.green.common.ui.ApplicationIconUtility;
import com.callazo.green.common.ui.SplashScreen;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.gui.CoreFrame;
import com.callazo.green.core.main.gui.CoreHeadless;
import com.callazo.green.core.pagebuilders.ViewInfoCache;
import com.callazo.green.core.process.executable.Telnetd;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.security.SecuritySupport;
import com.callazo.green.update.ui.UpdateApplyDialogFactory;

import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The Configurator class is responsible for initiating and controlling the lifecycle of the Configurator user interface.
 */
public class Configurator {

	private static ConfigMainFrame configMainFrame;
	private static CoreFrame coreFrame;
	private static ApplicationExit exit;

	public static ApplicationIconUtility applicationIconUtility = new ApplicationIconUtility("logo_sitebuilder");

	/**
	 * Constructor is private to prevent instantiation of this class
	 */
	private Configurator() {
	}

	/**
	 * Starts the Configurator on its own (the launcher's mode for it); an application exit ends the
	 * process.
	 */
	public static void main(String[] args) {
		start(exitApplication -> System.exit(0), args);
	}

	/**
	 * This is the startup method for the Configurator module. It creates and launches the Configurator UI.
	 *
	 * @param appExit method to call for application exit
	 * @param args command line arguments passed into the application on launch
	 */
	public static void start(final ApplicationExit appExit, @SuppressWarnings("unused") String[] args) {

		// Logging properties are set before anything else so later startup steps log with them.
		CoreHeadless.initLoggingProperties();
		
		// Kept for stop(); stays null until start runs, so stop() then skips the callback.
		exit = appExit;
		final SplashScreen splashScreen = new SplashScreen(CJLogo.SITEBUILDER_SPLASH);
		final JDialog splashDialog = splashScreen.getDialog();
		splashDialog.setVisible(true);
		SecuritySupport.getInstance().init(ExtensionManager.addOnsDir);

		coreFrame = new CoreFrame();
		coreFrame.setLocationRelativeTo(null);

		// initialize trace
		CJTrace.init();

		// setup log files
		final IOStreamTap ioTap = IOStreamTap.getInstance();
		// A log file failure is only reported; startup goes on with console and frame taps.
		try {
			FileLogger fileLogger = FileLogger.createDateStampLogger("sitebuilder");
			ioTap.addOutTap(fileLogger);
		} catch (IOException e) {
			CJProduct.logFault("Error setting log file", e);
		}
		ioTap.addOutTap(coreFrame.getOutputStreamTap());

		// Product init failure is fatal: the error is shown with no parent window and the process
		// exits with status 1.
		try {
			CoreApp.initCJProduct();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error launching application", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

		Authentication.setDefaultAndActive(new BasicCoreOperatorProvider.WebProvider());

		Telnetd.createTelnetd();
		
		Core.start();

		ViewInfoCache.start();


		// Runs on the Swing event thread, so the splash may be hidden before the main frame is
		// built.
		launch(RunMode.Mode.Normal);
		splashDialog.setVisible(false);

		UpdateApplyDialogFactory.checkForUpdateFailures(null);
	}

	public static void launchInConcurrentMode() {
		launch(RunMode.Mode.ReadOnly);
	}

	/**
	 * The main frame is built once and reused; each later call only re-inits it with the given
	 * mode.
	 */
	public static void launch(final RunMode.Mode runMode) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (configMainFrame == null) {
					configMainFrame = new ConfigMainFrame(applicationIconUtility);
				}
				configMainFrame.init(runMode);
			}
		});
	}

	/**
	 * Closes the main frame, if any, and notifies the application exit callback.
	 */
	public static void stop() {

		// Closes in the calling thread, not via invokeLater, so the frame is closed before the
		// exit callback runs.
		if (configMainFrame != null) {
			configMainFrame.closeApplicationInCallersThread();
		}

		if (exit != null) {
			// Always passes false to the callback.
			exit.stop(false);
		}
	}

	/**
	 * Returns the CoreFrame which is the default frame of the Configurator
	 *
	 * @return CoreFrame
	 */
	public static JFrame getCoreFrame() {
		return coreFrame;
	}

	/**
	 * This interface specifies a call back method for application exit.
	 */
	public interface ApplicationExit {
		void stop(boolean exit);
	}
}

/*
 * Gathers the settings for a new system database through a set of linked editor fields, checks
 * them, and then creates, fills and opens the database. initialize must run first: it stores the
 * database lord, user session and run mode, then builds and links every field. createDatabase
 * reads those fields and closes any loaded database. It asks before overwriting a non-empty
 * target, builds a DatabaseInfo and creates the database. It then writes starting numbers into the
 * configuration tree, sets languages and the system locale, may prebuild discovery configuration,
 * saves, and hands the new directory back. Connection validation depends only on the chosen
 * database type.
 */
package com.callazo.green.config.foundation.services.newdatabase;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.Feature;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.config.foundation.ConfigUserSession;
import com.callazo.green.config.foundation.DatabaseInfo;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.services.newdatabase.fields.AdministratorConfirmPasswordEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.AdministratorPasswordEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.AdministratorUserNameEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.ConnectionInfoEditorFields;
import com.callazo.green.config.foundation.services.newdatabase.fields.DatabaseServerEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.DatabaseTypeEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.EnabledLanguagesEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.ServerBACnetDeviceInstanceNumberEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.StartingBaseDeviceInstanceNumberEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.StartingBaseNetworkNumberEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.SystemDirectoryEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.SystemLanguageEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.SystemNameEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.SystemPathEditorField;
import com.callazo.green.controller.proxy.PrebuildConfiguration;
import com.callazo.green.controller.proxy.PrebuildDatabase;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicBooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.io.File;

public class NewDatabaseEditor extends BasicPropertiesEditor implements DatabaseServerEditorField.NeedsDatabaseServerInformation {

	/**
	 * Set only by initialize and null before it; createDatabase and its helpers depend on all
	 * three.
	 */
	private DatabaseLord databaseLord;
	private RunMode runMode;
	private ConfigUserSession userSession;


	private SystemNameEditorField systemNameField;
	private SystemDirectoryEditorField systemDirectoryField;
	private SystemPathEditorField systemPathField;
	private DatabaseTypeEditorField databaseTypeEditorField;
	private AdministratorPasswordEditorField administratorPasswordEditorField;
	private AdministratorUserNameEditorField administratorUserNameEditorField;
	private AdministratorConfirmPasswordEditorField administratorConfirmPasswordEditorField;
	private BasicBooleanEditorField makeDefaultSystemEditorField;

	/**
	 * These three fields are always constructed, but they are initialized only when
	 * canEditStartingNumbers is true; createDatabaseInfo and initializeDatabaseValues read them
	 * either way.
	 */
	private StartingBaseDeviceInstanceNumberEditorField startingBaseDeviceInstanceNumberEditorField;
	private ServerBACnetDeviceInstanceNumberEditorField serverBACnetDeviceInstanceNumberEditorField;
	private StartingBaseNetworkNumberEditorField startingBaseNetworkNumberEditorField;

	private EnabledLanguagesEditorField enabledLanguagesEditorField;
	private SystemLanguageEditorField systemLanguageEditorField;

	private ConnectionInfoEditorFields connectionInfo;

	/**
	 * No fields exist after construction; every getter returns null until initialize has run.
	 */
	public NewDatabaseEditor() {
		super(true);
	}

	public void initialize(DatabaseLord databaseLord, ConfigUserSession userSession, RunMode runMode) {
		this.databaseLord = databaseLord;
		this.runMode = runMode;
		this.userSession = userSession;

		initializeEditorFields();
	}

	/**
	 * Order matters here: the directory field is given the name field when it is built, and the
	 * two password fields are linked to each other before either is initialized.
	 */
	private void initializeEditorFields() {
		systemNameField = new SystemNameEditorField(true);
		systemDirectoryField = new SystemDirectoryEditorField(true, systemNameField);
		systemPathField = new SystemPathEditorField(true);
		administratorPasswordEditorField = new AdministratorPasswordEditorField(true);
		administratorConfirmPasswordEditorField = new AdministratorConfirmPasswordEditorField(true);


		administratorUserNameEditorField = new AdministratorUserNameEditorField(true);

		databaseTypeEditorField = new DatabaseTypeEditorField(true);
		makeDefaultSystemEditorField = new BasicBooleanEditorField(true);

		startingBaseDeviceInstanceNumberEditorField = new StartingBaseDeviceInstanceNumberEditorField(true);
		serverBACnetDeviceInstanceNumberEditorField = new ServerBACnetDeviceInstanceNumberEditorField(true);
		startingBaseNetworkNumberEditorField = new StartingBaseNetworkNumberEditorField(true);

		enabledLanguagesEditorField = new EnabledLanguagesEditorField(true);
		systemLanguageEditorField = new SystemLanguageEditorField(true);

		connectionInfo = new ConnectionInfoEditorFields(true);

		// Each password field holds a reference to the other, so either one can compare its value
		// against its partner.
		administratorConfirmPasswordEditorField.setAdministratorPasswordEditorField(administratorPasswordEditorField);
		administratorPasswordEditorField.setAdministratorConfirmPasswordEditorField(administratorConfirmPasswordEditorField);

		systemNameField.initialize("", this);
		systemDirectoryField.initialize("", this);
		// The system path starts at the product's systems directory; name, directory, password and
		// user name start empty.
		systemPathField.initialize(CJProductDirectories.getSystemsDir().getPath(), this);
		administratorPasswordEditorField.initialize("", this);
		administratorConfirmPasswordEditorField.initialize("", this);
		administratorUserNameEditorField.initialize("", this);

		databaseTypeEditorField.initialize(this);

		initializeDefaultSystemOption();

		// The starting-number fields are only initialized when the SkipStartingBaseNumbers feature
		// is not supported.
		if (canEditStartingNumbers()) {
			startingBaseDeviceInstanceNumberEditorField.initialize("", this);
			serverBACnetDeviceInstanceNumberEditorField.initialize("", this);
			startingBaseNetworkNumberEditorField.initialize("", this);
		}

		// English starts as the enabled language and the system language. The system language
		// field is bound to the enabled languages field, so its choices follow that list.
		enabledLanguagesEditorField.initialize(LanguageManager.ENGLISH_LANG_INFO, this);
		systemLanguageEditorField.initialize(LanguageManager.ENGLISH_LANG_INFO, this, enabledLanguagesEditorField);

		connectionInfo.initializeForNewDatabase(this, this);

		String initializeTimeZone = CJTimeZone.getLocalTimeZoneId();
		initializeTimeZone = CJTimeZone.getTZDisplayName(initializeTimeZone);

	}

	public SystemNameEditorField getSystemNameField() {
		return systemNameField;
	}

	public SystemDirectoryEditorField getSystemDirectoryField() {
		return systemDirectoryField;
	}

	public SystemPathEditorField getSystemPathField() {
		return systemPathField;
	}

	public AdministratorPasswordEditorField getAdministratorPasswordEditorField() {
		return administratorPasswordEditorField;
	}

	public AdministratorConfirmPasswordEditorField getAdministratorConfirmPasswordEditorField() {
		return administratorConfirmPasswordEditorField;
	}

	public AdministratorUserNameEditorField getAdministratorUserNameEditorField() {
		return administratorUserNameEditorField;
	}

	public DatabaseTypeEditorField getDatabaseTypeEditorField() {
		return databaseTypeEditorField;
	}

	public BooleanEditorField getMakeDefaultSystemEditorField() {
		return makeDefaultSystemEditorField;
	}

	/**
	 * True unless the SkipStartingBaseNumbers feature is supported.
	 */
	public boolean canEditStartingNumbers() {
		return !Feature.SkipStartingBaseNumbers.isSupported();
	}

	public StartingBaseDeviceInstanceNumberEditorField getStartingBaseDeviceInstanceNumberEditorField() {
		return startingBaseDeviceInstanceNumberEditorField;
	}

	public ServerBACnetDeviceInstanceNumberEditorField getServerBACnetDeviceInstanceNumberEditorField() {
		return serverBACnetDeviceInstanceNumberEditorField;
	}

	public StartingBaseNetworkNumberEditorField getStartingBaseNetworkNumberEditorField() {
		return startingBaseNetworkNumberEditorField;
	}

	public EnabledLanguagesEditorField getEnabledLanguagesEditorField() {
		return enabledLanguagesEditorField;
	}

	public SystemLanguageEditorField getSystemLanguageEditorField() {
		return systemLanguageEditorField;
	}

	private void initializeDefaultSystemOption() {
		makeDefaultSystemEditorField.initialize(false, this);
	}

	public ConnectionInfoEditorFields getConnectionInfoEditorFields() {
		return connectionInfo;
	}

	/**
	 * True only when the chosen database type needs a connect string, so validation follows the
	 * database type choice.
	 */
	public boolean needsDatabaseServerConnectionValidation() {
		return doesRequireConnectStringAndDriver();
	}

	/**
	 * Observers attach to the database type field because the answer of
	 * needsDatabaseServerConnectionValidation depends only on that field's choice.
	 */
	public void addNeedsDatabaseServerConnectionValidationChangeListener(final EditorField.EditorFieldValueChangeObserver observer) {
		databaseTypeEditorField.addEditorFieldValueChangeObserver(observer);
	}

	/**
	 * With no type chosen this returns false; otherwise the core server decides from the chosen
	 * type.
	 */
	public boolean doesRequireConnectStringAndDriver() {
		DatabaseTypeEditorField.DatabaseType databaseType = databaseTypeEditorField.getCurrentChoice();
		if (databaseType == null) {
			return false;
		}

		return CoreDatabaseServer.isConnectStringRequired(databaseType.getDatabaseType());
	}

	/**
	 * Returns false and stops at the first of four checks: a fatal field error, a refused close of
	 * the loaded database, a declined overwrite, or a null directory from creation. After
	 * creation, errors in initialization, languages, locale, prebuild or save are only reported or
	 * logged, and the method still returns true.
	 */
	public boolean createDatabase(final CreateDatabaseInteraction createDatabaseInteraction) {
		if(!validateFieldsBeforeCreation()) return false;

		boolean databaseIsClosed = true;
		// A close is tried only when a database is loaded, and its failure stops creation before
		// anything on disk is touched.
		if (databaseLord.isDatabaseLoaded() && !databaseLord.closeDatabase(createDatabaseInteraction, runMode)) {
			databaseIsClosed = false;
		}

		if (!databaseIsClosed) {
			return false;
		}

		// The target is the system path joined with the directory name, e.g. "/data/systems" and
		// "Plant1" give "/data/systems/Plant1"; createDatabaseInfo builds the same path.
		String systemPath = new File(systemPathField.getValue(), systemDirectoryField.getValue()).getPath();
		// The user is asked only when the target already holds a non-empty database; declining
		// cancels without creating anything.
		if (databaseLord.doesDatabaseExistsAndIsNotEmpty(systemPath, createDatabaseInteraction, runMode)
				&& !createDatabaseInteraction.promptUserToConfirmOverwritingExistingDatabase()) {
			return false;
		}

		// Ready to create the database
		String databaseDirectory = databaseLord.createNewDatabase(createDatabaseInfo(), userSession, createDatabaseInteraction, runMode);
		// A null directory means the lord could not create the database, so nothing after this
		// point runs.
		if (databaseDirectory == null) {
			createDatabaseInteraction.reportError("Internal Error. Failed to create database.", "Error creating database");
			return false;
		}
		
		// Init the database.
		initializeDatabaseValues(createDatabaseInteraction);

		// Turn on the languages that were specified
		enableSupportedLocales();

		// Make the system language the system locale
		setSystemLocale(createDatabaseInteraction);

		// Prebuilding runs only if OpenDiscovery or CcnDiscovery is supported, with rotary address
		// 0. When CcnDiscovery is supported the combined external Open and CCN configuration is
		// built, otherwise Open only. A CJException is printed but creation continues.
		try {
			if (Feature.OpenDiscovery.isSupported() || Feature.CcnDiscovery.isSupported()) {
				PrebuildDatabase rn = new PrebuildDatabase(databaseLord.getSession());
				rn.setRotaryAddress(0);

				if (Feature.CcnDiscovery.isSupported()) {
					rn.build(PrebuildConfiguration.External_Open_External_Ccn);
				} else {
					rn.build(PrebuildConfiguration.External_Open);
				}
			}
		} catch (CJException e) {
			e.printStackTrace();
		}

		// Save the database (saves created empty database)
		databaseLord.save(true, new DatabaseLord.SaveInteraction() {
			// Always answers Yes, so the save after creation never asks the user; save errors are
			// passed on to the creation interaction.
			public DatabaseLord.SaveResults promptUserToConfirmSave() {
				return DatabaseLord.SaveResults.Yes;
			}

			public void reportError(String error, String title) {
				createDatabaseInteraction.reportError(error, title);
			}
		});

		// The following statement will open the database.
		createDatabaseInteraction.databaseCreatedAndOpened(databaseDirectory);

		// Reload the definitions now that the database is open.
		databaseLord.getDefinitionLord().loadDefinitions();

		// Reached even if earlier post-creation steps reported errors.
		return true;

	}

	/**
	 * Takes a snapshot of the current field values. The connection fields write their own part
	 * through fillInDatabaseInfo, and the import flag and file are cleared because this is a new
	 * database rather than an import.
	 */
	private DatabaseInfo createDatabaseInfo() {
		DatabaseInfo databaseInfo = new DatabaseInfo();
		databaseInfo.setSystemName(systemNameField.getValue());
		String systemPath = new File(systemPathField.getValue(), systemDirectoryField.getValue()).getPath();
		databaseInfo.setSystemDirectoryName(systemPath);
		databaseInfo.setAdministratorPassword(administratorPasswordEditorField.getValue());
		databaseInfo.setAdministratorUserName(administratorUserNameEditorField.getValue());
		databaseInfo.setIsDefaultSystem(makeDefaultSystemEditorField.getValue());
		DatabaseTypeEditorField.DatabaseType dbType = databaseTypeEditorField.getCurrentChoice();
		databaseInfo.setDatabaseType(dbType.getDatabaseType());
		databaseInfo.setStartingNetworkNumber(startingBaseNetworkNumberEditorField.getValue());
		databaseInfo.setStartingBaseDeviceInstanceNumber(startingBaseDeviceInstanceNumberEditorField.getValue());
		databaseInfo.setServerDeviceInstanceNumber(serverBACnetDeviceInstanceNumberEditorField.getValue());
		connectionInfo.fillInDatabaseInfo(databaseInfo);
		databaseInfo.setIsImportingDatabase(false);
		databaseInfo.setImportFile(null);
		return databaseInfo;
	}

	/**
	 * Only a Fatal most-severe error blocks creation; lower error levels let it proceed.
	 */
	private boolean validateFieldsBeforeCreation() {
		if (getMostSevereError() == ErrorLevel.Fatal) {
			return false;
		}
		return true;
	}

	/**
	 * Each language option is compared with the core language manager's current state, and the
	 * language is activated or deactivated only where the two differ. A failure is logged to the
	 * product fault log and to the session with code 1004, and the loop moves on to the next
	 * option.
	 */
	private void enableSupportedLocales() {
		for (EnabledLanguagesEditorField.EnabledLanguageOption enabledLanguageOption : enabledLanguagesEditorField.getOptions()) {
			boolean shouldBeActive = enabledLanguageOption.isSelected();
			LanguageManager.LangInfo language = enabledLanguageOption.getLangInfo();
			boolean isActive = CoreLanguageManager.getCoreLanguageManager().isActiveLanguage(language.getLangExt());
			try {
				if (shouldBeActive && !isActive) {
					CoreLanguageManager.getCoreLanguageManager().activateLanguage(language);
				} else if (!shouldBeActive && isActive) {
					CoreLanguageManager.getCoreLanguageManager().deactivateLanguage(language.getLangExt());
				}
			} catch (Exception e) {
				// E.g. "Error activating language " followed by the language's string form.
				String msg = "Error " + (shouldBeActive ? "activating" : "deactivating") + " language " + language;
				CJProduct.logFault(msg, e);
				databaseLord.getSession().logError(1004, msg);
			}
		}
	}

	/**
	 * The chosen language's extension is compared with the current system locale's string; the
	 * locale is set only when they differ. A failure is reported to the user with the title "File
	 * New".
	 */
	private void setSystemLocale(final CreateDatabaseInteraction createDatabaseInteraction) {
		LanguageManager.LangInfo language;
		SystemLanguageEditorField.EnabledLanguage enabledLanguage;
		enabledLanguage = systemLanguageEditorField.getCurrentChoice();
		language = enabledLanguage.getLanguage();
		String newSystemLanguage = language.getLangExt();
		if (!newSystemLanguage.equals(CoreLanguageManager.getSystemLocale().toString())) {
			try {
				CoreLanguageManager.getCoreLanguageManager().setSystemLocale(newSystemLanguage);
			} catch (CJException e) {
				createDatabaseInteraction.reportError("Failed to set system locale", "File New");
			}
		}
	}

	/**
	 * Writes each non-empty starting number into a fixed node of the new database's configuration
	 * tree; null or empty values are skipped. Any exception stops the remaining writes and
	 * produces a single error report.
	 */
	private void initializeDatabaseValues(final CreateDatabaseInteraction createDatabaseInteraction) {
		CoreNode rootNode = databaseLord.getRoot();
		try {
			String startingBaseNetworkNumber = startingBaseNetworkNumberEditorField.getValue();

			if (startingBaseNetworkNumber != null && startingBaseNetworkNumber.length() > 0) {
				CoreNode node2 = rootNode.getSession().getExpectedNode("/trees/config/system/toolsettings/networknumber_base");
				node2.setValueString(startingBaseNetworkNumber);
			}

			String startingBaseDeviceInstance = startingBaseDeviceInstanceNumberEditorField.getValue();
			if (startingBaseDeviceInstance != null && startingBaseDeviceInstance.length() > 0) {
				CoreNode node2 = rootNode.getSession().getExpectedNode("/trees/config/system/toolsettings/deviceinstance_base");
				node2.setValueString(startingBaseDeviceInstance);
			}

			String serverDeviceInstanceNumber = serverBACnetDeviceInstanceNumberEditorField.getValue();
			if (serverDeviceInstanceNumber != null && serverDeviceInstanceNumber.length() > 0) {
				// The server device instance number goes into both the device instance node and
				// the event recipient instance node.
				CoreNode node2 = rootNode.getSession().getExpectedNode("/trees/config/system/device_instance");
				node2.setValueString(serverDeviceInstanceNumber);
				node2 = rootNode.getSession().getExpectedNode("/trees/config/system/event_recipient_instance");
				node2.setValueString(serverDeviceInstanceNumber);
			}


		} catch (Exception e) {
			e.printStackTrace();
			createDatabaseInteraction.reportError("Failed to initialize database completely.", "Error");
		}

	}

	/**
	 * Adds to the lord's new-database callbacks the overwrite confirmation and the notice sent
	 * after saving. createDatabase passes that notice the directory returned by createNewDatabase
	 * and then reloads definitions.
	 */
	public interface CreateDatabaseInteraction extends DatabaseLord.NewDatabaseInteraction {

		boolean promptUserToConfirmOverwritingExistingDatabase();

		void databaseCreatedAndOpened(String databaseDirectory);
	}
}

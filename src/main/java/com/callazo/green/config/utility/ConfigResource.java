/*
 * Collects the fixed English user-interface text of a desktop configuration tool as public static
 * final fields of one final class that declares no methods. The fields cover status-bar messages,
 * button, label and tab captions, dialog titles, validation and error messages, menu captions with
 * their mnemonic characters and KeyStroke accelerators, tooltips, and file-chooser filter data.
 * Other code reads the fields directly, and the class has no code that changes them later. Most
 * values are literals, but the product name, the vendor name and four texts from
 * CoreNodeElement.deCrypt come from method calls that run once, in textual order, when the class
 * is initialized, so fields that embed the product name must stay below it. Texts containing {0},
 * {1} or {2} follow java.text.MessageFormat syntax, while texts that begin or end with a space or
 * an open quote are fragments that callers join with values by concatenation.
 */
package com.callazo.green.config.utility;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNodeElement;

import javax.swing.KeyStroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * Because the class is final it cannot be subclassed, and each member is a static field read as
 * ConfigResource.NAME. A field whose initializer is a literal, or only literals joined with +, is
 * a compile-time constant that javac copies into every class that reads it. A change to such text
 * therefore reaches those classes only when they are recompiled. Fields built from a method call
 * or from IDS_PRODUCT_NAME are not constants and are read from this class at run time.
 */
public final class ConfigResource
{
	/////////////////////
	// String Resources
	/////////////////////

	/**
	 *		<p>The mainframe's initial title when no database is opened.</p>
	 */

	public static final String IDS_MAINFRAME_TITLE =
		"SiteBuilder";

	/**
	 * CJProduct.getDistName() runs once, while this class initializes, and every later field that
	 * concatenates IDS_PRODUCT_NAME shares that result. Static initializers run top to bottom, so
	 * this field must stay above all of those fields. A use placed above it through the qualified
	 * name ConfigResource.IDS_PRODUCT_NAME would still compile, but it would see null and print
	 * the word null. An exception thrown by the call fails the whole class initialization with
	 * ExceptionInInitializerError.
	 */
	public static final String IDS_PRODUCT_NAME =
		CJProduct.getDistName();

	/**
	 * The vendor name is requested with the fixed language argument "en", so it does not follow
	 * the user's locale. Like IDS_PRODUCT_NAME it is resolved once at class initialization, and
	 * IDS_PRERELEASE_TOOLS_WARNING near the end of the class embeds the value obtained here, so
	 * this declaration must stay above that one.
	 */
	public static final String IDS_COMPANY_NAME =
		CJProduct.getVendorName("en");

	/**
	 *		<p>The status when the system is idle.</p>
	 */

	public static final String IDS_STATUS_IDLE =
		"Ready";

	/**
	 *		<p>The status message when an operation has finished.</p>
	 */

	public static final String IDS_STATUS_FINISHED =
		"Finished";

	/**
	 *		<p>The status message while the system is reloading.</p>
	 *
	 *		<p>Arg0: Name being reloaded</p>
	 *		<p>Arg1: Current count</p>
	 *		<p>Arg2: Total</p>
	 */

	public static final String IDS_STATUS_RELOAD_DEFINITIONS =
		"Reloading {0} ({1} of {2})";

	/**
	 * Uses the same "{0} ({1} of {2})" layout as IDS_STATUS_RELOAD_DEFINITIONS. Formatted with
	 * MessageFormat and the arguments ("Drivers", 3, 12), it gives "Updating Drivers (3 of 12)". A
	 * Number argument is formatted with locale grouping, so 1500 appears as 1,500 in an English
	 * locale, while a String argument is inserted unchanged.
	 */
	public static final String IDS_STATUS_NEW_DRIVERS =
		"Updating {0} ({1} of {2})";

	/**
	 *		<p>The status message loading a database.</p>
	 */

	public static final String IDS_STATUS_DB_LOADING =
		"Loading Database...";

	/**
	 *		<p>The status message unloading a database.</p>
	 */

	public static final String IDS_STATUS_DB_UNLOADING =
		"Unloading database...";

	/**
	 *		<p>The status message while loading database devices.</p>
	 */

	public static final String IDS_STATUS_DB_LOADING_DEVICES =
		"Loading Available Devices...";

	/**
	 *		<p>The status message while exporting the database.</p>
	 */

	public static final String IDS_STATUS_EXPORTING_DATABASE =
		"Exporting Database...";

	/**
	 *		<p>The status message while importing the database.</p>
	 */

	public static final String IDS_STATUS_IMPORTING_DATABASE =
		"Importing Database...";

	/**
	 *		<p>The status message while expanding a branch of the view tree.</p>
	 */

	public static final String IDS_STATUS_VIEW_EXPAND_BRANCH =
		"Expanding Tree Branch...";

	/**
	 *		<p>The status message while expanding all of the database in the view tree.</p>
	 */

	public static final String IDS_STATUS_VIEW_EXPAND_ALL =
		"Expanding Tree...";

	/**
	 *		<p>The status message while reloading equipment definitions.</p>
	 */

	public static final String IDS_STATUS_RELOAD_EQUIPMENT_DEFINITION =
		"Reloading Control Program...";

	/**
	 *		<p>The status message while loading a definition.</p>
	 */

	public static final String IDS_STATUS_LOAD_DEFINITION =
		"Loading Node Definition...";

	/**
	 *		<p>The status message while rebuilding equipment pages.</p>
	 */

	public static final String IDS_STATUS_REBUILD_JSP =
		"Rebuilding Equipment Pages...";

	/**
	 *		<p>The status message while assigning equipment to controlling devices.</p>
	 */

	public static final String IDS_STATUS_ASSIGN_EQUIPMENT =
		"Assigning Equipment...";

	/**
	 *		<p>The status message while expanding a node in the view tree.</p>
	 */

	public static final String IDS_STATUS_EXPANDING_NODE =
		"Expanding Node...";

	/**
	 *		<p>The status message while printing.</p>
	 */

	public static final String IDS_STATUS_PRINTING =
		"Preparing print job...";

	/**
	 *		<p>The status message while resetting equipment to its
	 *		control program defaults.</p>
	 */

	public static final String IDS_STATUS_SETTING_DEFINITION_DEFAULTS =
		"Setting Control Program Defaults...";

	/**
	 * Driver-side counterpart of IDS_STATUS_SETTING_DEFINITION_DEFAULTS; the two texts differ only
	 * in "Driver" versus "Control Program". This matches the two menu captions
	 * IDS_MENU_EDIT_SET_DEFINITION_DEFAULTS and IDS_MENU_EDIT_SET_DRIVER_DEFINITION_DEFAULTS
	 * further down, which should be reworded together with these.
	 */
	public static final String IDS_STATUS_SETTING_DRIVER_DEFINITION_DEFAULTS =
		"Setting Driver Defaults...";

	/**
	 *		<p>The status message when the user is logging in.</p>
	 */

	public static final String IDS_STATUS_LOGIN_USER =
		"Logging In User...";

	/**
	 *		<p>The status message when the user is moving nodes.</p>
	 */

	public static final String IDS_STATUS_MOVE_NODE =
		"Moving Node(s)...";

	/**
	 *		<p>The status message when the user is copying nodes.</p>
	 */

	public static final String IDS_STATUS_COPY_NODE =
		"Copying Node(s)...";

	/**
	 *		<p>The status bar message when the user uses drag and drop to drop
	 *		the selected nodes onto an invalid location.</p>
	 */

	public static final String IDS_STATUS_INVALID_LOCATION =
		"Invalid Location";

	/**
	 *		<p>The selection count label on the status bar.</p>
	 */

	public static final String IDS_SELECTION_COUNT =
		" nodes selected";

	//////////////////////
	// Local Resource IDs
	//////////////////////

	/**
	 *		<p>The text for default <b>OK</b> buttons.</p>
	 */

	public static final String IDS_BUTTON_OK =
		"OK";

	/**
	 *		<p>The text for default <b>Cancel</b> buttons.</p>
	 */

	public static final String IDS_BUTTON_CANCEL =
		"Cancel";

	/**
	 *		<p>The text for default <b>Close</b> buttons.</p>
	 */

	public static final String IDS_BUTTON_CLOSE =
		"Close";

	/**
	 *		<p>The text for default <b>Clear</b> buttons.</p>
	 */

	public static final String IDS_BUTTON_CLEAR =
		"Clear";

	public static final String IDS_BUTTON_YES =
		"Yes";

	public static final String IDS_BUTTON_NO =
		"No";

	/**
	 *		<p>The text for default <b>Apply</b> buttons.</p>
	 */

	public static final String IDS_BUTTON_APPLY =
		"Apply";

	/**
	 * "Select" and the next field "Select..." are kept as two constants. The trailing ellipsis
	 * follows the common convention that a command asks for more input before it acts, so choosing
	 * one field over the other changes that cue for the user.
	 */
	public static final String IDS_BUTTON_SELECT =
		"Select";

	public static final String IDS_BUTTON_SELECT_WITH_ELLIPSIS =
		"Select...";

	public static final String IDS_BUTTON_HELP =
		"Help";

	/**
	 * Carries the same ellipsis convention as IDS_BUTTON_SELECT_WITH_ELLIPSIS: the caption signals
	 * that pressing it opens a further choice rather than acting at once.
	 */
	public static final String IDS_BUTTON_BROWSE =
		"Browse...";

	public static final String IDS_BUTTON_RETRY =
		"Retry";

	public static final String IDS_BUTTON_ADD =
		"Add";

	/**
	 *		<p>The text for default <b>Delete</b> buttons.</p>
	 */

	public static final String IDS_BUTTON_DELETE =
		"Delete";

	/**
	 * Kept apart from IDS_BUTTON_DELETE, so either caption can be reworded without touching
	 * screens that use the other. The two literals differ, so nothing here ties them together.
	 */
	public static final String IDS_BUTTON_REMOVE =
		"Remove";

	public static final String IDS_BUTTON_TEST =
		"Test";

	/**
	 *		<p>The text for default <b>Configure</b> buttons.</p>
	 */

	public static final String IDS_BUTTON_CONFIGURE =
		"Configure";

	/**
	 *		<p>The text for default <b>Select All</b> buttons.</p>
	 */

	public static final String IDS_BUTTON_SELECT_ALL =
		"Select All";

	public static final String IDS_BUTTON_SELECT_NONE =
		"Select None";

	/**
	 *		<p>The text for default <b>Copy</b> buttons.</p>
	 */

	public static final String IDS_BUTTON_COPY =
		"Copy";

	public static final String IDS_BUTTON_START =
		"Start";

	/**
	 *		<p>The text for the server <b>Add</b> button.</p>
	 */

	public static final String IDS_BUTTON_ADD_SERVER =
		"Add";

	/**
	 *		<p>The text for the server <b>Delete</b> button.</p>
	 */

	public static final String IDS_BUTTON_DELETE_SERVER =
		"Delete";

	/**
	 * Server-list counterpart of IDS_BUTTON_EDIT near the end of the class. That field carries an
	 * ellipsis ("Edit...") while this one does not. IDS_BUTTON_ADD_SERVER and
	 * IDS_BUTTON_DELETE_SERVER complete the server button set.
	 */
	public static final String IDS_BUTTON_EDIT_SERVER =
		"Edit";

	public static final String IDS_BUTTON_MAKE_CERTIFICATE =
		"Make Certificate";

	public static final String IDS_BUTTON_DELETE_CERTIFICATE =
		"Delete Certificate";

	/**
	 *		<p>Label text for server selection</p>
	 */

	public static final String IDS_SERVER_LIST_LABEL =
		"Currently Defined Servers";

	/**
	 *		<p>Nomenclature identifying the equipment definition.</p>
	 */

	public static final String IDS_LABEL_EQUIPMENT_DEFINITION =
		"Control Program";

	/**
	 *		<p>Used to identify the reference name of a node.</p>
	 */

	public static final String IDS_LABEL_REFERENCE_NAME =
		"Reference Name";

	/**
	 *		<p>Used to identify the display name of a node.</p>
	 */

	public static final String IDS_LABEL_NODE_NAME =
		"Node Name";

	public static final String IDS_LABEL_LOCATION =
		"Location:";

	public static final String IDS_LABEL_GO =
		"GO";

	/**
	 * Plain caption with no placeholder and no ellipsis. The neighbouring label texts either end
	 * with a colon ("Location:") or are all capitals ("GO"), so each keeps its own form when
	 * reused.
	 */
	public static final String IDS_BUTTON_CONTINUE_ANYWAY =
		"Continue Anyway";

	/**
	 *		<p>Error message when the database is the wrong version and cannot be
	 *		upgraded or worked with.</p>
	 *
	 *		<p>Args:</p>
	 *		<p>0: The database version</p>
	 */

	public static final String IDS_DATABASE_VERSION_MISMATCH =
		"This database is from version {0} of " + IDS_PRODUCT_NAME + " and cannot be opened.";

	/**
	 * {0} follows the product name, so the argument "2.1" gives "...from a newer release of
	 * <product name> 2.1 and cannot be opened." The product name is spliced into the pattern
	 * itself at class initialization. Any apostrophe or brace in that name would therefore be read
	 * by MessageFormat as pattern syntax rather than as plain text.
	 */
	public static final String IDS_DATABASE_SUBVERSION_MISMATCH =
		"This database is from a newer release of " + IDS_PRODUCT_NAME + " {0} and cannot be opened.";

	/**
	 * Counterpart of IDS_DATABASE_VERSION_MISMATCH for the case where an upgrade is possible. It
	 * keeps the same single {0} slot for the database version, and
	 * IDS_DATABASE_VERSION_MISMATCH_CAN_AUTO_UPGRADE_TITLE supplies the dialog title that goes
	 * with it.
	 */
	public static final String IDS_DATABASE_VERSION_MISMATCH_CAN_AUTO_UPGRADE =
		"This database is from version {0} of " + IDS_PRODUCT_NAME + " and can be upgraded immediately.";

	/**
	 * Counterpart of IDS_DATABASE_SUBVERSION_MISMATCH for an older release. The word "newer"
	 * becomes "previous", and the text ends with the upgrade offer instead of the refusal, with
	 * {0} again placed right after the product name.
	 */
	public static final String IDS_DATABASE_SUBVERSION_MISMATCH_CAN_AUTO_UPGRADE =
		"This database is from a previous release of " + IDS_PRODUCT_NAME + " {0} and can be upgraded immediately.";

	public static final String IDS_DATABASE_VERSION_MISMATCH_CAN_AUTO_UPGRADE_TITLE =
		"Upgrade Database?";

	/**
	 * Checkbox caption that pairs with IDS_DATABASE_AUTO_UPGRADE_WARNING and
	 * IDS_DATABASE_AUTO_UPGRADE_NOTE. It is phrased as an instruction ("Check here when...")
	 * rather than a statement, so it reads correctly only next to a checkbox.
	 */
	public static final String IDS_DATABASE_AUTO_UPGRADE_CONFIRMATION =
		"Check here when you have created a backup.";

	/**
	 * Contains HTML markup (<b>, &nbsp;), so it only renders correctly in a component that
	 * interprets HTML.
	 */
	public static final String IDS_DATABASE_AUTO_UPGRADE_WARNING =
		"<b>CAUTION</b>&nbsp; It is important that you backup your database files. " +
		"If the upgrade process is cancelled or fails to complete, it will " +
		"leave the database in a transitional upgrade state and you will need " +
		"to complete the upgrade later.";

	public static final String IDS_DATABASE_AUTO_UPGRADE_NOTE =
		"The database files may reside outside the system folder " +
		"depending on the database platform being used.";

	/**
	 * The "\n" breaks split the message into separate lines when javax.swing.JOptionPane shows it
	 * as a String message. The "\n\n" before the question leaves one empty line. The product name
	 * is joined in when the class initializes, so this field is read at run time rather than
	 * inlined.
	 */
	public static final String IDS_DATABASE_LOCK_OVERRIDE =
		"The database appears to be in use by another application. Only one application can use a " + IDS_PRODUCT_NAME + " database at a time.\n" +
		"You can override the lock if you're sure no other applications are really using it.\n" +
		"This should only be performed if an application crash has occurred.\n\n" +
		"Do you want to override the lock?";

	public static final String IDS_DATABASE_LOCK_OVERRIDE_TITLE =
		"Override Lock?";

	/**
	 * Variant of IDS_DATABASE_LOCK_OVERRIDE for a wizard page. Sentences are separated by two
	 * spaces instead of single line breaks, and the closing line names the Next button instead of
	 * asking a yes/no question, so the two texts cannot be swapped between dialog and wizard.
	 */
	public static final String IDS_DATABASE_LOCK_OVERRIDE_FOR_WIZARD =
		"The database appears to be in use by another application. Only one application can use a " + IDS_PRODUCT_NAME + " database at a time.  " +
		"You can override the lock if you're sure no other applications are really using it.  This should only be performed if an application crash has occurred.\n\n" +
		"Choose Next to override the lock.";

	/**
	 * {0} is the sample count. With MessageFormat a Number argument gets locale grouping, so
	 * 2500000 appears as "2,500,000" in an English locale. A String argument is inserted exactly
	 * as given.
	 */
	public static final String LARGE_TREND_SAMPLE_COUNT_MESSAGE =
		"This system has {0} trend samples. The chart below shows how long it will take to convert trends during this upgrade process.";

	/**
	 * The "v" is literal and {0} follows it directly. With MessageFormat, the String "7.0" gives
	 * "v7.0". The Double 7.0 is formatted by the default NumberFormat instead and gives "v7",
	 * because that format drops a zero fraction.
	 */
	public static final String TREND_CONVERSION_UTILITY_DESCRIPTION =
		"The Trend Conversion Utility converts a large trend database before upgrading to v{0}. You can run the utility while the system with the trend database is running.";

	/**
	 * The sentence names Cancel and Next, the captions of IDS_BUTTON_CANCEL and
	 * IDS_WIZARD_DIALOG_NEXT ("Next >"). If those captions are renamed, this instruction still
	 * names the old words.
	 */
	public static final String CANCEL_TO_USE_UTILITY_MESSAGE =
		"Click Cancel to leave and use the Trend Conversion Utility. Or, click Next to continue with the upgrade.";

	/**
	 *		<p>The labels for the property pane tabs.</p>
	 */

	public static final String IDS_TAB_NAME_PROPERTIES_GENERAL =
		"General";

	/**
	 * The property-pane tabs and the settings tabs below both use "General". Equal string literals
	 * compile to one interned String object, so comparing captions cannot tell these tabs apart,
	 * whether by equals or by ==.
	 */
	public static final String IDS_TAB_NAME_PROPERTIES_ADVANCED =
		"Advanced";

	public static final String IDS_TAB_NAME_PROPERTIES_NOTATIONS =
		"Notes";

	public static final String IDS_TAB_NAME_PROPERTIES_TREE_NAME =
		"Tree Name";

	public static final String IDS_TAB_NAME_PROPERTIES_SOURCE_RULES =
		"Source Rules";

	public static final String IDS_TAB_NAME_PROPERTIES_ADDRESS =
		"Address";

	public static final String IDS_TAB_NAME_PROPERTIES_CCN =
		"CCN";

	/**
	 *		<p>The labels for the settings tabs.</p>
	 */

	public static final String IDS_TAB_NAME_SETTINGS_GENERAL =
		"General";

	public static final String IDS_TAB_NAME_SETTINGS_LANGUAGE =
		"Language";

	public static final String IDS_TAB_NAME_SETTINGS_FONT =
		"Font";

	/**
	 * "HTML Viewer" is also the tab name quoted in IDS_HTML_VIEWER_INVALID_MESSAGE ("select the
	 * HTML Viewer tab"). Renaming this caption without that message would leave the instruction
	 * pointing at a tab that no longer exists.
	 */
	public static final String IDS_TAB_NAME_SETTINGS_HTML_VIEWER =
		"HTML Viewer";

	public static final String IDS_TAB_NAME_SETTINGS_CONNECTIONS =
		"Connections";

	/**
	 *		<p>Used to identify display property fields within various
	 *		property pane header components.</p>
	 */

	public static final String IDS_HEADER_DISPLAY_NAME =
		"Node Name:";

	public static final String IDS_HEADER_REFERENCE_NAME =
		"Reference Name:";

	/**
	 * A full sentence rather than a header, with no colon and no placeholder. It shows beside
	 * IDS_HEADER_REFERENCE_NAME, and "GQL" is used here as it stands.
	 */
	public static final String IDS_HEADER_REFERENCE_NAME_MESSAGE =
		"This reference name may be omitted from GQL expressions.";

	public static final String IDS_HEADER_SITE_NUMBER =
		"Number:";

	public static final String IDS_HEADER_TIME_ZONE =
		"Time Zone";

	public static final String IDS_USE_WORK_STATION_TIME_ZONE =
		"Use Operating System Time Zone";

	/**
	 * Paired with the next field so that each state has its own wording. No text is built by
	 * adding a negation, which keeps both sentences whole if they are translated later.
	 */
	public static final String IDS_HEADER_USES_DAYLIGHT_SAVINGS =
		"Uses Daylight Saving";

	public static final String IDS_HEADER_DOES_NOT_USE_DAYLIGHT_SAVINGS =
		"Does not use Daylight Saving";

	public static final String IDS_HEADER_DISPLAY_ALL_TIMEZONES =
		"Display All Timezones";

	public static final String IDS_HEADER_USE_METRIC_UNITS =
		"Use metric units";

	/**
	 * Uses the same "Control Program" term as IDS_LABEL_EQUIPMENT_DEFINITION, with a colon for
	 * header use. The term recurs in status, menu and validation texts, all of which would need
	 * the same change if it were renamed.
	 */
	public static final String IDS_HEADER_EQUIPMENT_TYPE_NAME =
		"Control Program:";

	public static final String IDS_HEADER_VALUE_SET =
		"Program Defaults:";

	public static final String IDS_HEADER_MEDIA_TYPE =
		"Media Type:";

	public static final String IDS_HEADER_NETWORK_NUMBER =
		"Network Number:";

	public static final String IDS_HEADER_CCN_BUS_NUMBER =
		"Bus Number:";

	public static final String IDS_HEADER_DEVICE_TYPE =
		"Device Definition:";

	public static final String IDS_HEADER_DEVICE_INSTANCE =
		"Device Instance:";

	public static final String IDS_HEADER_DRIVER_DEFINITION =
		"Driver Definition:";

	public static final String IDS_HEADER_DEVICE_MAC_ADDRESS =
		"IP Address:";

	public static final String IDS_HEADER_DEVICE_CCN_GATEWAY_IPADDRESS =
		"CCN Gateway IP Address:";

	public static final String IDS_HEADER_DEVICE_ADDRESS =
		"Address:";

	public static final String IDS_HEADER_DEVICE_ELEMENT =
		"Element:";

	public static final String IDS_HEADER_DEVICE_ELEMENT_NUMBER =
		"Element Number:";

	public static final String IDS_HEADER_DEVICE_SERIAL_BAUD_RATE =
		"Serial Baud Rate:";

	public static final String IDS_HEADER_DEVICE_IS_CCN_GATEWAY =
		"This device is the CCN Gateway:";

	/**
	 * The parenthesis tells the user that the value is the one set by the dial on the device
	 * itself, not a number chosen freely in the tool.
	 */
	public static final String IDS_HEADER_DEVICE_MODULE_ADDRESS =
		"Address (Dial Setting On Device):";

	public static final String IDS_HEADER_DEVICE_SUBNET_MASK =
		"Subnet Mask:";

	public static final String IDS_HEADER_DEVICE_DEFAULT_GATEWAY_ADDRESS =
		"Default Gateway Address:";

	public static final String IDS_HEADER_DEVICE_AUTO_CONFIGURE_BBMD =
		"Automatically Configure My BBMDs";

	public static final String IDS_HEADER_DEVICE_FOURCE_TO_BBMD =
		"Force to BBMD";

	public static final String IDS_HEADER_DEVICE_USE_DEFAULT_IP_ADDRESS =
		"Use Default IP Address";

	/**
	 * The text names two occasions, changes to equipment and alarm acknowledgement. Its
	 * parenthesis adds that audit logging must be enabled for the option to apply, so it is one
	 * long checkbox caption rather than a short header.
	 */
	public static final String IDS_HEADER_REQUIRES_CHANGE_REASON =
		"Require operator to record any changes to equipment and when acknowledging alarms. (Audit logging must be enabled.)";

	public static final String IDS_HEADER_CMNET_GATEWAY_ADDRESS =
		"CCN Gateway Address:";

	/**
	 *		<p>The label indicating that the device can be configured
	 *		to use the default IP address.</p>
	 */

	public static final String IDS_HEADER_USE_DEFAULT_IP =
		"Use Default IP";

	/**
	 *		<p>Used to identify the object instance of a point.</p>
	 */

	public static final String IDS_HEADER_OBJECT_INSTANCE =
		"Object Instance:";

	/**
	 * Header for the FB number. Its messages are IDS_MESSAGE_INVALID_FB_NUMBER,
	 * IDS_MESSAGE_INVALID_FB_NUMBER_BLANK and IDS_MESSAGE_INVALID_FB_NUMBER_15; the last of these
	 * reserves the value 15.
	 */
	public static final String IDS_HEADER_FB =
		"FB Number:";

	public static final String IDS_HEADER_SCREEN_FILE =
		"Screen File:";

	/**
	 *		<p>The label displayed when setting the description for a point.</p>
	 */

	public static final String IDS_HEADER_POINT_DESCRIPTION =
		"Description:";

	/**
	 *		<p>Used to identify an input type for a point.</p>
	 */

	public static final String IDS_HEADER_POINT_INPUT_TYPE =
		"Input Type:";

	/**
	 *		<p>Used to identify an output type for a point.</p>
	 */

	public static final String IDS_HEADER_POINT_OUTPUT_TYPE =
		"Output Type:";

	/**
	 *		<p>Used to identify the expander of a point.</p>
	 */

	public static final String IDS_HEADER_POINT_EXPANDER =
		"Expander:";

	/**
	 *		<p>Used to identify an input number for a point.</p>
	 */

	public static final String IDS_HEADER_POINT_INPUT_NUMBER =
		"Input Number:";

	/**
	 *		<p>Used to identify an output number for a point.</p>
	 */

	public static final String IDS_HEADER_POINT_OUTPUT_NUMBER =
		"Output Number:";

	/**
	 *		<p>Used to identify a minimum value for a point.</p>
	 */

	public static final String IDS_HEADER_POINT_MINIMUM_VALUE =
		"Min. Value:";

	/**
	 *		<p>Used to identify a maximum value for a point.</p>
	 */

	public static final String IDS_HEADER_POINT_MAXIMUM_VALUE =
		"Max. Value:";

	/**
	 *		<p>Used to identify the resolution of a point.</p>
	 */

	public static final String IDS_HEADER_POINT_RESOLUTION =
		"Resolution:";

	/**
	 *		<p>Used to identify fan output number information for fan analog points.</p>
	 */

	public static final String IDS_HEADER_POINT_FAN_OUTPUT_NUMBER =
		"Fan Output Number:";

	/**
	 *		<p>Used to identify the address of a point.</p>
	 */

	public static final String IDS_HEADER_POINT_ADDRESS =
		"Address:";

	/**
	 *		<p>Used to identify the refresh time of a point.</p>
	 */

	public static final String IDS_HEADER_POINT_REFRESH_TIME =
		"Refresh Time:";

	/**
	 *		<p>Used to identify the sensor type for this point.</p>
	 */

	public static final String IDS_HEADER_POINT_SENSOR_TYPE =
		"Sensor Type:";

	/**
	 *		<p>Used to identify the actuator type for this point.</p>
	 */

	public static final String IDS_HEADER_POINT_ACTUATOR_TYPE =
		"Actuator Type:";

	/**
	 *		<p>Used to identify an "open" output on an actuator type for this point.</p>
	 */

	public static final String IDS_HEADER_POINT_OPEN =
		"Open";

	/**
	 *		<p>Used to identify a "close" output on an actuator type for this point.</p>
	 */

	public static final String IDS_HEADER_POINT_CLOSE =
		"Close";

	/**
	 *		<p>Text for the CCN Gateway base Device Instance Number</p>
	 */

	public static final String IDS_HEADER_BASE_DEVICE_INSTANCE =
		"Base BACnet Device Instance:";

	/**
	 *		<p>Text for the CCN Gateway base Network Number</p>
	 */

	public static final String IDS_HEADER_BASE_NETWORK_NUMBER =
		"Base Network Number:";

	/**
	 * Contains no placeholder, so the text carries no counter or suffix of its own.
	 */
	public static final String IDS_NEW_POINT_NAME =
		"New Point";

	//////////////////////////
	// Property Dialog Titles
	//////////////////////////

	/**
	 *		<p>Title Text for the <b>Area Properties</b> Dialog.</p>
	 */

	public static final String IDS_PROPERTY_DIALOG_TITLE_AREA =
		"Area Properties - ";

	/**
	 *		<p>Title Text for the <b>Equipment Properties</b> Dialog.</p>
	 */

	public static final String IDS_PROPERTY_DIALOG_TITLE_EQUIPMENT =
		"Equipment Properties - ";

	/**
	 *		<p>Title Text for the <b>System Properties</b> Dialog.</p>
	 */

	public static final String IDS_PROPERTY_DIALOG_TITLE_ROOT =
		"System Properties - ";

	/**
	 *		<p>Title Text for the <b>Site Properties</b> Dialog.</p>
	 */

	public static final String IDS_PROPERTY_DIALOG_TITLE_SITE =
		"Site Properties - ";

	/**
	 *		<p>Title Text for the <b>Network Properties</b> Dialog.</p>
	 */

	public static final String IDS_PROPERTY_DIALOG_TITLE_NETWORK =
		"Network Properties - ";

	/**
	 *		<p>Title Text for the <b>Device Properties</b> Dialog.</p>
	 */

	public static final String IDS_PROPERTY_DIALOG_TITLE_DEVICE =
		"Device Properties - ";

	/**
	 *		<p>Title Text for the <b>Point Properties</b> Dialog.</p>
	 */

	public static final String IDS_PROPERTY_DIALOG_TITLE_POINT =
		"Point Properties - ";

	/**
	 *		<p>Title Text for the <b>Driver Properties</b> Dialog.</p>
	 */

	public static final String IDS_PROPERTY_DIALOG_TITLE_DRIVER =
		"Driver Properties - ";

	/**
	 *		<p>Title Text for the <b>Navigation Link Properties</b> Dialog.</p>
	 */

	public static final String IDS_PROPERTY_DIALOG_TITLE_NAVIGATION_LINK =
		"Navigation Link Properties - ";

	/**
	 *		<p>Title Text for the <b>Server Link Properties</b> Dialog.</p>
	 */

	public static final String IDS_PROPERTY_DIALOG_TITLE_SERVER_LINK =
		"Server Link Properties - ";

	/**
	 *		<p>Title Text for an unknown <b>PropertyDialog</b>.</p>
	 */

	public static final String IDS_PROPERTY_DIALOG_TITLE_UNKNOWN =
		"Field Values";

	/**
	 *		<p>Text message for the dialog asking if the changes made to
	 *		the database should be saved.</p>
	 */

	public static final String IDS_DIALOG_SAVE_QUESTION =
		"Save Changes to Database?";

	/**
	 *		<p>Text title for the dialog asking if the changes made to
	 *		the database should be saved.</p>
	 */

	public static final String IDS_DIALOG_SAVE_TITLE =
		"Confirm Save";

	/**
	 * "Preferences" also appears as IDS_MENU_CONFIGURE_PREFERENCES, and
	 * IDS_HIERARCHICAL_INFO_LABEL spells the path "Configure > Preferences". Renaming one of these
	 * leaves the others out of step.
	 */
	public static final String IDS_DIALOG_SETTINGS_TITLE =
		"Preferences";

	public static final String IDS_DIALOG_LOGIN_TITLE =
		"Log In";

	/**
	 *		<p>Text for the dialog save button.</p>
	 */

	public static final String IDS_DIALOG_SAVE_BUTTON_TEXT =
		"Save";

	/**
	 *		<p>Title Text for the <b> Select An Option Dialog</b> </p>
	 */

	public static final String IDS_DIALOG_GENERIC_CONFIRM_TITLE =
		"Select An Option";

	/**
	 *		<p>Message Text for the <b> Tool Already Installed Dialog</b> </p>
	 */

	public static final String IDS_DIALOG_TOOL_TITLE =
		"The selected tool is already installed.";

	/**
	 *		<p>Title Text for the <b> Tool Installed Dialog</b> </p>
	 */

	public static final String IDS_DIALOG_TOOL_MESSAGE =
		"Tool Installed";

	/**
	 *		<p>Text for the <b>Select File Dialog</b> select button.</p>
	 */

	public static final String IDS_DIALOG_BROWSE_SELECT_BUTTON_TEXT =
		"Select";

	/**
	 * Description for the extension list in the next field. The extensions are written without a
	 * leading dot, which is the form javax.swing.filechooser.FileNameExtensionFilter takes
	 * together with a description; that filter matches extensions without regard to case.
	 */
	public static final String IDS_DIALOG_BROWSE_XML_FILTER_DESCRIPTION =
		"XML Files";

	/**
	 * The final modifier fixes only the array reference, not its element. A change to the element
	 * would be seen by every reader of this field.
	 */
	public static final String[] IDS_DIALOG_BROWSE_XML_FILTERS =
		{"xml"};

	public static final String IDS_DIALOG_BROWSE_DRIVER_FILTER_DESCRIPTION =
		"Drivers";

	/**
	 * Holds the single extension "driver", again without a dot, for use with
	 * IDS_DIALOG_BROWSE_DRIVER_FILTER_DESCRIPTION just above.
	 */
	public static final String[] IDS_DIALOG_BROWSE_DRIVER_FILTERS =
		{"driver"};

	public static final String IDS_LIBRARY_FILTER_DESCRIPTION =
		"Library Files";

	/**
	 * The jar extension is kept as a single String rather than an array, and without a dot. By
	 * contrast, SYTEM_FRAGMENT_FILE_EXTENSION at the end of the class includes its dot, so code
	 * that builds file names from these must know which form each field uses.
	 */
	public static final String IDS_DIALOG_BROWSE_JAR_FILTER =
		"jar";

	public static final String IDS_DIALOG_BROWSE_JAR_FILTER_DESCRIPTION =
		"Jar Files";

	/**
	 *		<p>Title Text for the <b>Replicate</b> Dialog.</p>
	 */

	public static final String IDS_REPLICATE_DIALOG_TITLE =
		"Replicate";

	/**
	 * "General" and the next field "Address" repeat captions already held by the property-pane tab
	 * fields. They are separate fields, so the replicate dialog's tabs can be renamed on their
	 * own.
	 */
	public static final String IDS_REPLICATE_GENERAL_TAB_NAME =
		"General";

	public static final String IDS_REPLICATE_ADDRESS_TAB_NAME =
		"Address";

	/**
	 * The quoted name "Number of Times to Replicate" appears again inside
	 * IDS_REPLICATE_NUMBER_OF_TIMES_INVALID. Changing this label alone leaves that message naming
	 * the old caption.
	 */
	public static final String IDS_REPLICATE_DIALOG_NUMBER_OF_TIMES_TO_REPLICATE =
		"Number of Times to Replicate";

	public static final String IDS_REPLICATE_DIALOG_REPLACE_CHARACTER =
		"Characters to Replace";

	public static final String IDS_REPLICATE_DIALOG_STARTING_CHARACTERS =
		"Starting Characters";

	/**
	 * "Increasing" and "Decreasing" occur once for the starting characters and again for the
	 * starting address. Each pair is held in its own fields, so either pair can be reworded
	 * separately.
	 */
	public static final String IDS_REPLICATE_DIALOG_INCREASING_START_CHARACTER =
		"Increasing";

	public static final String IDS_REPLICATE_DIALOG_DECREASING_START_CHARACTER =
		"Decreasing";

	public static final String IDS_REPLICATE_DIALOG_STARTING_ADDRESS =
		"Starting Address";

	public static final String IDS_REPLICATE_DIALOG_INCREASING_ADDRESS =
		"Increasing";

	public static final String IDS_REPLICATE_DIALOG_DECREASING_ADDRESS =
		"Decreasing";

	public static final String IDS_REPLICATE_DIALOG_NODE_NAME_SECTION =
		"Node Name";

	/**
	 * "Template" and "Replacement Preview" repeat for the node-name, reference-name and address
	 * sections, with one field per section. The three sections can therefore diverge without
	 * affecting each other.
	 */
	public static final String IDS_REPLICATE_DIALOG_NODE_NAME_TEMPLATE =
		"Template";

	public static final String IDS_REPLICATE_DIALOG_NODE_NAME_REPLACE_PREVIEW =
		"Replacement Preview";

	public static final String IDS_REPLICATE_DIALOG_REFERENCE_NAME_SECTION =
		"Reference Name";

	public static final String IDS_REPLICATE_DIALOG_REFERENCE_NAME_TEMPLATE =
		"Template";

	public static final String IDS_REPLICATE_DIALOG_REFERENCE_NAME_REPLACE_PREVIEW =
		"Replacement Preview";

	public static final String IDS_REPLICATE_DIALOG_ADDRESS_NAME_SECTION =
		"Address";

	public static final String IDS_REPLICATE_DIALOG_ADDRESS_NAME_TEMPLATE =
		"Template";

	public static final String IDS_REPLICATE_DIALOG_ADDRESS_NAME_REPLACE_PREVIEW =
		"Replacement Preview";

	/**
	 * "Replicating" and the next field "of" carry no spaces, so code joining them with counts must
	 * add the spaces. For example, "Replicating" + " " + 4 + " " + "of" + " " + 10 gives
	 * "Replicating 4 of 10".
	 */
	public static final String IDS_REPLICATE_STATUSBAR_REPLICATING =
		"Replicating";

	public static final String IDS_REPLICATE_STATUSBAR_OF =
		"of";

	/**
	 * Ends with "! " so a detail appended by concatenation starts after a space. Joined with
	 * "Room10", it gives "The series of node names generated by replicate become invalid! Room10".
	 */
	public static final String IDS_REPLICATE_NODE_NAME_RANGE_ERROR =
		"The series of node names generated by replicate become invalid! ";

	public static final String IDS_REPLICATE_REFERENCE_NAME_RANGE_ERROR =
		"The series of reference names generated by replicate become invalid! ";

	public static final String IDS_REPLICATE_NUMBER_OF_TIMES_INVALID =
		"The 'Number of Times to Replicate' value is invalid.";

	/**
	 * A whole sentence with no placeholder, so the starting value and count that caused it are not
	 * part of the message.
	 */
	public static final String IDS_REPLICATE_START_TO_SMALL =
		"The starting value in combination with the number of times to replicate value will result in duplicate display names.";

	//////////////////////
	// Merge Failure Info
	//////////////////////

	public static final String IDS_MERGE_DIALOG_ERROR_LABEL =
		"Error";

	/**
	 * The trailing ellipsis marks a command that asks for more input, here presumably a place to
	 * save, before it acts.
	 */
	public static final String IDS_MERGE_SAVE_MESSAGES =
		"Save Messages...";

	public static final String IDS_SCREEN_FILE_MISSING_ERROR =
		"The selected screen file is no longer on disk.";

	///////////////////////
	// Upgrade System Dialog
	///////////////////////
	public static final String IDS_UPGRADE_WEBCTRL_DIALOG_TITLE =
		"Upgrade " + IDS_PRODUCT_NAME + " System";

	public static final String IDS_UPGRADE_DIALOG_SYSTEM_TO_UPGRADE =
		"System to Upgrade:";

	/**
	 * Built at class initialization as the product name plus " System".
	 * IDS_UPGRADE_WEBCTRL_DIALOG_TITLE and IDS_MENU_UPGRADE_WEBCTRL wrap other words around the
	 * same value, so all three follow any change in the product name.
	 */
	public static final String IDS_UPGRADE_DIALOG_UPGRADE_SYSTEM =
		IDS_PRODUCT_NAME + " System";

	public static final String IDS_UPGRADE_DIALOG_UPGRADE_DATAFILE =
		"Upgrade Data Files";

	/**
	 * The only line break in the class written as carriage return plus line feed; the other
	 * multi-line texts use "\n" alone. The quotation marks around Ok are escaped with backslashes,
	 * so they appear in the text itself.
	 */
	public static final String IDS_UPGRADE_DIALOG_BACKUP_REMINDER =
		"IMPORTANT: Before proceeding with the upgrade you should first make sure you have a current backup of this system.\r\n" +
		"Choose \"Ok\" to proceed with the upgrade.";

	public static final String IDS_UPGRADE_DIALOG_BACKUP_REMINDER_TITLE =
		"Backup System Before Upgrade";

	/**
	 * {0} is the system name. The arguments ("Plant") give "A system named Plant already exists.
	 * Do you want to overwrite it?", keeping the two spaces after the period as written.
	 */
	public static final String IDS_UPGRADE_DIALOG_NEW_SYSTEM_EXISTS =
		"A system named {0} already exists.  Do you want to overwrite it?";

	public static final String IDS_UPGRADE_DIALOG_NEW_SYSTEM_EXISTS_TITLE =
		"Overwrite Existing System";

	//////////////////////////
	// Choose Name Dialog
	//////////////////////////

	public static final String IDS_UPGRADE_DIALOG_NEW_SYSTEM_NAME =
		"New System Name:";


	/////////////////////////////////////
	// Alarm Template Choice
	/////////////////////////////////////

	public static final String IDS_UPGRADE_DIALOG_EVENT_HANDLING_MESSAGE =
		"Choose the manner in which alarm templates are created:";

	/**
	 * The <HTML> prefix, matched without regard to case, makes Swing labels and buttons render the
	 * caption as HTML. Long radio-button captions such as this and the next can then wrap instead
	 * of staying on one line.
	 */
	public static final String IDS_UPGRADE_DIALOG_EVENT_HANDLING_CHOICE_1 =
		"<HTML>Create an alarm template for each legacy alarm.</HTML>";

	/**
	 * The "(Recommended)" marker is part of the caption, so it moves with this text if the two
	 * choices are reordered. The literal is split over two lines with +, and javac joins it into
	 * one constant.
	 */
	public static final String IDS_UPGRADE_DIALOG_EVENT_HANDLING_CHOICE_2 =
		"<HTML>Create a single alarm template. Legacy alarm text will " +
		"reside in a configurable text file used by this alarm template. (Recommended)</HTML>";

	/////////////////////////////////////
	// Upgrade System Progress Messages
	/////////////////////////////////////

	public static final String IDS_UPGRADE_DIALOG_COPYING_FILES =
		"Copying files...";

	/**
	 * These progress texts are listed in the order copying files, creating the database,
	 * importing, upgrading, saving and complete. That is only declaration order; this class has no
	 * code that drives the steps.
	 */
	public static final String IDS_UPGRADE_DIALOG_CREATING_DATABASE =
		"Creating database...";

	public static final String IDS_UPGRADE_DIALOG_IMPORTING_DATA =
		"Importing data...";

	public static final String IDS_UPGRADE_DIALOG_UPGRADING_DATA =
		"Upgrading data...";

	public static final String IDS_UPGRADE_DIALOG_FINISHING =
		"Saving changes to database...";

	public static final String IDS_UPGRADE_DIALOG_COMPLETE =
		"Upgrade complete";

	public static final String IDS_BUTTON_SAVE_STATUS =
		"Save Status...";

	/**
	 * Arguments are {0} the alarm ID, {1} which text of the alarm, and {2} the field code; the
	 * numbering does not follow reading order. Under MessageFormat the doubled apostrophe in
	 * "alarm''s" prints as one. For example, ("A12", "message", "%x") gives: ERROR--Alarm ID
	 * "A12": Invalid Alert field code ("%x") in this alarm's message text.
	 */
	public static final String FIELD_CODE_CONVERION_ERROR_MESSAGE_TEMPLATE =
		"ERROR--Alarm ID \"{0}\": Invalid Alert field code (\"{2}\") in this alarm''s {1} text.";

	/**
	 * Same argument layout as the error template above. The product name is read through the
	 * qualified name ConfigResource.IDS_PRODUCT_NAME, and because this declaration comes after
	 * that field, it sees the initialized value rather than null.
	 */
	public static final String FIELD_CODE_CONVERION_UNSUPPORTED_MESSAGE_TEMPLATE =
		"WARNING--Alarm ID \"{0}\": Unable to convert field code \"{2}\" in this alarm''s {1} text to a " +
		ConfigResource.IDS_PRODUCT_NAME + " equivalent field code.";

	///////////////////////
	// Generic Save Dialog
	///////////////////////

	public static final String IDS_SAVE_FILTER_DESCRIPTION =
		"Text Files";

	/////////////////////
	// Wizard Controller
	/////////////////////

	public static final String IDS_WIZARD_DIALOG_PREVIOUS =
		"< Previous";

	/**
	 * Swing underlines the first case-insensitive occurrence of a mnemonic character in a caption.
	 * 'P' therefore marks index 2 of "< Previous", while 'N', 'F' and 'H' below mark index 0 of
	 * "Next >", "Finish" and "Help".
	 */
	public static final char IDS_WIZARD_DIALOG_PREVIOUS_MNEMONIC = 'P';

	public static final String IDS_WIZARD_DIALOG_NEXT =
		"Next >";

	public static final char IDS_WIZARD_DIALOG_NEXT_MNEMONIC = 'N';

	public static final String IDS_WIZARD_DIALOG_FINISH =
		"Finish";

	public static final char IDS_WIZARD_DIALOG_FINISH_MNEMONIC = 'F';

	/**
	 * 'C' matches index 0 of "Cancel", the text of IDS_BUTTON_CANCEL, which is the only cancel
	 * caption defined in the class.
	 */
	public static final char IDS_WIZARD_DIALOG_CANCEL_MNEMONIC = 'C';

	public static final String IDS_WIZARD_DIALOG_HELP =
		"Help";

	public static final char IDS_WIZARD_DIALOG_HELP_MNEMONIC = 'H';

	////////////////////////////////
	// Message Dialog Custom Titles
	////////////////////////////////

	/**
	 *		<p>The message dialog title when field validation fails.</p>
	 */

	public static final String IDS_MESSAGE_TITLE_VALIDATION_FAILED =
		"Error Validating Field";

	public static final String IDS_MESSAGE_TITLE_SITENUMBER_VALIDATION_FAILED =
		"Error Validating CMNET Network Configuration";

	/**
	 *		<p>The message dialog title when field validation detects a
	 *		non-critical problem.</p>
	 */

	public static final String IDS_MESSAGE_TITLE_VALIDATION_WARNING =
		"Warning Validating Field";

	/*************************
	 * Assign Equipment
	 *************************/
	public static final String IDS_MESSAGE_TITLE_ASSIGN_EQUIPMENT_FAILED =
		"Unable to Assign Equipment";

	/*************************
	 * Assign Equipment Failed Dialog Title
	 *************************/
	public static final String IDS_MESSAGE_TITLE_ASSIGN_EQUIPMENT_ERROR =
		"Error Assigning Equipment";

	/*************************
	 * Assign Equipment Failed Dialog Message
	 *************************/
	public static final String IDS_ERROR_FAILED_TO_ASSIGN_EQUIPMENT =
		"The following Equipment failed to attach to the specified device.  See the Error Log for more information.";

	public static final String IDS_ERROR_PARENT_IS_SYSTEM =
		"Parent directory cannot be at/under an existing system.";

	public static final String IDS_ERROR_PARENT_INSTALL_DIR =
		"Parent directory cannot be at/under system installation files except 'programdata/systems'.";

	public static final String IDS_MESSAGE_TITLE_INVALID_DIRECTORY =
		"Invalid Directory";

	/**
	 * The accepted range 1-239 is written into the text rather than passed as an argument. A
	 * change to the range the tool accepts needs this message edited by hand.
	 */
	public static final String IDS_INVALID_CCN_ELEMENT_NUMBER =
		"Invalid element number. CCN element numbers must be in the range 1-239.";

	public static final String IDS_CCN_ELEMENT_NUMBER_NOT_UNIQUE =
		"CCN element number is not unique.";

	///////////////////////////
	// Create System Dialog
	////////////////////////

	public static final String IDS_FILE_NEW_TITLE =
		"New Database";

	public static final String IDS_FILE_NEW_SYSTEM_NAME =
		"System Name:";

	public static final String IDS_FILE_NEW_PARENT_DIRECTORY =
		"System Parent Directory:";

	public static final String IDS_FILE_NEW_SYSTEM_DIRECTORY =
		"System Directory Name:";

	public static final String IDS_FILE_NEW_ADMINISTRATOR_PASSWORD =
		"Login Password:";

	public static final String IDS_FILE_NEW_ADMINISTRATOR_CONFIRM_PASSWORD =
		"Confirm Password:";

	public static final String IDS_FILE_NEW_ADMINISTRATOR_USER_NAME =
		"Administrator Login Name:";

	/**
	 * Checkbox caption with the product name joined in at class initialization. Like the next two
	 * option captions, it ends with a period.
	 */
	public static final String IDS_FILE_NEW_DEFAULT_SYSTEM =
		"Make this the default system for " + IDS_PRODUCT_NAME + ".";

	public static final String IDS_UPGRADE_IN_PLACE =
		"Upgrade existing system folder. System files are NOT copied.";

	public static final String IDS_FILE_OVERRIDE_INSTANCE_NUMBERS =
		"Override all device instance numbers on import.";

	public static final String IDS_FILE_NEW_CCN_GATEWAY_IP =
		"CCN Gateway IP address:";

	public static final String IDS_MESSAGE_DEFAULT_SYSTEM_CHANGE =
		"Default System for " + IDS_PRODUCT_NAME;

	/////////////////////////////
	// Database connection
	/////////////////////////////
	public static final String IDS_DATABASE_TYPE_LABEL =
		"Database Type:";

	/**
	 * There are four connect-string labels, one per database: main, alarms, trends and audit log.
	 * Each is a separate field, so the screens can show any subset of them.
	 */
	public static final String IDS_MAIN_DATABASE_CONNECT_STRING_LABEL =
		"Main Database Connect String:";

	public static final String IDS_EVENTS_DATABASE_CONNECT_STRING_LABEL =
		"Alarms Database Connect String:";

	public static final String IDS_TRENDS_DATABASE_CONNECT_STRING_LABEL =
		"Trends Database Connect String:";

	public static final String IDS_AUDITLOG_DATABASE_CONNECT_STRING_LABEL =
		"Audit Log Database Connect String:";

	public static final String IDS_DATABASE_USER_LABEL =
		"Database User:";

	/**
	 * The "Login:" and "Password:" captions for the database user end at the colon.
	 * IDS_LOGIN_DIALOG_USERNAME_LABEL and IDS_LOGIN_DIALOG_PASSWORD_LABEL, by contrast, add a
	 * space after the colon.
	 */
	public static final String IDS_DATABASE_USER_LOGIN_LABEL =
		"Login:";

	public static final String IDS_DATABASE_USER_PASSWD_LABEL =
		"Password:";

	public static final String IDS_MODIFY_DATABASE_CONNECT_STRINGS_LABEL =
		"Modify database connection parameters";

	public static final String IDS_STARTING_BASE_NETWORK_NUMBER =
		"Starting Base Network Number:";

	public static final String IDS_STARTING_BASE_DEVICE_INSTANCE_NUMBER =
		"Starting Base Device Instance Number:";

	public static final String IDS_SERVER_DEVICE_ID =
		"Server BACnet Device Instance:";

	public static final String IDS_EVENT_RECIPIENT_DEVICE_ID =
		"BACnet Alarm Recipient Instance:";

	/**
	 * This checkbox text heads the NAT group. The recipient address header follows, then the
	 * network number and IP address captions, then two site-level NAT options and the NAT address
	 * label.
	 */
	public static final String IDS_ENABLE_NETWORK_ADDRESS_TRANSLATION =
		"Enable Network Address Translation (NAT)";

	public static final String IDS_NAT_ALARM_RECIPIENT_ADDRESS =
		"NAT Alarm Recipient Address";

	public static final String IDS_NAT_ALARM_RECIPIENT_NETWORK_ID =
		"Network Number:";

	public static final String IDS_NAT_ALARM_RECIPIENT_IP_ADDRESS =
		"IP Address:";

	public static final String IDS_NAT_DELIVER_ALARMS_TO_SERVER =
		"Deliver alarms from this site to the server through a NAT";

	public static final String IDS_DEVICES_ARE_BEHIND_A_NAT =
		"Devices under this site are behind a NAT";

	public static final String IDS_NAT_ADDRESS =
		"NAT Address:";

	//////////////////////
	// Hierarchical Systems
	//////////////////////

	public static final String IDS_ENABLE_HIERARCHICAL_SERVERS =
		"This system includes Hierarchical Systems";

	public static final String IDS_HIERARCHICAL_SERVER_INFO =
		"Hierarchical System Configuration";

	public static final String IDS_HIERARCHICAL_SERVER_PASSWORD =
		"Systemwide Password:";

	/**
	 * The path "Configure > Preferences > Web Server" is spelled out in the text and matches
	 * IDS_MENU_CONFIGURE, IDS_MENU_CONFIGURE_PREFERENCES and IDS_MENU_CONFIGURE_WEB_SERVER.
	 * Renaming any of those menu captions needs this text changed too.
	 */
	public static final String IDS_HIERARCHICAL_INFO_LABEL =
		"Requires SSL be enabled on Configure > Preferences > Web Server.";

	public static final String IDS_HIERARCHICAL_SERVER_NAME =
		"Server:";

	public static final String IDS_NEW_HIERARCHICAL_SERVER_NAME =
		"Name:";

	public static final String IDS_SERVER_ADDRESS =
		"IP Address, Host or Computer Name:";

	public static final String IDS_ADD_SERVER_DIALOG_TITLE =
		"Add Hierarchical System";

	public static final String IDS_DELETE_SERVER_DIALOG_TITLE =
		"Delete Hierarchical System";

	public static final String IDS_EDIT_SERVER_DIALOG_TITLE =
		"Edit Hierarchical System";

	//////////////////////
	// CmNet at SiteLevel
	//////////////////////
	public static final String IDS_CMNET_USE_SINGLE_ALARM_TEMPLATE =
		"Use a single alarm template for CMnet alarms";

	/**
	 * The <html> prefix lets the caption wrap in a Swing component. The escaped quotes make "_1"
	 * appear with quotation marks around it.
	 */
	public static final String IDS_USE_UNITARY_OBJECT_NAMES =
		"<html>Omit \"_1\" at end of object names for single equipment devices.</html>";

	///////////////////////////
	// Open Database Dialog
	////////////////////////
	public static final String IDS_FILE_OPEN_TITLE =
		"Open Database";

	public static final String IDS_FILE_OPEN_PROMPT =
		"Select Database:";

	//////////////////////////////////
	// Warn User Database is not empty
	/////////////////////////////////

	public static final String IDS_FILE_NEW_NOT_EMPTY_WARNING =
		"This database is not empty. Continuing will overwrite all existing data. Do you want to continue?";

	public static final String IDS_FILE_NEW_NOT_EMPTY_TITLE =
		"Confirm Overwrite";

	///////////////////////////
	// Open Migrate Database Dialog
	////////////////////////
	public static final String IDS_FILE_MIGRATE_TITLE =
		"Migrate or Replicate Database";

	public static final String IDS_CANT_FIND_XML_ERROR =
		"Can't find XML file!";

	/**
	 * Two overwrite wordings exist: this one stands alone, and the next starts with a space so a
	 * file name can lead it. For example, "site.xml" + IDS_OVERWRITE_FILE_CONFIRMATION2 gives
	 * "site.xml already exists. Overwrite?".
	 */
	public static final String IDS_OVERWRITE_FILE_CONFIRMATION =
		"File exists, overwrite?";

	public static final String IDS_OVERWRITE_FILE_CONFIRMATION2 =
		" already exists. Overwrite?";

	public static final String IDS_FILE_EXISTS_TITLE =
		"File Exists";

	public static final String IDS_FAILED_TO_RELOAD_DEFINITION_TITLE =
		"Reload Error";

	public static final String IDS_DIALOG_WARNING_LABEL =
		"Warning";

	public static final String IDS_DIALOG_CCN_WARNING_MESSAGE =
		"The system contains more than one CCN Gateway.";

	/**
	 * This string is to be used as the title of a dialog
	 * when a database cannot be created.
	 */
	public static final String IDS_DATABASE_CREATE_ERROR_TITLE =
		"Error creating database";


	/**
	 * This string is to be used as the title of a dialog
	 * when the root node can not be found in database.
	 */
	public static final String IDS_DATABASE_ROOT_NOT_FOUND =
		"Error finding database root node";


	/**
	 * This string is to be used as the title of a dialog
	 * when opening an existing product database fails.
	 */
	public static final String IDS_ERROR_OPENING_DATABASE_TITLE =
		"Error opening database";


	/**
	 * This string is to be used as the title of a dialog
	 * when no systems are available.
	 */
	public static final String IDS_NO_SYSTEMS_FOUND =
		"There are no systems available";


	/**
	 * This string is to be used as the title of a dialog
	 * when database connect string is required.
	 */
	public static final String IDS_CONNECT_STRING_REQUIRED =
		"The database connect string is required";

	/**
	 * This string is the error tooltip used when some devices failed to load.
	 */
	public static final String IDS_ERROR_SOME_DEVICES_FAILED =
		"Some devices failed to load. You may not be able to add all devices.";


	/**
	 * For custom cmnet device properties
	 */
	public static final String IDS_ERROR_CMNET_INVALID_SITE_NUMBER =
		"<HTML>The site number is not valid for a CMNET network. It must be numeric and between 1 and 255 inclusive.<BR>Do not add a CMNET network at this location unless you first assign a valid site number.</HTML>";

	/**
	 * Parenthesized so it can stand in place of a node's text while loading. The next field is the
	 * failure wording and uses the same layout.
	 */
	public static final String IDS_LOADING_DEVICE =
		"(Loading. Please wait.)";

	public static final String IDS_LOADING_DEVICE_ERROR =
		"(Unavailable. Failed to load device.)";


	public static final String IDS_CANNOT_EDIT_LOAD_FAILURE =
		"You cannot edit this. The definition is not available.";

	public static final String IDS_CANNOT_EDIT_STILL_LOADING =
		"You cannot edit this yet. The definition for this node has not been loaded yet. Try again in a moment.";


	public static final String IDS_TITLE_SELECT_A_POINT_ANY_POINT =
		"Select a point to add";

	/**
	 * Ends with a space after the period, so a reason appended by concatenation reads as a second
	 * sentence, for example "The definition is invalid. File not found".
	 */
	public static final String IDS_MESSAGE_INVALID_DEFINITION =
		"The definition is invalid. ";

	public static final String IDS_MESSAGE_REAL_DEFINITION_TO_PHANTOM_ERROR =
		"Error setting control program. Once equipment is real, it can no longer be made phantom";

	public static final String IDS_TITLE_CHANGE_WHICH_DEVICE_DEFINITIONS =
		"Change which devices?";

	/**
	 * This is a fragment that ends with an open quote, and it is built with
	 * IDS_UNQUOTE_TO_USE_QUOTE and IDS_UNQUOTE. For example, IDS_CONFIRMATION_CHANGE_ALL_DRIVERS +
	 * "old" + IDS_UNQUOTE_TO_USE_QUOTE + "new" + IDS_UNQUOTE gives "All devices currently using
	 * 'old' to use 'new'".
	 */
	public static final String IDS_CONFIRMATION_CHANGE_ONLY_THIS_DRIVER =
		"Only change this device to use '";

	public static final String IDS_CONFIRMATION_CHANGE_ALL_DRIVERS =
		"All devices currently using '";

	public static final String IDS_TITLE_CHANGE_WHICH_EQUIPMENT_DEFINITIONS =
		"Change Which Equipment?";

	/**
	 * Equipment counterparts of the two driver fragments above. They also end in an open quote
	 * that a later IDS_UNQUOTE_TO_USE_QUOTE or IDS_UNQUOTE must close.
	 */
	public static final String IDS_CONFIRMATION_CHANGE_ONLY_THIS_EQUIPMENT =
		"Only this equipment to use '";

	public static final String IDS_CONFIRMATION_CHANGE_ALL_EQUIPMENT =
		"All equipment currently using '";

	/**
	 * Closes the first quoted name and opens the second. IDS_UNQUOTE then closes the last one, so
	 * each open quote in the fragments above is matched by one of these two fields.
	 */
	public static final String IDS_UNQUOTE_TO_USE_QUOTE =
		"' to use '";

	public static final String IDS_UNQUOTE =
		"'";

	// Login Dialog
	public static final String IDS_LOGIN_DIALOG_USERNAME_LABEL =
		"Name: ";

	public static final String IDS_LOGIN_DIALOG_PASSWORD_LABEL =
		"Password: ";

	public static final String IDS_LOGIN_DIALOG_LOGIN_ERROR =
		"Invalid password entered. Passwords are case-sensitive.";

	/**
	 * {0} is the lockout length in minutes. With MessageFormat and the argument 15, the text ends
	 * "locked out for 15 minutes."
	 */
	public static final String IDS_LOGIN_DIALOG_LOGIN_LOCKOUT_ERROR =
		"Login retry attempts exceeded. Operator has been locked out for {0} minutes.";

	public static final String IDS_LOGIN_DIALOG_LOGIN_ERROR_TITLE =
		"Error Logging In";

	public static final String IDS_ERROR_SETTING_DEFAULT_SYSTEM_TITLE =
		"Error Setting Default System";

	/**
	 * The message names the settings.properties file and the read-only attribute directly. The
	 * product name is joined in at class initialization, and "\n" splits the text into three lines
	 * in a JOptionPane.
	 */
	public static final String IDS_ERROR_SETTING_DEFAULT_SYSTEM =
		"Error setting the default system for " + IDS_PRODUCT_NAME + ". " +
		"The settings.properties file is read-only.\n" +
		"Please remove the read-only attribute from the file and try again.";

	public static final String IDS_CONFIRM_CREATING_PHANTOM_EQUIPMENT =
		"Are you sure you want to create a piece of phantom equipment?";

	public static final String IDS_TITLE_CONFIRM_CREATING_PHANTOM_EQUIPMENT =
		"Confirm Creating Phantom Equipment";

	public static final String IDS_TITLE_ERROR_SETTING_DEFINITION =
		"Error Setting Control Program";

	public static final String IDS_TITLE_DEFINITION_MERGE =
		"Control Program Merge";

	/**
	 * Text meant for the {0} slot of the reference-name validation patterns below. Formatting
	 * IDS_MESSAGE_VALIDATION_FAILED_REFERENCE_NAME_REQUIRED with it gives "The reference name is a
	 * required field."
	 */
	public static final String IDS_MESSAGE_VALIDATION_REFERENCE_NAME =
		"reference name";

	/**
	 * This message names the single reserved value 15 in its text. The other two FB messages cover
	 * a non-numeric or out-of-range entry and an empty one.
	 */
	public static final String IDS_MESSAGE_INVALID_FB_NUMBER_15 =
		"FB number 15 is reserved for CMnet module drivers.";

	public static final String IDS_MESSAGE_INVALID_FB_NUMBER =
		"The FB number entered is invalid.";

	public static final String IDS_MESSAGE_INVALID_FB_NUMBER_BLANK =
		"You must enter an FB number.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_TITLE =
		"Error";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_REFERENCE_NAME_REQUIRED =
		"The {0} is a required field.";

	/**
	 * {0} names the field, and "\n" starts a second line that lists the allowed characters:
	 * letters, digits, underscores, dashes and pound signs. By that list, "#Zone_1-A" passes and
	 * "Zone 1" fails on the space.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_REFERENCE_NAME_ILLEGAL =
		"You have entered invalid character(s) in the {0} field.\n" +
		"Only alphanumeric characters, underscores, dashes, and pound signs are allowed.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_REFERENCE_NAME_NOT_UNIQUE_AMONG_SIBLINGS =
		"The {0} must be unique among siblings.";

	/**
	 * {0} occurs three times; MessageFormat fills every occurrence from the same argument. Each
	 * "\n" puts a clause on its own line in a JOptionPane.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_REFERENCE_NAME_NOT_UNIQUE_GLOBALLY =
		"This is a global {0} (starts with a '#'),\n" +
		"so it must be unique throughout the system.\n" +
		"This {0} is already in use.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_REFERENCE_NAME_GLOBAL_NOT_ALLOWED_HERE =
		"Points cannot be assigned global {0} (cannot start with a pound sign).";

	/**
	 * The general limit is 40 characters, while the next field sets 8 for CMnet and excludes a
	 * leading '#'. Under that rule "#ABCDEFGH" (nine characters in total) still fits.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_REFERENCE_NAME_TOO_LONG =
		"The {0} cannot be greater than 40 characters long.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_CMNET_REFERENCE_NAME_TOO_LONG =
		"A CMnet {0} cannot be greater than 8 characters long (excluding a preceding '#').";

	/**
	 * The rule reads as written: a name such as "1Zone" fails, while "Zone1" passes.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_REFERENCE_CANNOT_BEGIN_WITH_DIGIT =
		"The {0} cannot start with digits.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_REFERENCE_GLOBAL_CHARACTER_MUST_BE_FIRST =
		"'#' is only allowed as the first character to indicate global {0}s";

	/**
	 * {0} is the kind of name and appears twice, and {1} is the rejected value inside escaped
	 * double quotes. For example, ("reference name", "ahu") gives: The reference name "ahu" is not
	 * valid here., then on a new line: Enter a new reference name.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_REFERENCE_NAME_DUPLICATE_WHILE_COPYING =
		"The {0} \"{1}\" is not valid here.\n" +
		"Enter a new {0}.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_REFERENCE_NAME_DUPLICATE_WHILE_MOVING =
		"Duplicate reference name found at the node's new location. Cannot move node(s).";

	public static final String IDS_ERROR_INVALID_REFERENCE_NAME =
		"{0} invalid";

	/**
	 * {1} appears before {0} in the text. MessageFormat selects arguments by index, not by
	 * position, so ("reference name", "class") gives: The name "class" is a reserved word and
	 * cannot be used as a reference name.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_BECAUSE_OF_A_RESERVED_WORD =
		"The name \"{1}\" is a reserved word and cannot be used as a {0}.";

	public static final String IDS_MESSAGE_VALIDATION_CLEANUP_LINKS_TITLE =
		"Cleanup Links";

	public static final String IDS_MESSAGE_VALIDATION_CLEANUP_LINKS_CHANGED_NAME =
		"The reference name of this node is currently addressed by a network " +
		"point within this system. Any changes to this reference name may result in the loss of " +
		"communications to that network point. Would you like SiteBuilder to update the related " +
		"network paths for you?";

	/**
	 * The allowed set for graphics names adds slashes, backslashes and single periods to the
	 * reference-name set. The next two fields cover ".." and a leading digit separately.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_GRAPHICS_NAME =
		"You have entered invalid character(s) in the graphics name field.\n" +
		"Only alphanumeric characters, underscores, dashes, slashes, backslashes and single periods are allowed.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_GRAPHICS_NAME_NO_DOUBLE_PERIODS =
		"You have entered invalid character(s) in the graphics name field.\n" +
		"Double periods are not allowed.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_GRAPHICS_NAME_CANNOT_BEGIN_WITH_DIGIT =
		"Graphic names cannot start with digits.";

	/**
	 * Has the same text as IDS_MESSAGE_VALIDATION_FAILED_REFERENCE_NAME_REQUIRED. Being equal
	 * literals they are one interned String, but they remain separate fields, so either can change
	 * alone.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_FIELD_REQUIRED =
		"The {0} is a required field.";

	/**
	 * {0} names the field, for example ("device instance") gives "You have entered invalid
	 * character(s) in the device instance field. Only digits are allowed."
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_ONLY_DIGITS_ALLOWED =
		"You have entered invalid character(s) in the {0} field. Only digits are allowed.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_INVALID_NUMBER =
		"The {0} is not a valid number (it may be too large if it's all digits).";

    /**
     * 4194303 equals 2^22 − 1 (hexadecimal 3FFFFF). The bound is written into the text while the
     * field name comes from {0}, so changing the bound means editing this literal.
     */
    public static final String IDS_MESSAGE_VALIDATION_FAILED_GREATER_THAN_MAX =
		"The {0} cannot be greater than 4194303.";

    /**
     * This field and the next state the same lower bound in two wordings, "less than 0" and
     * "negative". Callers pick the phrasing, and both accept a {0} field name.
     */
    public static final String IDS_MESSAGE_VALIDATION_FAILED_LESS_THAN_MIN =
		"The {0} cannot be less than 0.";

    public static final String IDS_MESSAGE_VALIDATION_FAILED_IS_NEGATIVE =
		"The {0} cannot be negative.";

    /**
     * The range 1 to 65534 stops one below 65535, the largest unsigned 16-bit value. The bounds
     * are literal text, and only the field name is an argument.
     */
    public static final String IDS_MESSAGE_VALIDATION_FAILED_NETWORK_NUMBER_OUT_OF_RANGE =
		"The {0} must be between and including 1 and 65534.";

	/**
	 * The object-instance messages repeat the generic {0} messages with the field name fixed in
	 * the text. They need no formatting, but must be edited one by one if the wording changes.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_OBJECT_INSTANCE_REQUIRED =
		"The object instance is a required field.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_OBJECT_INSTANCE =
		"You have entered invalid character(s) in the object instance field. Only digits are allowed.";

	/**
	 * Same bound 4194303 as IDS_MESSAGE_VALIDATION_FAILED_GREATER_THAN_MAX, written out in full
	 * here rather than through a placeholder.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_OBJECT_INSTANCE_TOO_HIGH =
		"The object instance cannot be greater than 4194303.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_OBJECT_INSTANCE_TOO_LOW =
		"The object instance cannot be negative.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_OBJECT_INSTANCE_INVALID_NUMBER =
		"The object instance is not a valid number (it may be too large if it's all digits).";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_OBJECT_INSTANCE_NOT_UNIQUE =
		"The object instance must be unique within its device. This object instance is already in use.";

	/**
	 * The server-ID messages follow the same five-message pattern as the object-instance ones:
	 * required, digits only, too high, negative, and not a valid number.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_SERVER_ID_REQUIRED =
		"The server ID is a required field.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_SERVER_ID =
		"You have entered invalid character(s) in the server ID field. Only digits are allowed.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_SERVER_ID_TOO_HIGH =
		"The server ID cannot be greater than 4194303.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_SERVER_ID_TOO_LOW =
		"The server ID cannot be negative.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_SERVER_ID_INVALID_NUMBER =
		"The server ID is not a valid number (it may be too large if it's all digits).";

	/**
	 * 2147483647 is Integer.MAX_VALUE, so the largest site number this text allows still fits a
	 * Java int.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_BACNET_SITE_NUMBER_INVALID_NUMBER =
		"The site number is not valid. It must be numeric and between 1 and 2147483647 inclusive";

	/**
	 * The narrower range 1 to 255 is the one also stated in IDS_ERROR_CMNET_INVALID_SITE_NUMBER,
	 * which says it in HTML with a line break.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_CMNET_SITE_NUMBER_INVALID_NUMBER =
		"The site number is not valid. It must be numeric and between 1 and 255 inclusive";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_SITE_NUMBER_NOT_UNIQUE =
		"The site number must be unique among its siblings. This site number is already in use.";

	/**
	 * Forbids quotes and backslashes in names. The rule is stated only in this text; the
	 * characters are not listed elsewhere in the class.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_TEMPLATE_NAME_INVALID =
		"The name is invalid. It cannot contain quotes or backslashes";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_TEMPLATE_NAME_REQUIRED =
		"The name is a required field.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_DEVICE_INSTANCE_REQUIRED =
		"The device instance is a required field.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_DEVICE_INSTANCE_TOO_HIGH =
		"The device instance cannot be greater than 4194303.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_DEVICE_INSTANCE_TOO_LOW =
		"The device instance cannot be negative.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_DEVICE_INSTANCE =
		"You have entered invalid character(s) in the device instance field. Only digits are allowed.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_NETWORK_NUMBER =
		"You have entered invalid character(s) in the network number field. Only digits are allowed.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_DEVICE_INSTANCE_INVALID_NUMBER =
		"The device instance is not a valid number (it may be too large if it's all digits).";

	/**
	 * Says the instance may be "in use or reserved", so the same message covers both a clash with
	 * another device and a value held back for other use.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_DEVICE_NUMBER_NOT_UNIQUE =
		"The device instance must be unique. This device instance is already in use or reserved.";

	public static final String IDS_TITLE_ERROR_SETTING_DOWNLOAD_OPTION =
		"Error Setting Download Option on Device";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_NETWORK_NUMBER_REQUIRED =
		"The network number is a required field.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_NETWORK_NUMBER_RANGE =
		"The network number must be between and including 1 and 65534.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_NETWORK_NUMBER_NOT_UNIQUE =
		"The network number must be unique. This network number is already in use.";

	/**
	 * Warning counterpart of IDS_MESSAGE_VALIDATION_FAILED_NETWORK_NUMBER_NOT_UNIQUE. Its wording
	 * allows the duplicate, and IDS_MESSAGE_TITLE_VALIDATION_WARNING supplies a matching non-error
	 * title.
	 */
	public static final String IDS_MESSAGE_VALIDATION_WARNING_NETWORK_NUMBER_NOT_UNIQUE =
		"The network number is not unique. Under certain circumstances this is allowable. This is a warning.";

        /**
         * Range 0 to 239, a different range from the 1 to 65534 of
         * IDS_MESSAGE_VALIDATION_FAILED_NETWORK_NUMBER_RANGE. The next field adds that the number
         * must equal the router's element number.
         */
        public static final String IDS_MESSAGE_VALIDATION_FAILED_CR_NETWORK_NUMBER_RANGE =
		"The network number must be between and including 0 and 239.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_CR_NETWORK_NUMBER_NOT_ELEMENT_NUMBER =
		"The network number must be the same as the element number of the router.";


	//*************************************
	// Assign Equipment Error Dialog
	//*************************************
	public static final String IDS_MESSAGE_ASSIGN_EQUIPMENT_FAILED =
		"ERROR: There are no Equipment Node(s) currently selected.";

	/**
	 * Ends with ": " so a detail appended by concatenation follows directly, for example "Internal
	 * Database Error: table missing".
	 */
	public static final String IDS_MESSAGE_INTERNAL_DATABASE_ERROR =
		"Internal Database Error: ";

	/**
	 * "\n" puts the instruction on a second line. The next four fields give the other
	 * control-program name rules: at most 40 characters, no periods, only letters, digits, dashes
	 * and underscores, and no leading digit.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_EQUIPMENT_DEFINITION_NAME_REQUIRED =
		"Control program is a required field.\n" +
		"Please type in a name for the equipment type.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_EQUIPMENT_DEFINITION_NAME_TOO_LONG =
		"Control program cannot be greater than 40 characters.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_EQUIPMENT_DEFINITION_INCLUDES_PERIOD =
		"Control program cannot have periods.";

	/**
	 * By the rules these messages state, "AHU-1_main" passes, "AHU 1" fails on the space, "AHU.1"
	 * fails on the period, and "1AHU" fails on the leading digit.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_EQUIPMENT_DEFINITION_INVALID_CHARACTERS =
		"Control program is invalid. It can contain only alphanumeric characters, dashes, and underscores (no spaces).";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_EQUIPMENT_DEFINITION_CANNOT_BEGIN_WITH_DIGIT =
		"Control program cannot start with digits.";

	/**
	 * The driver-definition messages repeat the control-program rules one for one, with "The
	 * driver definition" in place of "Control program".
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_DRIVER_DEFINITION_NAME_REQUIRED =
		"The driver definition is a required field.\n" +
		"Please type in a name for the equipment type.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_DRIVER_DEFINITION_NAME_TOO_LONG =
		"The driver definition cannot be greater than 40 characters.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_DRIVER_DEFINITION_INCLUDES_PERIOD =
		"The driver definition cannot have periods.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_DRIVER_DEFINITION_INVALID_CHARACTERS =
		"The driver definition is invalid. It can contain only alphanumeric characters, dashes, and underscores (no spaces).";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_DRIVER_DEFINITION_CANNOT_BEGIN_WITH_DIGIT =
		"Driver definitions cannot start with digits.";

	/**
	 * 4000000000 is above Integer.MAX_VALUE (2147483647) and below 2^32 (4294967296). A value at
	 * this bound fits a long or an unsigned 32-bit range, but not a Java int.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_POINT_NUMBER_OUT_OF_RANGE =
		"The point number must be between and including 0 and 4000000000.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_POINT_DESCRIPTION_NAME_TOO_LONG =
		"The point description cannot be greater than 50 characters.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_POINT_DESCRIPTION =
		"The point description contains invalid characters. It cannot contain quotes or backslashes.";

	/**
	 * Bounds 0 and 65000 are fixed in the text; 65000 is below 65535, the largest unsigned 16-bit
	 * value.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_EXPANDER_OUT_OF_RANGE =
		"Not a valid expander number. It must be between and including 0 and 65000.";

	/**
	 * Same bound 4000000000 as IDS_MESSAGE_VALIDATION_FAILED_POINT_NUMBER_OUT_OF_RANGE, so it also
	 * lies beyond what a Java int can hold.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_AIRFLOW_FAN_OUTPUT_NUMBER_OUT_OF_RANGE =
		"Not a valid fan output number. It must be between and including 0 and 4000000000.";

	/**
	 * 1.4E-45 and 3.4028235E38 are the values of Float.MIN_VALUE and Float.MAX_VALUE.
	 * Float.MIN_VALUE is the smallest positive float, so the range as written excludes 0 and every
	 * negative value.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_POINT_VALUE_OUT_OF_RANGE =
		"Not a valid point value. It must be between and including 1.4E-45 and 3.4028235E38.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_POINT_RESOLUTION_OUT_OF_RANGE =
		"Not a valid point resolution. It must be between and including 1.4E-45 and 3.4028235E38.";

	/**
	 * The two accepted forms are minutes:seconds and plain seconds, so "2:30" and "150" both
	 * describe a refresh time of 150 seconds. "\n" splits the text into two lines.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_REFRESH_TIME_INVALID =
		"Not a valid refresh time.\n" +
		"It must either be minutes:seconds (separated by a colon) or just seconds.";

	/**
	 * Each address family has its own range: ARCNET 1 to 255, generic module 0 to 255, and MS/TP 0
	 * to 254. The bounds are literal text in each message.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_ARCNET_OUT_OF_RANGE =
		"Not a valid ARCNET device address. The address must be between and including 1 and 255.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_MODULE_OUT_OF_RANGE =
		"Not a valid device address. The address must be between and including 0 and 255.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_MSTP_OUT_OF_RANGE =
		"Not a valid MSTP device address. The address must be between and including 0 and 254.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_CRNET_OUT_OF_RANGE =
		"Not a valid CCN device element. The element value must be between and including 0 and 239.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_CRNET_ADDRESS_NON_UNIQUE =
		"Not a valid CCN element number. The element must be unique on its bus.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_CMNET_OUT_OF_RANGE =
		"Not a valid CMnet device address. The address must be between and including 0 and 255.";

	/**
	 * Together with IDS_MESSAGE_VALIDATION_FAILED_CMNET_OUT_OF_RANGE, this message describes
	 * accepted CMnet addresses as 0 and 2 to 255.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_CMNET_DEVICE_ADDRESS_CANNOT_BE_1 =
		"Not a valid CMnet device address. The address cannot be 1.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_CMNET_ADDRESS_NON_UNIQUE =
		"Not a valid CMnet device address. The address must be unique among its siblings.";

	/**
	 * The Ethernet messages describe six hexadecimal octets separated by dashes, each from 0 to
	 * FF. The remaining texts name the separate failures: too few, too many, two dashes in a row,
	 * other characters, and a leading or trailing dash.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_ETHERNET_ADDRESS_OUT_OF_RANGE =
		"Not a valid Ethernet device address. Each octet (element) must be between 0 and FF (255) in hexadecimal.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_ETHERNET_ADDRESS_TOO_FEW_OCTETS =
		"Not a valid Ethernet device address. Too few octets (elements). There must be six.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_ETHERNET_ADDRESS_TOO_MANY_OCTETS =
		"Not a valid Ethernet device address. Too many octets (elements). There must be six.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_ETHERNET_ADDRESS_DOUBLE_DASH =
		"Not a valid Ethernet device address. You cannot have dashes without digits between them. '--' is invalid.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_ETHERNET_ADDRESS_INVALID_CHARACTERS =
		"Not a valid Ethernet device address. It can only contain hexadecimal digits separated by dashes.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_ETHERNET_ADDRESS_INVALID_ENDING =
		"Not a valid Ethernet device address. It cannot end with a dash.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_ETHERNET_ADDRESS_INVALID_BEGINNING =
		"Not a valid Ethernet device address. It cannot start with a dash.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_ETHERNET_ADDRESS_INVALID =
		"Not a valid Ethernet address.";

	/**
	 * The IP messages describe four decimal octets from 0 to 255 separated by periods. A part
	 * above 255, three or five parts, two periods in a row, and a leading or trailing period each
	 * have their own text.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_IP_ADDRESS_OUT_OF_RANGE =
		"Not a valid IP address. Each IP octet (element) must be between 0 and 255 in decimal.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_IP_ADDRESS_TOO_FEW_OCTETS =
		"Not a valid IP address.\n" +
		"Too few octets (elements). There must be four.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_IP_ADDRESS_TOO_MANY_OCTETS =
		"Not a valid IP address.\n" +
		"Too many octets (elements). There must be four.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_IP_ADDRESS_DOUBLE_DOT =
		"Not a valid IP address. You cannot have periods without digits between them. '..' is invalid.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_IP_ADDRESS_INVALID =
		"Not a valid IP address.\n" +
		"It can only contain decimal digits separated by periods.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_IP_ADDRESS_INVALID_ENDING =
		"Not a valid IP address. It cannot end or start with a period.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_IP_ADDRESS =
		"Not a valid IP address.";

	/**
	 * Range 1 to 65535, the same bounds stated in IDS_WSA_PORT_NUMBER_ERROR for the web server
	 * ports.
	 */
	public static final String IDS_MESSAGE_VALIDATION_FAILED_BACNET_PORT_OUT_OF_RANGE =
		"Not a valid port. It must be between and including 1 and 65535.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_ADDRESS_REQUIRED =
		"The address is a required field.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_NAT_ADDRESS_REQUIRED =
		"The NAT address is a required field.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_ADDRESS_NOT_UNIQUE =
		"The address must be unique among its siblings on a network.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_ADDRESS =
		"Unable to validate address uniqueness.";

	public static final String IDS_MESSAGE_VALIDATION_FAILED_SUBNET_MASK_REQUIRED =
		"The subnet mask is a required field.";

	/**
	 * The all-zero gateway value is quoted in the text itself. The message ends in a question, and
	 * IDS_MESSAGE_VALIDATION_WARNING_0_DEFAULT_GATEWAY_TITLE is its title.
	 */
	public static final String IDS_MESSAGE_VALIDATION_WARNING_0_DEFAULT_GATEWAY =
		"If you are using multiple subnets, '0.0.0.0' for a default gateway address is invalid and the BBMD" +
		" will not work with this address across multiple subnets. Are you sure you want to continue?";

	public static final String IDS_MESSAGE_VALIDATION_WARNING_0_DEFAULT_GATEWAY_TITLE =
		"Default Gateway Address Warning";

	public static final String IDS_MESSAGE_TITLE_CLOSE_APP_WARNING =
		"Close Application Warning!";

	public static final String IDS_MESSAGE_CLOSE_APP_WARNING =
		"The Application may still be busy, are you sure you wish to close?";

	public static final String IDS_MESSAGE_RESET_DEFINITIONS_WARNING =
		"This will reset all properties of this equipment to their default values. Any changes will be lost. Continue?";

	public static final String IDS_MESSAGE_TITLE_CHANGE_DRIVER =
		"Change Driver Reminder";

	public static final String IDS_MESSAGE_CHANGE_DRIVER =
		"You have changed the definition. Make sure you change the driver definition appropriately.";

	public static final String IDS_ERROR_CANNOT_DETEREMINE_APPROPRIATE_DRIVER =
		"The driver could not be found. SiteBuilder was unable to determine which driver to use (unknown device).";

	public static final String IDS_TITLE_SET_DRIVER_ERROR =
		"Failed to set driver";

	/**
	 * Ends with an open quote so a name can follow, for example "Deleting '" + "Lobby" +
	 * IDS_UNQUOTE gives "Deleting 'Lobby'". The next field is the plain form without a quote.
	 */
	public static final String IDS_DELETING_QUOTE =
		"Deleting '";

	public static final String IDS_DELETING =
		"Deleting";

	/**
	 * Written as "at least 1" with a digit, and with no placeholder, so the count is fixed in the
	 * text.
	 */
	public static final String IDS_MESSAGE_NO_SERVER_ERROR =
		"You must define at least 1 hierarchical system";


	/////////////////////////////////////
	// Preferences Items
	/////////////////////////////////////
	public static final String IDS_CURRENT_OPERATOR =
		"Current Session (not saved to database):";

	public static final String IDS_SYSTEM =
		"System:";

	public static final String IDS_SUPPORTED_LANGUAGES =
		"Supported Languages:";


	////////////////////////////////
	// Source Tree Rules Items
	////////////////////////////////

	public static final String IDS_CUSTOM_TREE_NAME =
		"Custom Tree Name:";

	/**
	 * Ends with " - " and no question mark, so the tree name and any closing punctuation are
	 * appended by the caller, for example "...remove the custom source tree - Floors?".
	 */
	public static final String IDS_REMOVE_CUSTOM_SOURCE_TREE_CONFIRM_MESSAGE =
		"Are you certain you want to remove the custom source tree - ";

	public static final String IDS_CLEAR_AND_REAPPLY_TITLE =
		"Reapply Source Rules";

	/**
	 * "Tot/Min/Max/Avg" is fixed wording inside the question; it is not built from other fields.
	 */
	public static final String IDS_CLEAR_AND_REAPPLY_MESSAGE =
		"Would you like to clear all values and Tot/Min/Max/Avg lists before reapplying?";

	/////////////////////////////////////
	// Reload Definitions Dialog text
	/////////////////////////////////////
	public static final String IDS_RELOAD_SELECTED_DEFINITIONS_TITLE =
		"Reload Selected";

	public static final String IDS_RELOAD_SELECTED_DEFINITIONS_DIRECTIONS =
		"Select all items that you want to reload.";

	/**
	 * Ends with three spaces so an appended count stands apart, for example "Total Occurrences:
	 * 12". IDS_NEW_DRIVERS_OCCURRENCE_TOTAL has the same spacing.
	 */
	public static final String IDS_RELOAD_SELECTED_DEFINITIONS_OCCURRENCE_TOTAL =
		"Total Occurrences:   ";

	public static final String IDS_RELOAD_FAILURES_DESCRIPTION =
		"The following items failed to reload.";

	public static final String IDS_RELOAD_FAILURES_DESCRIPTION_TITLE =
		"Reload Failures";

	/**
	 * Starts with a space so it can be appended to a name, for example "AHU" +
	 * IDS_RELOAD_MISSING_FILE gives "AHU (Missing File)".
	 */
	public static final String IDS_RELOAD_MISSING_FILE =
		" (Missing File)";


	/**
	 * Ends with a space so the node name follows directly. IDS_RELOAD_DRIVER_FAILED is built the
	 * same way for drivers.
	 */
	public static final String IDS_RELOAD_FAILED =
		"Failed to load control program for ";

	public static final String IDS_RELOAD_DRIVER_FAILED =
		"Failed to load driver for ";
	/////////////////////////////////////
	// New Drivers Dialog text
	/////////////////////////////////////
	public static final String IDS_NEW_DRIVERS_TITLE =
		"New Drivers";

	public static final String IDS_NEW_DRIVERS_WAIT =
		"Please wait while the system is scanned for drivers that can be updated...";

	public static final String IDS_NEW_DRIVERS_NONE_FOUND =
		"No drivers found that need to be updated.";

	public static final String IDS_NEW_DRIVERS_DIRECTIONS =
		"Select all drivers that you want to be updated.";

	public static final String IDS_NEW_DRIVERS_OCCURRENCE_TOTAL =
		"Total Occurrences:   ";


	/////////////////////////////////////
	// Upgrade Drivers Dialog text
	/////////////////////////////////////
	public static final String IDS_UPGRADE_DRIVERS_DIRECTIONS =
		"Select all drivers that you want to be updated.";

	public static final String IDS_UPGRADE_DRIVERS_RELOADING_DRIVERS =
		"Reloading Drivers";

	public static final String IDS_UPGRADE_DRIVERS_RELOADING =
		"Reloading";

	public static final String IDS_UPGRADE_DRIVERS_NEW_DRIVER =
		"New Driver";

	public static final String IDS_UPGRADE_DRIVERS_CURRENT_DRIVER =
		"Current Driver";

	public static final String IDS_UPGRADE_DRIVERS_DRIVER_UPGRADE =
		"Driver Upgrade";

	public static final String IDS_UPGRADE_DRIVERS_OCCURRENCES =
		"Occurrences";

	////////////////////////////////////
	// Rebuild JSP Cache dialog text
	///////////////////////////////////
	public static final String IDS_ALL_SYSTEM_JSPS =
		"All System JSPs";

	/**
	 * The product name is joined at class initialization, so this caption is read at run time
	 * rather than inlined into other classes.
	 */
	public static final String IDS_WEBCTRL_COMMON_JSPS =
		IDS_PRODUCT_NAME + " common JSPs";

	/**
	 * Holds the same text as IDS_MENU_REBUILD_JSP_CACHE, the menu caption that presumably opens
	 * this dialog. They are separate fields, so the menu and the title can differ if needed.
	 */
	public static final String IDS_REBUILD_JSP_CACHE_TITLE =
		"Compile JSP Cache";

	//////////////////////////////
	// Local Resource Menu Titles
	//////////////////////////////

	/**
	 *		<p>The first level menu title for <b>File</b>.</p>
	 */

	public static final String IDS_MENU_FILE =
		"File";

	/**
	 * 'F' marks index 0 of "File". IDS_MENU_FILE_OPEN_SYSTEM_FOLDER_MNEMONIC also uses 'F', which
	 * in "Open System Folder" marks index 12, the first f with case ignored.
	 */
	public static final char IDS_MENU_FILE_MNEMONIC =
		'F';

	public static final String IDS_MENU_FILE_NEW =
		"New...";

	public static final char IDS_MENU_FILE_NEW_MNEMONIC =
		'N';

	/**
	 * KeyStroke.getKeyStroke(int, int) returns an immutable KeyStroke, created once here at class
	 * initialization, for Ctrl+N. Like the other accelerators in the class, it uses the
	 * InputEvent.CTRL_MASK constant for the Control key.
	 */
	public static final KeyStroke IDS_MENU_FILE_NEW_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK);

	public static final String IDS_MENU_FILE_OPEN =
		"Open...";

	public static final KeyStroke IDS_MENU_FILE_OPEN_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK);

	public static final char IDS_MENU_FILE_OPEN_MNEMONIC =
		'O';

	public static final String IDS_MENU_FILE_CLOSE =
		"Close";

	/**
	 * Ctrl+F4 closes, while IDS_MENU_FILE_EXIT_ACCELERATOR uses Alt+F4. The two bindings differ
	 * only in the modifier mask.
	 */
	public static final KeyStroke IDS_MENU_FILE_CLOSE_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.CTRL_MASK);

	public static final char IDS_MENU_FILE_CLOSE_MNEMONIC =
		'C';

	public static final String IDS_MENU_FILE_SAVE =
		"Save";

	public static final char IDS_MENU_FILE_SAVE_MNEMONIC =
		'S';

	public static final KeyStroke IDS_MENU_FILE_SAVE_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK);

	public static final String IDS_MENU_FILE_PRINT =
		"Print";

	public static final char IDS_MENU_FILE_PRINT_MNEMONIC =
		'P';

	public static final KeyStroke IDS_MENU_FILE_PRINT_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK);

	public static final String IDS_MENU_FILE_OPEN_SYSTEM_FOLDER =
		"Open System Folder";

	public static final char IDS_MENU_FILE_OPEN_SYSTEM_FOLDER_MNEMONIC =
		'F';

	public static final String IDS_MENU_FILE_MANAGE_DB =
		"Manage Database";

	public static final char IDS_MENU_FILE_MANAGE_DB_MNEMONIC =
		'M';

	public static final String IDS_MENU_FILE_ERROR_LOG =
		"Error Log...";

	/**
	 * 'L' marks index 6 of "Error Log...", the first l with case ignored.
	 */
	public static final char IDS_MENU_FILE_ERROR_LOG_MNEMONIC =
		'L';


	public static final String IDS_MENU_FILE_EXIT =
		"Exit";

	public static final KeyStroke IDS_MENU_FILE_EXIT_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK);

	/**
	 * 'X' marks index 1 of "Exit", because Swing matches the mnemonic character without regard to
	 * case.
	 */
	public static final char IDS_MENU_FILE_EXIT_MNEMONIC =
		'X';

	public static final String IDS_MENU_UPGRADE =
		"Upgrade";

	public static final char IDS_MENU_UPGRADE_MNEMONIC =
		'U';

	public static final String IDS_MENU_UPGRADE_WEBCTRL =
		IDS_PRODUCT_NAME + " System...";

	/**
	 * The caption starts with the product name, so the first s with case ignored may lie inside
	 * that name. The underlined position therefore depends on the value IDS_PRODUCT_NAME held at
	 * class initialization.
	 */
	public static final char IDS_MENU_UPGRADE_WEBCTRL_MNEMONIC =
		'S';

	/////////////////////////////////////////
	// Menu items for Backup Wizard
	/////////////////////////////////////////
	public static final String IDS_MENU_MANAGEDB_MIGRATE_DB =
		"Migrate/Replicate";

	public static final char IDS_MENU_MANAGEDB_MIGRATE_DB_MNEMONIC =
		'M';


	/**
	 *		<p>The second level menu title for <b>Import</b>.</p>
	 */

	public static final String IDS_MENU_IMPORT_EVENTS =
		"Alarms...";

	/**
	 * The import items use E, T, A and P and the export items use D, E, T and A. Mnemonics are
	 * matched within the menu holding the item, so the two groups can reuse letters.
	 */
	public static final char IDS_MENU_IMPORT_EVENTS_MNEMONIC =
		'E';

	public static final String IDS_MENU_IMPORT_TRENDS =
		"Trends...";

	public static final char IDS_MENU_IMPORT_TRENDS_MNEMONIC =
		'T';

	public static final String IDS_MENU_IMPORT_AUDIT =
		"Audit...";

	public static final char IDS_MENU_IMPORT_AUDIT_MNEMONIC =
		'A';

	public static final String IDS_MENU_IMPORT_PARTIAL =
		"Partial...";

	public static final char IDS_MENU_IMPORT_PARTIAL_MNEMONIC =
		'P';

	/**
	 *		<p>The second level menu title for <b>Export</b>.</p>
	 */

	public static final String IDS_MENU_EXPORT_DATABASE =
		"Main Database...";

	/**
	 * 'D' marks index 5 of "Main Database...", the first d in the caption.
	 */
	public static final char IDS_MENU_EXPORT_DATABASE_MNEMONIC =
		'D';

	public static final String IDS_MENU_EXPORT_EVENTS =
		"Alarms...";

	public static final char IDS_MENU_EXPORT_EVENTS_MNEMONIC =
		'E';

	public static final String IDS_MENU_EXPORT_TRENDS =
		"Trends...";

	public static final char IDS_MENU_EXPORT_TRENDS_MNEMONIC =
		'T';

	public static final String IDS_MENU_EXPORT_AUDIT =
		"Audit...";

	public static final char IDS_MENU_EXPORT_AUDIT_MNEMONIC =
		'A';

	/**
	 *		<p>The first level menu title for <b>Edit</b>.</p>
	 */

	public static final String IDS_MENU_EDIT =
		"Edit";

	public static final char IDS_MENU_EDIT_MNEMONIC =
		'E';

	/**
	 * In Swing captions "&" is an ordinary character, not a mnemonic marker, so "Find &
	 * Replace..." shows the ampersand as written.
	 */
	public static final String IDS_MENU_EDIT_FIND_REPLACE =
		"Find & Replace...";


	public static final String IDS_MENU_EDIT_DELETE =
		"Delete";

	public static final char IDS_MENU_EDIT_DELETE_MNEMONIC =
		'Q';

	/**
	 * The modifier argument 0 means the bare Delete key with no Shift, Control or Alt.
	 */
	public static final KeyStroke IDS_MENU_EDIT_DELETE_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);


	/**
	 * Ctrl+F, built the same way as the File menu accelerators.
	 */
	public static final KeyStroke MENU_EDIT_FIND_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK);

	public static final String IDS_MENU_EDIT_CUT =
		"Cut";

	public static final char IDS_MENU_EDIT_CUT_MNEMONIC =
		'Q';

	/**
	 * Cut, copy and paste use the common Ctrl+X, Ctrl+C and Ctrl+V, each created once at class
	 * initialization.
	 */
	public static final KeyStroke IDS_MENU_EDIT_CUT_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK);

	public static final String IDS_MENU_EDIT_COPY =
		"Copy";

	public static final char IDS_MENU_EDIT_COPY_MNEMONIC =
		'Q';

	public static final KeyStroke IDS_MENU_EDIT_COPY_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK);

	public static final String IDS_MENU_EDIT_PASTE =
		"Paste";

	public static final char IDS_MENU_EDIT_PASTE_MNEMONIC =
		'Q';

	public static final KeyStroke IDS_MENU_EDIT_PASTE_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK);

	public static final String IDS_MENU_EDIT_REPLICATE =
		"Replicate...";

	public static final char IDS_MENU_EDIT_REPLICATE_MNEMONIC =
		'R';

	public static final String IDS_MENU_EDIT_MOVE_UP =
		"Move Up";

	public static final char IDS_MENU_EDIT_MOVE_UP_MNEMONIC =
		'U';

	/**
	 * Alt+Up moves a node up, and IDS_MENU_EDIT_MOVE_DOWN_ACCELERATOR uses Alt+Down. Their
	 * mnemonics 'U' and 'D' mark index 5 of "Move Up" and "Move Down".
	 */
	public static final KeyStroke IDS_MENU_EDIT_MOVE_UP_ACCELERATOR =
		KeyStroke.getKeyStroke(
			KeyEvent.VK_UP, InputEvent.ALT_MASK);

	public static final String IDS_MENU_EDIT_MOVE_DOWN =
		"Move Down";

	public static final char IDS_MENU_EDIT_MOVE_DOWN_MNEMONIC =
		'D';

	public static final KeyStroke IDS_MENU_EDIT_MOVE_DOWN_ACCELERATOR =
		KeyStroke.getKeyStroke(
			KeyEvent.VK_DOWN, InputEvent.ALT_MASK);

	public static final String IDS_MENU_EDIT_PROPERTIES =
		"Properties...";

	public static final char IDS_MENU_EDIT_PROPERTIES_MNEMONIC =
		'I';

	/**
	 * Alt+Enter opens properties, the same modifier as the move accelerators but on the Enter key.
	 */
	public static final KeyStroke IDS_MENU_EDIT_PROPERTIES_ACCELERATOR =
		KeyStroke.getKeyStroke(
			KeyEvent.VK_ENTER, InputEvent.ALT_MASK);

	public static final String IDS_MENU_EDIT_ASSIGN_EQUIPMENT =
		"Assign Equipment";

	/**
	 * Alternative caption for the same command when the assignment is not allowed. It tells the
	 * user that clicking still gives details, so the item is not simply disabled.
	 */
	public static final String IDS_MENU_EDIT_ASSIGN_EQUIPMENT_NOT_ALLOWED =
		"Assign Equipment (Invalid Assignment. Click for details.)";

	public static final char IDS_MENU_EDIT_ASSIGN_EQUIPMENT_MNEMONIC =
		'A';

	public static final String IDS_MENU_EDIT_UNASSIGN_EQUIPMENT =
		"Unassign Equipment";

	public static final String IDS_MENU_EDIT_REAPPLY_SOURCE_TREE_RULES =
		"Reapply Source Tree Rules";

	public static final char IDS_MENU_EDIT_REAPPLY_SOURCE_TREE_RULES_MNEMONIC =
		'R';

	public static final String IDS_MENU_EDIT_RELOAD_DEFINITION =
		"Reload Control Program";

	public static final String IDS_MENU_EDIT_RELOAD_DRIVER_DEFINITION =
		"Reload Driver";

	/**
	 * 'L' marks index 2 of "Reload Control Program", the first l with case ignored.
	 */
	public static final char IDS_MENU_EDIT_RELOAD_DEFINITION_MNEMONIC =
		'L';

	/**
	 *		<p>The second level menu title for <b>Rebuild Equipment Pages</b>.</p>
	 */

	public static final String IDS_MENU_EDIT_REBUILD_JSP =
		"Rebuild Equipment Pages";

	public static final char IDS_MENU_EDIT_REBUILD_JSP_MNEMONIC =
		'G';

	public static final String IDS_MENU_EDIT_REBUILD_GRAPHICS =
		"Rebuild Graphic Resources";

	public static final char IDS_MENU_EDIT_REBUILD_GRAPHICS_MNEMONIC =
		'G';

	public static final String IDS_MENU_EDIT_ADD_AREA =
		"Add Area...";

	public static final char IDS_MENU_EDIT_ADD_AREA_MNEMONIC =
		'A';

	public static final String IDS_MENU_EDIT_ADD_HIERARCHICAL_SERVER =
		"Add Child System Link...";

	/**
	 * The link items use the letters H, I, J and K in turn, one per caption. None of these letters
	 * needs to appear in its caption for the character to be set.
	 */
	public static final char IDS_MENU_EDIT_ADD_HIERARCHICAL_SERVER_MNEMONIC =
		'H';

	public static final String IDS_MENU_EDIT_ADD_NAV_LINK_ABOVE =
		"Add Parent System Link Above...";

	public static final char IDS_MENU_EDIT_ADD_NAV_LINK_ABOVE_MNEMONIC =
		'I';

	public static final String IDS_MENU_EDIT_ADD_NAV_LINK =
		"Add Navigation Link...";

	public static final char IDS_MENU_EDIT_ADD_NAV_LINK_MNEMONIC =
		'J';

	public static final String IDS_MENU_EDIT_DELETE_NAV_LINK_ABOVE =
		"Delete Parent System Link...";

	public static final char IDS_MENU_EDIT_DELETE_NAV_LINK_ABOVE_MNEMONIC =
		'K';

	/**
	 *		<p>Mnemonic for the <b>Add Site</b> menu item.</p>
	 */

	public static final char IDS_MENU_EDIT_ADD_SITE_MNEMONIC =
		'S';


	public static final char IDS_MENU_EDIT_ADD_BACNET_EQUIPMENT_MNEMONIC =
		'E';


	public static final char IDS_MENU_EDIT_ADD_CCN_EQUIPMENT_MNEMONIC =
		'N';


	public static final char IDS_MENU_EDIT_ADD_BACNET_NETWORK_MNEMONIC =
		'N';


	public static final char IDS_MENU_EDIT_ADD_CCN_NETWORK_MNEMONIC =
		'N';


	public static final char IDS_MENU_EDIT_ADD_CCN_DEVICE_MNEMONIC =
		'V';

	public static final char IDS_MENU_EDIT_ADD_CCN_ROUTER_MNEMONIC =
		'O';


	public static final char IDS_MENU_EDIT_ADD_BACNET_DEVICE_MNEMONIC =
		'V';

	/**
	 *		<p>Mnemonic for the <b>Add BACnet Router</b> menu item.</p>
	 */

	public static final char IDS_MENU_EDIT_ADD_BACNET_DEVICE_ROUTER_MNEMONIC =
		'O';

	public static final char IDS_MENU_EDIT_ADD_BACNET_DEVICE_HALF_ROUTER_MNEMONIC =
		'L';

	/**
	 *		<p>Mnemonic for the <b>Add Node</b> menu item.</p>
	 */

	public static final char IDS_MENU_EDIT_ADD_NODE_MNEMONIC =
		'N';

	public static final String IDS_MENU_EDIT_ADD_POINT =
		"Add a Point...";

	/**
	 * 'P' marks index 6 of "Add a Point...", since no earlier p occurs.
	 */
	public static final char IDS_MENU_EDIT_ADD_POINT_MNEMONIC =
		'P';

	/**
	 *		<p>Labels for the menu entries that synchronize the tree selection
	 *		with the source tree.  The dynamic name takes the tree name as {0}.</p>
	 */

	public static final String IDS_MENU_EDIT_FIND_IN_TREE_DEFAULT_NAME =
		"Find In Tree";

	/**
	 * With MessageFormat and the argument "Network", it gives "Find In Network Tree";
	 * IDS_MENU_EDIT_FIND_IN_TREE_DEFAULT_NAME is the wording used without a tree name.
	 */
	public static final String IDS_MENU_EDIT_FIND_IN_TREE_DYNAMIC_NAME =
		"Find In {0} Tree";

	public static final String IDS_MENU_EDIT_FIND_CONTROL_LINK =
		"Find Control Link";

	public static final char IDS_MENU_EDIT_FIND_IN_TREE_MNEMONIC =
		'S';

	/**
	 * The modifier argument 0 gives the bare F7 key.
	 */
	public static final KeyStroke IDS_MENU_EDIT_SYNCHRONIZE_ACCELERATOR =
		KeyStroke.getKeyStroke(
			KeyEvent.VK_F7, 0
		);

	public static final String IDS_MENU_EDIT_SET_DEFINITION_DEFAULTS =
		"Reset to Control Program Defaults";

	public static final String IDS_MENU_EDIT_SET_DRIVER_DEFINITION_DEFAULTS =
		"Reset to Driver Defaults";

	public static final char IDS_MENU_EDIT_SET_DEFINITION_DEFAULTS_MNEMONIC =
		'Q';

	// Decoded at class initialization.
	public static final String IDS_MENU_EDIT_ELEMENT_PC_ALL_GEO =
        CoreNodeElement.deCrypt("RnGoa on on","u lblPitCut");
    
	/**
	 * The value is whatever CoreNodeElement.deCrypt returns for this field's own pair of literal
	 * arguments. Because it is a method result, it is not a compile-time constant: other classes
	 * read it from here at run time, and it cannot serve as a switch case label. An exception
	 * thrown by deCrypt would fail the whole class initialization with
	 * ExceptionInInitializerError.
	 */
	public static final String IDS_MENU_EDIT_ELEMENT_PC_LOCAL_GEO =
        CoreNodeElement.deCrypt("RnLclPitCut","u oa on on");
    
	public static final char IDS_MENU_EDIT_POINT_COUNT_ALL_GEO_MNEMONIC = 'G';
	public static final char IDS_MENU_EDIT_POINT_COUNT_LOCAL_GEO_MNEMONIC = 'L';

	public static final String IDS_MENU_EDIT_POINT_COUNT =
		"Run Point Count";

	/**
	 * 'C' marks index 10 of "Run Point Count", the first c with case ignored.
	 */
	public static final char IDS_MENU_EDIT_POINT_COUNT_MNEMONIC =
		'C';

	/**
	 *		<p>Composite component for a second level menu item
	 *		<b>Add CMnet Equipment</b>.</p>
	 */

	public static final String IDS_MENU_EDIT_ADD_CMNET_EQUIPMENT =
		"Add CMnet Equipment...";

	public static final char IDS_MENU_EDIT_ADD_CMNET_EQUIPMENT_MNEMONIC =
		'Q';

	/**
	 *		<p>Composite component for a second level menu item
	 *		<b>Add CMnet Network</b></p>
	 */

	public static final String IDS_MENU_EDIT_ADD_CMNET_NETWORK =
		"Add CMnet Network...";

	public static final char IDS_MENU_EDIT_ADD_CMNET_NETWORK_MNEMONIC =
		'C';

	/**
	 *		<p>Composite component for a second level menu item
	 *		<b>Add CMnet Device</b></p>
	 */

	public static final String IDS_MENU_EDIT_ADD_CMNET_DEVICE =
		"Add CMnet Device...";

	/**
	 * 'C' marks index 4 of "Add CMnet Device...", where the capital C of CMnet is the first match.
	 */
	public static final char IDS_MENU_EDIT_ADD_CMNET_DEVICE_MNEMONIC =
		'C';

	/**
	 *		<p>Composite component for a second level menu item
	 *		<b>Add CMnet Gateway</b></p>
	 */

	public static final String IDS_MENU_EDIT_ADD_CMNET_DEVICE_ROUTER =
		"Add CMnet Gateway...";

	public static final char IDS_MENU_EDIT_ADD_CMNET_DEVICE_ROUTER_MNEMONIC =
		'O';

	/**
	 *		<p>The menu title for <b>Module Status</b>.</p>
	 */

	public static final String IDS_MENU_MODULE_STATUS =
		"Module Status...";

	public static final String IDS_MENU_CHECK_PERMISSIONS =
		"Check Permissions";

	public static final String IDS_MENU_LIBRARY_IMPORT =
		"Import From Library";

	/**
	 * 'Y' marks index 18 of "Import From Library", the y at the end of the word Library. 'X' for
	 * the export item marks index 1 of "Export To Library...".
	 */
	public static final char IDS_MENU_LIBRARY_IMPORT_MNEMONIC =
		'Y';

	public static final String IDS_MENU_LIBRARY_EXPORT =
		"Export To Library...";

	public static final char IDS_MENU_LIBRARY_EXPORT_MNEMONIC =
		'X';

	/**
	 *		<p>Label text for the checkout import menu item.</p>
	 */

	public static final String IDS_MENU_IMPORT_CHECKOUT_INFO =
		"Import Checkout Information";

	public static final char IDS_MENU_IMPORT_CHECKOUT_INFO_MNEMONIC =
		'W';

	/**
	 *		<p>Label text for the checkout export menu item.</p>
	 */

	public static final String IDS_MENU_EXPORT_CHECKOUT_INFO =
		"Export Checkout Information";

	public static final char IDS_MENU_EXPORT_CHECKOUT_INFO_MNEMONIC =
		'Z';

	/**
	 *		<p>Label text for copying node paths to the clipboard.</p>
	 */

	public static final String IDS_MENU_EDIT_COPY_NODES_PATH =
		"Copy Node Paths To Clipboard";

	///////////////////////////////////////////
	// Menu Titles & Mnemonics for JTREE MENU
	///////////////////////////////////////////

	public static final String IDS_MENU_TREE =
		"Tree";

	public static final char IDS_MENU_TREE_MNEMONIC = 'T';

	public static final String IDS_MENU_TREE_EXPAND_BRANCH_TO_POINTS =
		"Expand Branch To Points";


	/**
	 * VK_MULTIPLY is the numeric keypad's asterisk key, distinct from the 8 key on the main
	 * keyboard. Shift plus keypad * expands to points, and the bare keypad * expands the branch.
	 */
	public static final KeyStroke IDS_MENU_TREE_EXPAND_BRANCH_TO_POINTS_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, InputEvent.SHIFT_MASK);

	public static final char IDS_MENU_TREE_EXPAND_BRANCH_TO_POINTS_MNEMONIC =
		'P';

	public static final String IDS_MENU_TREE_EXPAND_BRANCH =
		"Expand Branch";


	/**
	 * Modifier 0 makes this the bare keypad asterisk, so it differs from
	 * IDS_MENU_TREE_EXPAND_BRANCH_TO_POINTS_ACCELERATOR only by the missing Shift.
	 */
	public static final KeyStroke IDS_MENU_TREE_EXPAND_BRANCH_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, 0);

	public static final char IDS_MENU_TREE_EXPAND_BRANCH_MNEMONIC =
		'E';

	public static final String IDS_MENU_TREE_EXPAND_ALL =
		"Expand All";

	public static final char IDS_MENU_TREE_EXPAND_ALL_MNEMONIC =
		'X';

	public static final String IDS_MENU_TREE_COLLAPSE_BRANCH =
		"Collapse Branch";

	public static final char IDS_MENU_TREE_COLLAPSE_BRANCH_MNEMONIC =
		'C';

	/**
	 * VK_SUBTRACT is the keypad minus key, not the main-keyboard hyphen, so collapsing needs the
	 * keypad.
	 */
	public static final KeyStroke IDS_MENU_TREE_COLLAPSE_BRANCH_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0);

	public static final String IDS_MENU_TREE_COLLAPSE_ALL =
		"Collapse All";

	/**
	 * 'O' marks index 1 of "Collapse All", the first o in the caption.
	 */
	public static final char IDS_MENU_TREE_COLLAPSE_ALL_MNEMONIC =
		'O';

	public static final String IDS_MENU_TREE_ADD_CUSTOM_SOURCE_TREE =
		"Add Custom Source Tree";

	public static final char IDS_MENU_TREE_ADD_CUSTOM_SOURCE_TREE_MNEMONIC =
		'D';

	public static final String IDS_MENU_TREE_REMOVE_CUSTOM_SOURCE_TREE =
		"Remove Custom Source Tree";

	public static final char IDS_MENU_TREE_REMOVE_CUSTOM_SOURCE_TREE_MNEMONIC =
		'R';


	/**
	 *		<p>The second level menu title for <b>Display</b>.</p>
	 */

	public static final String IDS_MENU_VIEW_DISPLAY =
		"Display...";

	public static final char IDS_MENU_VIEW_DISPLAY_MNEMONIC =
		'D';

	/**
	 *		<p>The first level menu title for <b>View</b>.</p>
	 */

	public static final String IDS_MENU_VIEW =
		"View";

	public static final char IDS_MENU_VIEW_MNEMONIC =
		'V';

	/**
	 *		<p>The second level menu title for <b>Refresh</b>.</p>
	 */

	public static final String IDS_MENU_VIEW_REFRESH =
		"Refresh";

	public static final char IDS_MENU_VIEW_REFRESH_MNEMONIC =
		'R';

	/**
	 * The bare F5 key, created once at class initialization like the other accelerators.
	 */
	public static final KeyStroke IDS_MENU_VIEW_REFRESH_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);

	/**
	 *		<p>The third level menu title for <b>None</b> used in describing no
	 *		layout default.</p>
	 */

	public static final String IDS_MENU_VIEW_LAYOUT_NONE =
		"None";

	/**
	 *		<p>The third level menu title for <b>Enable Display Options</b>.</p>
	 */

	public static final String IDS_MENU_DISPLAY_ENABLE =
		"Enable Display Options";

	public static final char IDS_MENU_DISPLAY_ENABLE_MNEMONIC =
		'E';

	/**
	 * Ctrl+D toggles display options and uses the same Control mask as the File menu accelerators.
	 */
	public static final KeyStroke IDS_MENU_DISPLAY_ENABLE_ACCELERATOR =
		KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK);

	/**
	 *		<p>The menu title for <b>Display Options</b>.</p>
	 */

	public static final String IDS_MENU_DISPLAY_OPTIONS =
		"Display Options";

	/**
	 * The layout captions and their mnemonics come in pairs down to
	 * IDS_MENU_VIEW_LAYOUT_CHANGE_REASON. 'I' for the BACnet ID item marks index 10 of "BACnet
	 * Device/Object ID", the i of Device, while the other letters mark index 0 of their captions.
	 */
	public static final String IDS_MENU_VIEW_LAYOUT_NOTATIONS =
		"Notes";

	public static final char IDS_MENU_VIEW_LAYOUT_NOTATIONS_MNEMONIC =
		'N';

	public static final String IDS_MENU_VIEW_LAYOUT_GRAPHICS_NAME =
		"Views";

	public static final char IDS_MENU_VIEW_LAYOUT_GRAPHICS_NAME_MNEMONIC =
		'V';

	/**
	 *		<p>The third level menu title for <b>Reference Name</b>.</p>
	 */

	public static final String IDS_MENU_VIEW_LAYOUT_REFERENCE_NAME =
		"Reference Name";

	public static final char IDS_MENU_VIEW_LAYOUT_REFERENCE_NAME_MNEMONIC =
		'R';

	/**
	 *		<p>The third level menu title for <b>Type</b> (control program name).</p>
	 */

	public static final String IDS_MENU_VIEW_LAYOUT_DEFINITION_NAME =
		"Type";

	public static final char IDS_MENU_VIEW_LAYOUT_DEFINITION_NAME_MNEMONIC =
		'T';

	/**
	 *		<p>The third level menu title for <b>BACnet Device ID and Object ID</b>.</p>
	 */

	public static final String IDS_MENU_VIEW_LAYOUT_BACNET_ID =
		"BACnet Device/Object ID";

	public static final char IDS_MENU_VIEW_LAYOUT_BACNET_ID_MNEMONIC =
		'I';

	/**
	 *		<p>The third level menu title for <b>BACnet Object Name</b>.</p>
	 */

	public static final String IDS_MENU_VIEW_LAYOUT_BACNET_NAME =
		"BACnet Object Name";

	public static final char IDS_MENU_VIEW_LAYOUT_BACNET_NAME_MNEMONIC =
		'B';

	/**
	 *		<p>The third level menu title for <b>Address</b> (device address).</p>
	 */

	public static final String IDS_MENU_VIEW_LAYOUT_ADDRESS =
		"Address";

	public static final char IDS_MENU_VIEW_LAYOUT_ADDRESS_MNEMONIC =
		'A';

	/**
	 *		<p>The third level menu title for <b>Protocol</b> (device protocol).</p>
	 */

	public static final String IDS_MENU_VIEW_LAYOUT_PROTOCOL =
		"Protocol";

	public static final char IDS_MENU_VIEW_LAYOUT_PROTOCOL_MNEMONIC =
		'P';

	/**
	 *		<p>The third-level menu title for displaying a node's current <b>BBMD</b>.</p>
	 */

	public static final String IDS_MENU_VIEW_LAYOUT_BBMD =
		"BBMD";

	public static final char IDS_MENU_VIEW_LAYOUT_BBMD_MNEMONIC =
		'B';

	/**
	 *		<p>The third-level menu title for displaying a node's 
	 *		current <b>Change Reason</b>.</p>
	 */

	public static final String IDS_MENU_VIEW_LAYOUT_CHANGE_REASON =
		"Change Reason";

	public static final char IDS_MENU_VIEW_LAYOUT_CHANGE_REASON_MNEMONIC =
		'C';

	/**
	 *		<p>The second level menu title for <b>Highlight</b>.</p>
	 */

	public static final String IDS_MENU_VIEW_HIGHLIGHT =
		"Highlight";

	public static final char IDS_MENU_VIEW_HIGHLIGHT_MNEMONIC =
		'H';

	/**
	 *		<p>Mnemonic for the <b>None</b> highlight menu item.</p>
	 */

	public static final char
	IDS_MENU_VIEW_INDICATE_NONE_MNEMONIC =
		'N';

	/**
	 *		<p>The third level menu title for <b>Not Assigned</b> indicating that the
	 *		node is not assigned to an equipment peer.</p>
	 */

	public static final String IDS_MENU_VIEW_INDICATE_UNATTACHED =
		"Not Assigned";

	public static final char IDS_MENU_VIEW_INDICATE_UNATTACHED_MNEMONIC =
		'U';

	public static final String IDS_TITLE_BAR_INDICATE_INCOMPLETE =
		"Incomplete";

	/**
	 * Same text as IDS_MENU_VIEW_INDICATE_UNATTACHED, held in a separate field so the title bar
	 * and the menu can be worded apart.
	 */
	public static final String IDS_TITLE_BAR_INDICATE_UNATTACHED =
		"Not Assigned";

	/////////////////////////////////////////////////////////////////
	// Menu items for Configuration Menu
	/////////////////////////////////////////////////////////////////
	public static final String IDS_MENU_CONFIGURE =
		"Configure";

	public static final char IDS_MENU_CONFIGURE_MNEMONIC =
		'C';

	public static final String IDS_MENU_CONFIGURE_PREFERENCES =
		"Preferences";

	public static final char IDS_MENU_CONFIGURE_PREFERENCES_MNEMONIC =
		'P';

	/**
	 * "Web Server" is the last step of the path quoted in IDS_HIERARCHICAL_INFO_LABEL, so renaming
	 * it needs that text changed too.
	 */
	public static final String IDS_MENU_CONFIGURE_WEB_SERVER =
		"Web Server";

	/////////////////////////////////
	// Action menu
	/////////////////////////////////

	/**
	 *		<p>The first level menu title for <b>Action</b>.</p>
	 */

	public static final String IDS_MENU_ACTION =
		"Action";

	public static final char IDS_MENU_ACTION_MNEMONIC =
		'A';

	/**
	 *		<p>The second level menu item for <b>Action | Reload Selected</b>.</p>
	 */

	public static final String IDS_MENU_RELOAD_SELECTED_DEFINITIONS =
		"Reload Selected";

	/**
	 * Same text as IDS_RELOAD_SELECTED_DEFINITIONS_TITLE. Being equal literals they are one
	 * interned String, yet they remain separate fields.
	 */
	public static final char IDS_MENU_RELOAD_SELECTED_DEFINITIONS_MNEMONIC =
		'R';

	/**
	 *		<p>The second level menu item for <b>Action | Compile JSP Cache</b>.</p>
	 */

	public static final String IDS_MENU_REBUILD_JSP_CACHE =
		"Compile JSP Cache";

	/**
	 * 'J' marks index 8 of "Compile JSP Cache".
	 */
	public static final char IDS_MENU_REBUILD_JSP_CACHE_MNEMONIC =
		'J';


	public static final String IDS_MENU_SCAN_FOR_NEW_DEVICE_DRIVERS =
		"Scan For New Device Drivers";


	public static final char IDS_MENU_SCAN_FOR_NEW_DEVICE_DRIVERS_MNEMONIC =
		'S';

	/**
	 * The run-mode captions read "View Mode", "Edit Mode" and "Normal Mode". The tooltips
	 * IDS_TOOLTIP_RUN_MODE_VIEW and IDS_TOOLTIP_RUN_MODE_EDIT each name the other mode to enter,
	 * so the field name and its text point at opposite modes.
	 */
	public static final String IDS_MENU_ACTION_RUNMODE =
		"Run Mode";

	public static final char IDS_MENU_ACTION_RUNMODE_MNEMONIC =
		'M';

	public static final String IDS_MENU_ACTION_RUNMODE_READ_ONLY =
		"View Mode";

	public static final char IDS_MENU_ACTION_RUNMODE_READ_ONLY_MNEMONIC =
		'R';

	public static final String IDS_MENU_ACTION_RUNMODE_READ_WRITE =
		"Edit Mode";

	public static final char IDS_MENU_ACTION_RUNMODE_READ_WRITE_MNEMONIC =
		'W';

	public static final String IDS_MENU_ACTION_RUNMODE_NORMAL =
		"Normal Mode";

	public static final String IDS_CHECK_DATABASE_INTEGRITY =
		"Check Database Integrity";

	/**
	 * 'D' marks index 6 of "Check Database Integrity".
	 */
	public static final char IDS_CHECK_DATABASE_INTEGRITY_MNEMONIC =
		'D';

	////////////////////////////////
	// Menu Export/Import XML titles
	////////////////////////////////

	/**
	 *		<p>The second level menu item for <b>Export to XML</b>.</p>
	 */

	public static final String IDS_MENU_EXPORT_XML =
		"Export to XML";

	public static final char IDS_MENU_EXPORT_XML_MNEMONIC =
		'E';

	/**
	 *		<p>The second level menu item for <b>Import from XML</b>.</p>
	 */

	public static final String IDS_MENU_IMPORT_XML =
		"Import from XML";

	public static final char IDS_MENU_IMPORT_XML_MNEMONIC =
		'I';

	/////////////////////////////////////////////////////////////////
	// Menu items for Tools Menu
	/////////////////////////////////////////////////////////////////

	public static final String IDS_MENU_TOOLS =
		"Tools";

	/**
	 * 'O' marks index 1 of "Tools"; 'T' is the letter of IDS_MENU_TREE_MNEMONIC.
	 */
	public static final char IDS_MENU_TOOLS_MNEMONIC =
		'O';

	public static final String IDS_MENU_TOOLS_CONFIGURE =
		"Configure";

	public static final char IDS_MENU_TOOLS_CONFIGURE_MNEMONIC =
		'C';


	/////////////////////////////////////////////////////////////////
	// Menu items for Help Menu
	/////////////////////////////////////////////////////////////////

	/**
	 *		<p>The first level menu title for <b>Help</b>.</p>
	 */

	public static final String IDS_MENU_HELP =
		"Help";

	public static final char IDS_MENU_HELP_MNEMONIC =
		'H';

	public static final String IDS_MENU_HELP_HELP =
		"Help";

	/**
	 * 'E' marks index 1 of "Help", separate from the 'H' that opens the Help menu itself.
	 */
	public static final char IDS_MENU_HELP_HELP_MNEMONIC =
		'E';

	public static final String IDS_MENU_HELP_ABOUT =
		"About SiteBuilder";

	public static final char IDS_MENU_HELP_ABOUT_MNEMONIC =
		'A';

	/////////////////////////////////////////////////////////////////
	// WebServerAdvancedPanel labels
	/////////////////////////////////////////////////////////////////

	public static final String IDS_WSA_ADDRESS = "Restrict to IP Address:";

	/**
	 * The parenthesis tells the user to leave the field empty in the usual case, so an empty value
	 * is the normal one for this setting.
	 */
	public static final String IDS_WSA_ADDRESS_INFO = "(Leave blank unless Web Server has multiple IP Addresses.)";

	public static final String IDS_WSA_PORT = "HTTP Port:";

	public static final String IDS_WSA_HTTPS_PORT = "HTTPS Port:";

	public static final String IDS_WSA_SSL_PARAMETER = "Enabled Web Server Ports:";

	public static final String IDS_WSA_SSL_REDIRECT =  "Redirect HTTP requests to HTTPS";

	public static final String IDS_WSA_PASSWORD = "Keystore Password:";

	public static final String IDS_WSA_PASSWORD_HINT = "(Must match the password used to generate the keys.)";

	/**
	 * This field and the next give two wordings for a rejected port: one for a number outside 1 to
	 * 65535 and one for non-digit characters.
	 */
	public static final String IDS_WSA_PORT_NUMBER_ERROR = "Invalid port value entered. Port number must be between 1 and 65535.";

	public static final String IDS_WSA_INVALID_PORT_NUMBER_ERROR = "Invalid port value entered. Port number can only contain digits.";

	/**
	 * The <html> wrapper with a paragraph lets Swing render and wrap the sentence as HTML.
	 */
	public static final String IDS_WSA_SELECTING_LESS_SECURE_OPTION = 
		"<html><p>Selecting the following options will decrease the security of your system.</p></html>";

	/**
	 * Same words as the File menu caption "Error Log..." without the ellipsis. It is a separate
	 * field, so the menu and dialog title can differ.
	 */
	public static final String IDS_ERROR_DIALOG_TITLE = "Error Log";
	/////////////////////////////////////////////////////////////////
	// Toolbar tooltip items
	/////////////////////////////////////////////////////////////////

	public static final String IDS_TOOLTIP_FILE_NEW = "New";

	public static final String IDS_TOOLTIP_FILE_OPEN = "Open";

	public static final String IDS_TOOLTIP_FILE_CLOSE = "Close";

	public static final String IDS_TOOLTIP_FILE_SAVE = "Save";

	public static final String IDS_TOOLTIP_FILE_PRINT = "Print";

	public static final String IDS_TOOLTIP_FILE_EXIT = "Exit";

	public static final String IDS_TOOLTIP_EDIT_CUT = "Cut";

	public static final String IDS_TOOLTIP_EDIT_COPY = "Copy";

	public static final String IDS_TOOLTIP_EDIT_PASTE = "Paste";

	public static final String IDS_TOOLTIP_EDIT_DELETE = "Delete";

	public static final String IDS_TOOLTIP_EDIT_MOVEUP = "Move Up";

	public static final String IDS_TOOLTIP_EDIT_MOVEDOWN = "Move Down";

	public static final String IDS_TOOLTIP_TREE_EXPAND_BRANCH = "Expand Branch";

	public static final String IDS_TOOLTIP_TREE_COLLAPSE_ALL = "Collapse All";

	public static final String IDS_TOOLTIP_RUN_MODE_VIEW = "Enter Edit Mode";

	public static final String IDS_TOOLTIP_RUN_MODE_EDIT = "Enter View Mode";

	////////////////
	// Point types
	////////////////
	public static final String IDS_POINT_TYPE_ANALOG_INPUT =
		"Analog Input";

	public static final String IDS_POINT_TYPE_ANALOG_OUPUT =
		"Analog Output";

	public static final String IDS_POINT_TYPE_BINARY_INPUT =
		"Binary Input";

	public static final String IDS_POINT_TYPE_BINARY_OUTPUT =
		"Binary Output";

	public static final String IDS_POINT_TYPE_ANALOG_VALUE_PARAMETER =
		"Analog Value Parameter";

	public static final String IDS_POINT_TYPE_BINARY_VALUE_PARAMETER =
		"Binary Value Parameter";

	public static final String IDS_POINT_TYPE_ANALOG_VALUE_STATUS =
		"Analog Value Status";

	public static final String IDS_POINT_TYPE_BINARY_VALUE_STATUS =
		"Binary Value Status";

	public static final String IDS_POINT_TYPE_DISPLAY_ANALOG_INPUT =
		"Display BACnet Analog Input";

	public static final String IDS_POINT_TYPE_DISPLAY_ANALOG_OUTPUT =
		"Display BACnet Analog Output";

	public static final String IDS_POINT_TYPE_DISPLAY_BINARY_INPUT =
		"Display BACnet Binary Input";

	public static final String IDS_POINT_TYPE_DISPLAY_BINARY_OUTPUT =
		"Display BACnet Binary Output";

	public static final String IDS_POINT_TYPE_AIRFLOW =
		"Airflow";

	public static final String IDS_POINT_TYPE_LOGISTAT =
		"LogiStat";

	public static final String IDS_POINT_TYPE_LOGISTAT2 =
		"RS Sensor";

	public static final String IDS_POINT_TYPE_TIMED_LOCAL_OVERRIDE =
		"Timed Local Override";

	public static final String IDS_POINT_TYPE_FLOATING_MOTOR =
		"Floating Motor";

	public static final String IDS_POINT_TYPE_PULSE_TO_ANALOG_INPUT =
		"Pulse To Analog Input";

	public static final String IDS_POINT_TYPE_PULSE_WIDTH_OUTPUT =
		"Pulse-Width Output";

	/////////////////////
	// Network Media Types
	/////////////////////

	public static final String IDS_NETWORK_MEDIA_TYPE_ETHERNET =
		"Ethernet";

	/**
	 * "MS/TP" keeps its slash, unlike the field name. This media-type group holds four captions in
	 * all.
	 */
	public static final String IDS_NETWORK_MEDIA_TYPE_MSTP =
		"MS/TP";

	public static final String IDS_NETWORK_MEDIA_TYPE_ARCNET =
		"Arcnet";

	public static final String IDS_NETWORK_MEDIA_TYPE_BACNET_IP =
		"BACnet/IP";

	///////////////////
	// Print Document
	///////////////////

	public static final String IDS_PRINT_FOOTER_PAGE =
		"Page ";

	/**
	 * The footer parts carry their own spaces: "Page " + 2 + IDS_PRINT_FOOTER_OF + 7 gives "Page 2
	 * of 7", and IDS_PRINT_FOOTER_AT adds " at " before any further text.
	 */
	public static final String IDS_PRINT_FOOTER_OF =
		" of ";

	public static final String IDS_PRINT_FOOTER_AT =
		" at ";

	////////////////////
	// Preferences Menu
	////////////////////
	public static final String IDS_PREFERENCES_FONT_DEFAULT =
		"[Default]";

	/**
	 * The three preference messages quote "Supported Language", "System" and "Current Session" in
	 * single quotes. These match the beginnings of IDS_SUPPORTED_LANGUAGES, IDS_SYSTEM and
	 * IDS_CURRENT_OPERATOR, so renaming those labels leaves these texts stale.
	 */
	public static final String IDS_PREFERENCES_MESSAGE_VALIDATION_ONE_LANGUAGE_CHECK_FAILED =
		"At least one 'Supported Language' must be checked";

	public static final String IDS_PREFERENCES_MESSAGE_VALIDATION_SYSTEM_LANGUAGE_FAILED =
		"The selected 'System' language is not a 'Supported Language'";

	public static final String IDS_PREFERENCES_MESSAGE_VALIDATION_CURRENTSESSION_LANGUAGE_FAILED =
		"The selected 'Current Session' language is not a 'Supported Language'";

	////////////////////////////////
	// Source Tree Rules
	////////////////////////////////
	public static final String[] IDS_SOURCE_TREE_RULES_TABLE_COLUMN_HEADINGS =
		new String[] { "Parent MB Reference Name", "Child MB Reference Name", "Data Target MB Type" };

	public static final String IDS_USER_DEFINED_SOURCE_TREE_ADDING_ERROR_DIALOG_NAME =
		"Error Adding Custom Source Tree";

	/**
	 * The limit of 10 custom source trees is written into the text, not passed as an argument.
	 */
	public static final String IDS_USER_DEFINED_SOURCE_TREE_ADDING_ERROR =
		"You can only create a maximum of 10 custom source trees.";

	public static final String IDS_USER_DEFINED_SOURCE_TREE_ADDING_CUSTOM_TREE_NAME_ERROR =
		"Custom Tree Name must be unique.";

	////////////////////////////////
	// Warning Continue Dialog box
	////////////////////////////////
	public static final String IDS_NON_GLOBAL_REFERENCE_NAME_MESSAGE =
		"Removing the '#' symbol from the front of the reference name makes it non-global and any use of the reference name will require a fully qualified path. Continue anyway?";


	public static final String IDS_NON_GLOBAL_REFERENCE_NAME_DIALOG_TITLE =
		"Non-global reference name?";

	public static final String IDS_NON_GLOBAL_REFERENCE_NAME_CONTINUE_WARNING =
		"Continue warning?";

	/**
	 * Each "\n" starts a new line, and the leading dashes form a list in a plain-text message. The
	 * literal ends with "\n", which leaves a trailing empty line.
	 */
	public static final String IDS_READ_WRITE_MODE_WARNING_MESSAGE =
		"While running SiteBuilder in concurrent Edit Mode: \n" +
		"-All changes are saved immediately. \n" +
		"-All field communications are disabled. Field communications will restart automatically upon leaving Edit Mode. \n" +
		"-Changes cannot be undone.\n";

	public static final String IDS_READ_WRITE_MODE_DIALOG_TITLE =
		"Warning! Entering edit mode!";

	public static final String IDS_READ_WRITE_MODE_CONFIRM_DIALOG_TITLE =
		"Warning! Modifications in edit mode are irreversible!";


	/**
	 * The product name is joined in at class initialization. The text ends with "Continue?", so it
	 * expects a yes/no answer, and IDS_READ_WRITE_MODE_CONFIRM_DIALOG_TITLE is its title.
	 */
	public static final String IDS_READ_WRITE_MODE_MODIFICATION_MESSAGE =
		"Modifications to a system opened simultaneously in both SiteBuilder and " + IDS_PRODUCT_NAME + " are irreversible. " +
		"The only way to restore the system to its prior state is to redo the steps it initially took to get there. Continue?";

	/**
	 * Checkbox caption phrased positively, while IDS_NON_GLOBAL_REFERENCE_NAME_CONTINUE_WARNING
	 * asks "Continue warning?", so each dialog has its own wording for the same kind of option.
	 */
	public static final String IDS_READ_WRITE_MODE_MODIFICATION_CONTINUE_WARNING =
		"Always show this warning.";

	//////////////////////////////////////////////////////////////////////
	// Browser information (i.e. HTML Viewer) for Display Help Pages
	//////////////////////////////////////////////////////////////////////	

	public static final String IDS_HTML_VIEWER_INFORMATION_MESSAGE =
		 "The 'Help' pages should appear in another window. If they did not, verify that you " +
			"have properly identified the location of your HTML Viewer.";

	public static final String IDS_HTML_VIEWER_INFORMATION_MESSAGE_DIALOG_TITLE =
		"Information";

	public static final String IDS_HTML_VIEWER_LOCATION_LABEL =
		"HTML Viewer Location:";

	public static final String IDS_HTML_VIEWER_WARNING_MESSAGE_DIALOG_TITLE =
		"Warning";
	
	public static final String IDS_HTML_VIEWER_INSTRUCTIONAL_MESSAGE =
			"To view help, you must identify the location of your HTML Viewer. Click Browse to locate this file.";
		
	public static final String IDS_HTML_VIEWER_NOT_IDENTIFIED_MESSAGE =
		"To view Help, you must have a default web browser set on your computer.";
	
	/**
	 * The instruction spells the path Configure > Preferences and the tab name "HTML Viewer".
	 * Those correspond to IDS_MENU_CONFIGURE, IDS_MENU_CONFIGURE_PREFERENCES and
	 * IDS_TAB_NAME_SETTINGS_HTML_VIEWER, so all must change together.
	 */
	public static final String IDS_HTML_VIEWER_INVALID_MESSAGE =
		"The chosen HTML viewer is not a valid application. To set, click Configure > Preferences, select the HTML Viewer tab, then browse.";

	/**
	 * Also filled by CoreNodeElement.deCrypt with two literal arguments. The value exists only
	 * once ConfigResource has initialized, and other classes read it from here at run time.
	 */
	public static final String IDS_ELEMENT_PC_TOOL_TITLE =
	    CoreNodeElement.deCrypt("PitCutTo","on on ol");
    
	public static final String IDS_POINT_COUNT_TITLE = "Point Count Estimator";
	public static final String IDS_CONFIGURE_TOOLS_TITLE = "Tool Configuration";
	/**
	 * Embeds IDS_COMPANY_NAME, resolved at class initialization. The literal parts are joined to
	 * that value at run time, so this text is not inlined into other classes.
	 */
	public static final String IDS_PRERELEASE_TOOLS_WARNING = "This contains only pre-release tools. " +
		"These are only for " + IDS_COMPANY_NAME + " internal purposes, " +
		"may contain bugs and are not supported.";
	public static final String IDS_PRERELEASE_TOOLS_WARNING_TITLE = "Pre-release Warning";
	public static final String IDS_INVALID_JAR_FILE = "Invalid Jar File";
	public static final String IDS_ERROR_MESSAGE_TITLE = "Error";
	public static final String IDS_COULD_NOT_LOAD_TOOL_TITLE = "Could not load tool";
	/**
	 * Ends with an open quote for a file name, for example IDS_NO_NEW_TOOLS_FOUND_IN__QUOTE +
	 * "tools.jar" + IDS_UNQUOTE. IDS_CONFIRM_TOOL_REMOVAL__QUOTE is built the same way for a tool
	 * name.
	 */
	public static final String IDS_NO_NEW_TOOLS_FOUND_IN__QUOTE = "No new tools were found in '";
	public static final String IDS_TOOL_HAS_NOTHING_TO_CONFIGURE = "This tool has nothing to configure.";
	public static final String IDS_TOOL_CANNOT_BE_REMOVED = "This tool cannot be removed";
	public static final String IDS_CONFIRM_TOOL_REMOVAL__QUOTE = "Are you sure you want to remove '";

	// Connection settings labels
	public static final String CONNECTION_HEADER_PORT = "Port:";

	/**
	 * The serial-connection labels, from port to stop bits, all end with a colon for use as
	 * headers.
	 */
	public static final String CONNECTION_HEADER_BAUD = "Baud Rate:";

	public static final String CONNECTION_HEADER_DATA_BITS = "Data Bits:";

	public static final String CONNECTION_HEADER_PARITY = "Parity:";

	public static final String CONNECTION_HEADER_STOP_BITS = "Stop Bits:";

	/////////////////////
	// Module Status
	/////////////////////

	public static final String MODULE_STATUS_TITLE = "Module Status";

	public static final String MODULE_STATUS_BUTTON = "Module Status...";

	public static final String DOWNLOAD_ADDRESS_INFO_BUTTON = "Download Address";

	public static final String GETTING_MODULE_STATUS_KEEP_PANTYHOSE_ON = "Getting module status. Please wait.";

	/**
	 * {0} is the failure detail inside parentheses, for example ("timeout") gives "Failed to
	 * download address info. (timeout)."
	 */
	public static final String DOWNLOAD_ADDRESS_FAILURE = "Failed to download address info. ({0}).";

	public static final String DOWNLOAD_ADDRESS_TITLE = "Download Address";

	public static final String DOWNLOAD_SUCCEEDED = "Download successful";

	/////////////////////
	// Export/Import local checkout
	/////////////////////

	public static final String EXPORT_SUCCESSFUL_LABEL = "Export Successful.";
	public static final String EXPORT_SUCCESSFUL_MESSAGE = "Export of checkout information was successful.";
	public static final String IMPORT_SUCCESSFUL_LABEL = "Import Successful.";
	public static final String IMPORT_SUCCESSFUL_MESSAGE = "Import of checkout information was successful.";


	/////////////////////
	// Library Support
	/////////////////////

	public static final String BAD_DEFINITION_RENAMED_FILE =
		"This file may have been renamed. You cannot rename equipment files. " +
			"This file was most likely originally named ''{0} .equipment''.";

	/**
	 * {0} is the protocol of the equipment being created and {1} that of the control program. The
	 * arguments ("BACnet", "other") give "...create BACnet equipment, but the control program is
	 * for other."
	 */
	public static final String BAD_DEFINITION_WRONG_PROTOCOL =
		"It appears that you are using the wrong control program protocol-wise. " +
			"You are trying to create {0} equipment, but the control program is for {1}.";

	public static final String BAD_DEFINITION_UNABLE_TO_DETERMINE_PROBLEM =
		"Could not determine the cause.";

	public static final String LIBRARY_OPEN_ERROR_TITLE = "Error Reading Library";

	public static final String LIBRARY_OPEN_ERROR = "The selected library is invalid or corrupt.";

	public static final String LIBRARY_IMPORT_ERROR = "Library Import Error";

	public static final String OVERWRITE_ENTRY_TITLE = "Overwrite Entry?";

	/**
	 * Under MessageFormat the doubled apostrophes print as single quotes. For example, ("AHU",
	 * "lib.xml") gives "The entry 'AHU' already exists in the library file 'lib.xml'.", followed
	 * by the question on a new line.
	 */
	public static final String OVERWRITE_ENTRY = "The entry ''{0}'' already exists in the library file ''{1}''.\n" +
		"Do you want to overwrite this entry? Any other existing entries will be left intact.";

	public static final String WRONG_LIBRARY_VERSION_TITLE = "Library Version Incompatibility!";

	public static final String WRONG_LIBRARY_PRODUCT_TITLE = "Library Product Incompatibility!";

	public static final String LIBRARY_FILE_DOESNT_EXIST_MESSAGE = "The library file ''{0}'' does not exist.";

	/**
	 * A pure two-argument layout: ("1", "Zone") gives "1: Zone".
	 */
	public static final String LIBRARY_ENTRY_MENU_ITEM_TEXT = "{0}: {1}";

	public static final String LIBRARY_IMPORT_WIZARD_TITLE = "Library Import Wizard";

	public static final String LIBRARY_EXPORT_WIZARD_TITLE = "Library Export Wizard";

	public static final String LIBRARY_FILE_NOT_FOUND_SELECT_NEW_ONE = "The Library file ''{0}'' doesn't exist. Please select a new one.";

	public static final String LIBRARY_FILE_NOT_FOUND_TITLE = "Library File Not Found";

	public static final String PRE_INSTRUCTIONS = "The following issues will occur if this library is imported.";

	public static final String POST_INSTRUCTIONS = "The following issues occurred during the import of this library.";

	public static final String IDS_BUTTON_EDIT =
		"Edit...";

  public static final String ISSUE_COLUMN_HEADER = "Issue";

	public static final String NODE_COLUMN_HEADER = "Imported Node";      

	/**
	 * Three quoted arguments, where '' prints one apostrophe each. ("Missing", "/site/ahu",
	 * "none") gives "Issue 'Missing'. Node path: '/site/ahu'. Details: 'none'."
	 */
	public static final String SAVE_INFORMATION_FORMAT = "Issue ''{0}''. Node path: ''{1}''. Details: ''{2}''.";

	public static final String LIBRARY_IMPORT_CONFLICT_DETAILS = "Original value: ''{0}''. New Value: ''{1}''";

	public static final String SELECT_EXPORT_LIBRARY_FILE_INSTRUCTIONS = "Export node ({0}) and its children to library.";

	public static final String SELECT_IMPORT_LIBRARY_FILE_INSTRUCTIONS = "Import library underneath node ({0}).";

	public static final String LIBRARY_FILE_FIELD = "Library File:";

	public static final String LIBRARY_ENTRY_FIELD = "Entry Name:";

	public static final String LIBRARY_DESCRIPTION_FIELD = "Description:";

	public static final String LIBRARY_IMPORT_TITLE = "Invalid Import";

	public static final String LIBRARY_IMPORT_INVALID_NETTREE = "This library entry cannot be imported. " +
		"Network library files are not supported in this version.";

	/**
	 * {0} is the node kind and {1} the selected node's name in single quotes via ''. ("Area",
	 * "Lobby") gives "...Area nodes cannot be added to the selected node 'Lobby'."
	 */
	public static final String LIBRARY_IMPORT_INVALID_NODE_TYPE = "This library entry cannot be imported. " +
		"{0} nodes cannot be added to the selected node ''{1}''.";

	public static final String LIBRARY_IMPORT_CANCELED = "Import canceled. No changes were made to the database.";

	public static final String LIBRARY_EXPORT_CANCELED = "Export canceled. The library entry was not created.";

	public static final String WRONG_LIBRARY_VERSION = "The version of this library is not supported by the current version of SiteBuilder.";

	/**
	 * Joins the product name at class initialization, the same way as WRONG_SYSFRAG_PRODUCT for
	 * clippings.
	 */
	public static final String WRONG_LIBRARY_PRODUCT = "This library was not created by the " + IDS_PRODUCT_NAME + " product.";

	public static final String LIBRARY_FILE_NOT_FOUND = "The library file ''{0}'' was not found.";

	public static final String LIBRARY_ENTRY_NOT_FOUND = "The library entry ''{0}'' was not found in file ''{1}''";

	public static final String LIBRARY_IMPORT_ERROR_TITLE = "Library Import Error";

	public static final String LIBRARY_COMPONENT_FORMATTING = "{0} ({1})";

	public static final String LIBRARY_PROGRESS = "Progress:";

	public static final String SELECT_WHICH_COMPONENTS_TO_OVERWRITE_INSTRUCTIONS = "The following components already exist in this system. " +
		"Uncheck any components to use the existing version. " +
		"Any checked components will use the import's version and overwrite the system's current version.";

	public static final String CONFIRM_LIBRARY_IMPORT_CANCEL_TITLE = "Confirm Canceling Library Import";

	public static final String CONFIRM_LIBRARY_IMPORT_CANCEL = "Are you sure you want to cancel?";

	/**
	 * "\n\n" leaves an empty line between the explanation and the instruction to hit Continue,
	 * which is the caption held in LIBRARY_BUTTON_CONTINUE.
	 */
	public static final String CONFIRM_LIBRARY_IMPORT_CANCEL_TOO_SLOW = "The operation has completed before you could confirm cancellation. Import Complete.\n\nHit Continue.";

	public static final String LIBRARY_BUTTON_CONTINUE = "Continue";

	public static final String SELECT_EVENT_TEMPLATES_INSTRUCTIONS = "The following alarm templates already exist in this system, but differ from the ones being imported. " +
		"Check any alarm templates to replace them with the new version.";

	/**
	 * {0} is the reason text, placed inside the parentheses after "Reason:".
	 */
	public static final String SELECT_EVENT_TEMPLATES_PARSE_ERROR = "Unable to import selected alarm templates (Reason: {0}).";

	/////////////////////////////////
	// System fragment (clippings) support
	/////////////////////////////////

	public static final String SYSFRAG_SAVE_FIRST_WARNING_LABEL = "Please save any pending work before continuing.  " +
		"Errors during this process may make it unsafe to save later.";

	public static final String SYSFRAG_FILE_FIELD = "Clipping:";

	/**
	 * The doubled apostrophes print as single quotes under MessageFormat, so ("a.clipping") gives
	 * "The clipping 'a.clipping' was not found."
	 */
	public static final String SYSFRAG_FILE_NOT_FOUND = "The clipping ''{0}'' was not found.";

	public static final String SYSFRAG_IMPORT_ERROR_TITLE = "Clipping Import Error";

	public static final String SYSFRAG_INVALID_ERROR = "The clipping is invalid. Reason: {0}";

	public static final String WRONG_SYSFRAG_PRODUCT = "This clipping was not created with the " + IDS_PRODUCT_NAME + " product.";

	public static final String WRONG_SYSFRAG_VERSION = "Clippings can only be imported into the same SiteBuilder version from which they were exported.";

	public static final String SYSFRAG_IMPORT_WIZARD_TITLE = "Import Clipping Wizard";

	public static final String SYSFRAG_CHOOSE_FRAGMENT_LOCATION_LABEL = "Choose import location for each fragment.";

	public static final String SYSFRAG_SELECT_FRAGMENT_PARENT_LABEL = "Select the parent for this fragment";

	public static final String SELECT_A_GROUP_CACHE_DEVICE_TITLE = "Select a Peer Cache Device";

	public static final String GROUP_CACHE_TITLE = "Peer Caching";

	public static final String GROUP_CACHE_DEVICE = "Peer Caching Device:";

	public static final String ENABLE_GROUP_CACHE = "Use Peer Caching";

	public static final String DISABLE_GROUP_CACHE = "Do Not Use Peer Caching";

	public static final String NO_GROUP_CACHE_DEVICE_IDENTIFIER = "No Device Selected";

	/**
	 * {0} is the device label and {1} the memory text. For example, ("Router 5", "512 KB") gives
	 * "Router 5 (Memory = 512 KB)".
	 */
	public static final String GROUP_CACHE_DEVICE_TREE_DISPLAY = "{0} (Memory = {1})";

	public static final String GLOBALIZE_DEFAULT_REFERENCE_NAMES_INSTRUCTIONAL_MESSAGE = "Changing this option will not affect existing reference names.";

	/**
	 * "#refname" shows the global form by example, matching the '#' prefix rule stated in the
	 * reference-name validation messages.
	 */
	public static final String GLOBALIZE_DEFAULT_REFERENCE_NAMES_LABEL = "Make default reference names global (#refname).";

	/////////////////////
	// VIEW Support
	/////////////////////
	public static final String VIEW_TABLE_HEADER_DEFAULT = "Default";

	public static final String VIEW_TABLE_HEADER_NAME = "Display Name";

	public static final String VIEW_TABLE_HEADER_UITYPE = "UI Target";

	public static final String VIEW_TABLE_HEADER_ACTION = "Action";

	public static final String VIEW_TABLE_HEADER_CATEGORY = "Category";

	public static final String VIEW_TABLE_HEADER_INSTANCE = "Instance";

	public static final String VIEW_LABEL_ATTACHED = "Attached";

	public static final String VIEW_LABEL_AVAILABLE = "Available";

	/**
	 * This field and the next are the two answers offered under IDS_TITLE_CHANGE_WHICH_VIEWS: all
	 * equipment using the control program, or only this one.
	 */
	public static final String VIEW_LABEL_ATTACH_ALL = "Apply view changes to all equipment using this Control Program.";

	public static final String VIEW_LABEL_ATTACH_ONE = "Apply view changes to only this equipment.";

	public static final String IDS_TITLE_CHANGE_WHICH_VIEWS = "Change Which Equipment Views?";

	public static final String VIEW_LABEL_VIEWS = "Views";

	public static final String VIEW_PANEL_TITLE = "View Properties";

	/**
	 * Each "\n" breaks the message into lines, with "\n\n" leaving an empty line after the first
	 * sentence.
	 */
	public static final String VIEW_SAVE_ERROR = "One or more views contain invalid values. \n\n" +
		"These values must be made valid or \n" +
		"the invalid view(s) removed prior to saving.";

	public static final String VIEW_SAVE_ERROR_TITLE = "View Save Error";

	public static final String VIEW_INVALID_FILE_ERROR = "The file ({0}) you attempted to add was invalid or corrupted.";

	public static final String VIEW_ATTACHMENT_ERROR_TITLE = "View Error";

	public static final String VIEW_CATEGORY_DOES_NOT_EXIST_TITLE = "Category Does Not Exist.";

	/**
	 * A fragment pair with the category name between them: VIEW_CATEGORY_DOES_NOT_EXIST_MESSAGE +
	 * "Pumps" + VIEW_CATEGORY_DOES_NOT_EXIST_END gives 'The category "Pumps" does not exist, do
	 * you wish to add it?', followed by the warning line.
	 */
	public static final String VIEW_CATEGORY_DOES_NOT_EXIST_MESSAGE = "The category \"";

	public static final String VIEW_CATEGORY_DOES_NOT_EXIST_END = "\" does not exist, do you wish to add it? \n" +
		"  ( Warning! File will NOT be attached if canceled. )";

	public static final String VIEW_CREATE_NEW_VIEW_WARNING_MESSAGE = "You cannot create a new view file other than a JSP.";

	public static final String VIEW_ENTER_FILE_NAME_MESSAGE = "Please enter a file name.";

	public static final String VIEW_ENTER_FILE_NAME_TITLE = "New View File";

	public static final String VIEW_ADD_ATTACH_TOOLTIP = "Attach a view";

	public static final String VIEW_REMOVE_ATTACH_TOOLTIP = "Remove a view";

	public static final String VIEW_NEW_ATTACH_TOOLTIP = "Type in a new view name";

	public static final String VIEW_REFRESH_TOOLTIP = "Recompile attached views";

	public static final String VIEW_UNKNOWN_CAT_TOOLTIP = "Unknown category, double-click to add";

	/////////////////////
	// UPDATE Support
	/////////////////////

	public static final String UPDATE_DIALOG_TITLE = "Apply Update";

	public static final String UPDATE_FILE_LABEL = "Update File:";

	public static final String UPDATE_BROWSE_LABEL = "Browse...";

	public static final String UPDATE_DESCRIPTION_LABEL = "Description:";

	public static final String UPDATE_NOTES_LABEL = "Notes:";

	/**
	 * This label and the two button texts below describe the restart choice: update and restart
	 * now, or update and restart later.
	 */
	public static final String UPDATE_REQUIRES_RESTART_LABEL = "This update requires a product restart.";

	public static final String UPDATE_WITH_RESTART = "Update And Restart Now";

	public static final String UPDATE_WITHOUT_RESTART = "Update With Restart Later";

	public static final String UPDATE_NO_FILES_SELECTED_ERROR = "You must select a valid source file.";

	public static final String UPDATE_APPLY_ERROR = "Error Applying Update";

	public static final String UPDATE_APPLY_ACTION = "Apply Update";

	/////////////////////
	// ATP Support
	/////////////////////

	/**
	 *      Warnings for actions that work only over a local APT connection.
	 */

	public static final String ATP_WARNING_MESSAGE_LINE_ONE = "These actions are available for local APT connections only.";

	/**
	 * The warning is held as two separate lines, so a dialog can place them on their own rows
	 * without splitting a string.
	 */
	public static final String ATP_WARNING_MESSAGE_LINE_TWO = "They will not function over a network.";

	public static final String ATP_WARNING_TITLE = "APT Connection";

	////////////////////////////////
	// Printing
	///////////////////////////////

	public static final String NO_PRINTERS_DEFINED_PRINT_ERROR = "There are no printers defined for your operating system. Please add a printer to your system and try again.";

	public static final String NO_PRINTERS_DEFINED_PRINT_ERROR_TITLE = "Printing Error!";

	////////////////////////////////
	// Import issue severity
	///////////////////////////////

	public static final String CRITICAL_ERROR_IMPORT_ISSUE_TITLE = "Critical Errors";

	public static final String NON_CRITICAL_ERROR_IMPORT_ISSUE_TITLE = "Non-Critical Errors";

	public static final String WARNING_IMPORT_ISSUE_TITLE = "Warnings";

	public static final String ALL_IMPORT_ISSUE_TITLE = "All";

	public static final String SEVERITY_LEVEL_IMPORT_ISSUE_TITLE = "Severity Level:";

	/**
	 * Each argument is a run of literals joined with +, which javac folds into a single constant
	 * string before the call. The deCrypt result is produced at class initialization; this is the
	 * last field in the class whose value comes from a method call.
	 */
	public static final String PC_MUSTSAVE_MESSAGE = CoreNodeElement.deCrypt("Yu ytmhsbe pa"+
        "e orfetti on on.Yu"+
        "ms aeyu aaaepirt x"+
        "tn hsapiaino hs hn"+
        "e ilb ot e ytmonso"+
        ".x nyu ytmdrcoyfra"+
        "dtoa no",
        "orsse a enudtdt el"+
        "c hspitcut o utsv ordtbs ro oeiigt"+
        "i plcto rteecagswl"+
        " els.SeSsePitLgtti orsse ietr o diinlif.");

	////////////////////////////////
	// System fragment export support
	////////////////////////////////

	public static final String IDS_BUTTON_EXPORT = "Export";

	public static final String IDS_EXPORT_SYSTEM_FRAGMENT_TITLE = "Export Clipping";

	public static final String IDS_EXPORT_SYSTEM_FRAGMENT_PROGRESS_TITLE = "Export Clipping Progress";

	public static final String IDS_EXPORT_SYSTEM_FRAGMENT_WARNING = "Export Clipping Warning";

	public static final String IDS_EXPORT_SYSTEM_FRAGMENT_ERROR = "Error Exporting Clipping";

	public static final String IDS_EXPORT_SYSTEM_FRAGMENT_WARNING_DESCIRPTION =
		"Some warnings have occurred while export the system clipping." +
			"As a result, the clipping may have not been created.";

	/**
	 * Starts with a space so a count can lead it, for example 3 +
	 * IDS_EXPORT_SYSTEM_FRAGMENT_PROBLEM_COUNT gives "3 problem(s) occurred while exporting the
	 * clipping."
	 */
	public static final String IDS_EXPORT_SYSTEM_FRAGMENT_PROBLEM_COUNT =
		" problem(s) occurred while exporting the clipping.";

	public static final String IDS_EXPORT_SYSTEM_FRAGMENT_FAILURE =
		"The Clipping was not created.";

	/**
	 * HTML-wrapped so the two-sentence instruction wraps in a Swing label; the parenthesis notes
	 * that children are added with each item.
	 */
	public static final String IDS_EXPORT_SYSTEM_FRAGMENT_GEO_NET_INSTRUCTIONS = "<html><p>Select item(s)" +
		" in the Geographic and Network trees, then click Add." +
		" (The item's children are also added.) Add as many items as needed, then press Export.</p></html>";

	public static final String IDS_EXPORT_SYSTEM_FRAGMENT_TREND_WARNING =
		"<html><p>Exporting/importing historical trend data can take a long time, " +
			"and clippings with trend data can be imported only into SiteBuilder " +
			"running in non-concurrent mode.</p></html>";

	/**
	 * An HTML paragraph holding only a non-breaking space, which renders as a blank line-height
	 * spacer rather than as visible text.
	 */
	public static final String IDS_EXPORT_SYSTEM_FRAGMENT_SEPARATOR = "<html><p>&nbsp;</p></html>";

	public static final String IDS_EXPORT_SYSTEM_CHANNEL_LABEL = "Product:";

	public static final String IDS_EXPORT_TREND_DATA = "Include trend data";

	public static final String IDS_MENU_FILE_SYSTEM_FRAGMENT = "Clipping";

	/**
	 * 'I' marks index 2 of "Clipping". The Import and Export items beneath use 'I' and 'E',
	 * matching index 0 of their captions.
	 */
	public static final char IDS_MENU_FILE_SYSTEM_FRAGMENT_MNEMONIC = 'I';

	public static final String IDS_MENU_IMPORT_SYSTEM_FRAGMENT = "Import...";

	public static final char IDS_MENU_IMPORT_SYSTEM_FRAGMENT_MNEMONIC = 'I';

	public static final String IDS_MENU_EXPORT_SYSTEM_FRAGMENT = "Export...";

	public static final char IDS_MENU_EXPORT_SYSTEM_FRAGMENT_MNEMONIC = 'E';

	public static final String IDS_MENU_FILE_ARCHIVE = "All Source Files";

	/**
	 * 'F' marks index 6 of "All Source Files". The archive Import and Export items reuse 'I' and
	 * 'E' because they sit in a separate menu from the clipping items.
	 */
	public static final char IDS_MENU_FILE_ARCHIVE_MNEMONIC = 'F';

	public static final String IDS_MENU_FILE_ARCHIVE_IMPORT = "Import...";

	public static final char IDS_MENU_FILE_ARCHIVE_IMPORT_MNEMONIC = 'I';

	public static final String IDS_MENU_FILE_ARCHIVE_EXPORT = "Export...";

	public static final char IDS_MENU_FILE_ARCHIVE_EXPORT_MNEMONIC = 'E';

	/**The clipping file extension*/
	public static final String SYTEM_FRAGMENT_FILE_EXTENSION = ".clipping";

	/**The clipping file description*/
	public static final String SYTEM_FRAGMENT_FILE_DESCRIPTION = "Exported Clippings";

	/**Import button*/
	public static final String IDS_BUTTON_IMPORT = "Import";

	/**Open button*/
	public static final String IDS_BUTTON_OPEN = "Open";



}

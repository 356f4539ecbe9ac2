package com.callazo.green.config.foundation.properties.fields.system;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.config.foundation.properties.fields.EditorCoreNodeField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUtility;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractGenericEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.FieldValueObserverLord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides a field for editing a list of hierarchical servers.
 * This uses <code>ServerInfoEditor</code> to facilitate server editing.
 *
 */
public class HierarchicalServerNamesField extends AbstractGenericEditorField implements EditorCoreNodeField<CoreNode>, FieldValueObserverLord.ValueChangedObserver {
	// Regex for labels consisting of all digits.
	// Regex pattern
	//     "^          : Start of the string.
	//    (            : Label group.
	//     \p{Digit}*  : Zero or more digits.
	//     \.          : Dot(.).
	//    )*           : Zero or more repetition of all labels.
	//    \p{Digit}*   : Zero or more digits.
	//    $            : End of the string."
	private static final String ARE_LABELS_ONLY_DIGITS_REGEX = "^(\\p{Digit}*\\.)*\\p{Digit}*$";
	/**
	 * Matches dotted groups that are all digits, including the empty string and inputs like
	 * "1..2". It is compiled here but is not used by any validation in this class.
	 */
	private static final Pattern ARE_LABELS_ONLY_DIGITS_PATTERN = Pattern.compile(ARE_LABELS_ONLY_DIGITS_REGEX);

	// Regex for port numbers.
	private static final String VALID_PORT_NUMBER_REGEX = "(:\\p{Digit}{1,5})";

	// Regex for octets.
	private static final String VALID_OCTET = "([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])";

	private static final String VALID_IP_ADDRESS_REGEX = "^(" + VALID_OCTET + "\\.){3}" + VALID_OCTET + VALID_PORT_NUMBER_REGEX + "?$";
	private static final Pattern VALID_IP_ADDRESS_PATTERN = Pattern.compile(VALID_IP_ADDRESS_REGEX);

	// Regex pattern
	//     "\\p{Alnum}                  : Single digit alphanumeric OR
	//       \\p{Alnum}                 : Start with digit alphanumeric, followed by
	//       [\\p{Alnum}\\-]{0,61}      : at most 63 characters (including digit
	//                                      alphanumeric in the beginning and end)
	//                                      consisting of digit alphanumeric and '-', followed by
	//       \\p{Alnum}"                : end with digit alphanumeric.
	private static final String VALID_HOSTNAME_LABEL = "(\\p{Alnum}|\\p{Alnum}[\\p{Alnum}\\-]{0,61}\\p{Alnum})";
	// Regex pattern
	//     "^((labels)\\.)*              : Match "labels." zero or more times, followed by
	//       (labels)                    : Match "labels" once, followed by
	//       (:\p{Digit}{1,5})?          : Optional port number, followed by
	//       $"                          : end of the string.
	//       -----------------------------------------------------------------------
	//       1.) Overall pattern should start with the labels followed by 0 or more
	//           repetition of "labels" delimited by dot(.), optional port number,
	//           and end of the string.
	//       2.) Labels start with a single digit alphanumeric OR multiple digit
	//           alphanumeric consists of digit alphanumeric or '-' and ends
	//           with a digit alphanumeric.
	private static final String VALID_HOSTNAME_REGEX = "^(" + VALID_HOSTNAME_LABEL + "\\.)*" + VALID_HOSTNAME_LABEL + VALID_PORT_NUMBER_REGEX + "?$";
	/**
	 * Each label is 1 to 63 characters and cannot start or end with '-'. This accepts "a",
	 * "host-1.example:80" and all-digit names such as "999.1". It rejects an empty string, a
	 * trailing dot and "-a".
	 */
	private static final Pattern VALID_HOSTNAME_PATTERN = Pattern.compile(VALID_HOSTNAME_REGEX);

	private ObserverLord<HierarchicalServersObserver> observerLord = new ObserverLord<HierarchicalServersObserver>();
	private IncludesHierarchicalServersField includesHierarchicalServersField;
	/**
	 * Holds the working copy that is shown and edited. Indices given to getServerAt,
	 * editHierarchicalServer and removeHierarchicalServers refer to this list.
	 */
	private List<EditorServer> availableChoices = new ArrayList<EditorServer>();
	/**
	 * Servers removed since the last initialize. save deletes them before it writes
	 * availableChoices. save does not clear this list, so a second save tries the deletes again.
	 */
	private List<EditorServer> removedChoices = new ArrayList<EditorServer>();

	private boolean hasMadeChanges = false;

	@Override
	public String toString() {
		return "Heirarchical Server Names. " + this.availableChoices.size() + " choices.";
	}

	/**
	 * Encapsulates information about a hierarchical server.
	 */
	public static class EditorServer {
		private String name;
		private String address;
		private String referenceName;

		public EditorServer(String name, String address, String referenceName) {
			this.name = name;
			this.address = address;
			this.referenceName = referenceName;
		}

		@Override
		public String toString() {
			return this.name + "@" + this.address;
		}

		/**
		 * The order is reversed and ignores case, so sorting puts names in descending order, for
		 * example "b", "B", "a". A null name throws NullPointerException.
		 */
		public int compare(EditorServer serverChoice) {
			// Compares in reverse order.
			return serverChoice.name.compareToIgnoreCase(name);
		}

		public EditorServer copy() {
			return new EditorServer(name, address, referenceName);
		}

		public String getName() {
			return name;
		}

		public String getAddress() {
			return address;
		}

		public String getReferenceName() {
			return referenceName;
		}

		/**
		 * Only a server that was loaded or already saved has a reference name. A server added in
		 * the editor and removed before saving has nothing in the database, so it is skipped.
		 */
		private void removeFromDatabase(CoreNode serverListNode) {
			if (referenceName != null && !referenceName.equals("")) {
				try {
					CoreNode serverChild = serverListNode.getChildByAttribute(CoreNodeConstants.REFERENCE_NAME, referenceName);
					serverChild.delete();
				} catch (CoreNotFoundException e) {
					e.printStackTrace();
				} catch (CoreDatabaseException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Finds the existing child by its reference name, or creates a new child when there is
		 * none. It then stores the new reference name so that a later save updates that child and
		 * does not create another. If the lookup fails, an error is returned and nothing is
		 * written. Otherwise this method returns null.
		 */
		private EditorFieldError saveToDatabase(CoreNode serverListNode) {
			CoreNode serverChild = null;
			try {
				if (referenceName != null && !referenceName.equals("")) {
					serverChild = serverListNode.getChildByAttribute(CoreNodeConstants.REFERENCE_NAME, referenceName);
				} else {
					serverChild = serverListNode.createNewChild();
				}
			} catch (CoreNotFoundException e) {
				e.printStackTrace();
				return new BasicEditorFieldError("Server could not be found.");
			}
			serverChild.setDisplayName(name);
			CoreNode addressNode = serverChild.getExpectedChild("address");
			addressNode.setValueString(address);
			referenceName = serverChild.getAttribute(CoreNodeConstants.REFERENCE_NAME);
			return null;
		}

	}

	public static interface HierarchicalServersObserver {
		void hierarchicalServersChanged();
	}


	/**
	 * Initialize to be enabled with with the associated IncludesHierarchicalSystemsField.
	 * @param includesHierarchicalServersField The field to follow for enabledness.
	 * @param isEditable
	 */
	public HierarchicalServerNamesField(IncludesHierarchicalServersField includesHierarchicalServersField, boolean isEditable) {
		super(isEditable);
		this.includesHierarchicalServersField = includesHierarchicalServersField;
		this.includesHierarchicalServersField.addValueChangedObserver(this);
	}

	public HierarchicalServerNamesField(boolean isEditable) {
		super(isEditable);
	}

	public String getFieldName() {
		return "Hierachical Server Names";
	}

	public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
		initialize(coreNode.getSession(), propertiesEditor);
	}

	public void initialize(CoreDataSession session, PropertiesEditor propertiesEditor) {
		// Reloads from the session and throws away any unsaved edits. removedChoices is reset
		// here too.
		this.availableChoices = populateListOfServers(session);
		this.removedChoices.clear();
		hasMadeChanges = false;
		this.initialize(propertiesEditor);
	}

	private List<EditorServer> populateListOfServers(CoreDataSession coreDataSession) {
		List<EditorServer> availableChoices = new ArrayList<EditorServer>();
		List<HSUtil.ServerInfo> serverList = new ArrayList<HSUtil.ServerInfo>(HSUtil.getServerValues(coreDataSession));
		for (HSUtil.ServerInfo server : serverList) {
			availableChoices.add(new EditorServer(server.getDisplayName(), server.getIPAddress(), server.getReferenceName()));
		}

		// Sorted once at load. Servers added later are appended at the end and are not re-sorted.
		Collections.sort(availableChoices, new Comparator<EditorServer>() {
			public int compare(EditorServer o1, EditorServer o2) {
				return o1.compare(o2);
			}
		});

		return availableChoices;
	}

	public List<EditorServer> getAvailableChoices() {
		return this.availableChoices;
	}

	/**
	 * Re-renders this field when the include toggle changes, because isEnabled depends on that
	 * toggle.
	 */
	public void valueChanged(EditorField editorField) {
		if (editorField == includesHierarchicalServersField) {
			this.editorFieldUIObserverLord.notifyStateUpdated();
		}
	}

	public void cleanup() {
		if (this.includesHierarchicalServersField != null) {
			this.includesHierarchicalServersField.removeValueChangedObserver(this);
		}
		observerLord.removeAllObservers();
	}

	protected EditorFieldError validate() {
		return null;
	}

	@Override
	public boolean isEnabled() {
		// When the field has no include toggle, it is enabled whenever the base class allows it.
		if (!super.isEnabled()) {
			return false;
		}
		if (includesHierarchicalServersField != null) {
			return includesHierarchicalServersField.getValue();
		} else {
			return true;
		}
	}


	public void addHierarchicalServersObserver(HierarchicalServersObserver observer, boolean inEventQueue) {
		observerLord.addObserver(observer, inEventQueue);
	}

	public void removeHierarchicalServersObserver(HierarchicalServersObserver observer) {
		observerLord.removeObserver(observer);
	}

	@Override
	public EditorFieldError save(CoreNode saveToNode) {
		// The UI is notified if there is a new error or an earlier error was cleared. If the field
		// stays error-free, no UI update is sent.
		boolean previousHadAnError = error != null;

		error = save(saveToNode.getSession());

		if (error != null || previousHadAnError) {
			editorFieldUIObserverLord.notifyStateUpdated();
		}

		return error;
	}

	public EditorFieldError save(CoreDataSession session) {
		CoreNode serverListNode = session.getExpectedNode("/trees/config/serverlist");

		EditorFieldError error = null;
		// Deletions run before writes. Stopping on the first error means later servers are not
		// saved, but observers are still notified.
		Iterator<EditorServer> iterator = removedChoices.iterator();

		while (iterator.hasNext()) {
			EditorServer editorServer = iterator.next();
			editorServer.removeFromDatabase(serverListNode);
		}

		iterator = availableChoices.iterator();

		while (iterator.hasNext() && error == null) {
			EditorServer editorServer = iterator.next();
			error = editorServer.saveToDatabase(serverListNode);
		}

		notifyServersChanged();
		return error;
	}

	private void notifyServersChanged() {
		this.observerLord.notifyObservers(new ObserverLord.ObserverNotification<HierarchicalServersObserver>() {
			public void notify(HierarchicalServersObserver observer) {
				observer.hierarchicalServersChanged();
			};
		});
	}

	public int getSize() {
		return availableChoices.size();
	}

	public EditorServer getServerAt(int index) {
		return availableChoices.get(index);
	}

	public void removeHierarchicalServers(int[] indicesToRemove) {
		if (!isEnabled() || indicesToRemove == null || indicesToRemove.length == 0) {
			return;
		}

		// Sorting in ascending order lets the loop remove from the highest index down, so earlier
		// removals do not shift later indices. For example, {1,3} removes 3 and then 1. If -1
		// sorts first, the whole request is ignored.
		Arrays.sort(indicesToRemove);

		if (indicesToRemove[0] == -1) {
			return;
		}

		for (int index = indicesToRemove.length - 1; index >= 0; index--) {
			EditorServer server = availableChoices.remove(indicesToRemove[index]);
			removedChoices.add(server);
			this.hasMadeChanges = true;
		}

		notifyServersChanged();
	}

	public class ServerInfoEditor extends BasicPropertiesEditor {
		public ServerIPAddressEditorField address;
		public ServerNameEditorField name;

		private ServerInfoEditor(EditorServer editorServer) {
			super(true);
			this.address = new ServerIPAddressEditorField(editorServer);
			this.address.initialize(editorServer.address, this);
			this.name = new ServerNameEditorField(editorServer);
			this.name.initialize(editorServer.name, this);
			errorStatusChanged();
		}
	}

	public static interface EditInteraction {
		public boolean edit(ServerInfoEditor editor);
	}

	public void editHierarchicalServer(int indexOfServerToEdit, EditInteraction editInteraction) {
		// Indices of -1 or past the end do nothing. Other negative indices are not checked here.
		if (!isEnabled() || indexOfServerToEdit == -1 || indexOfServerToEdit > availableChoices.size() - 1) {
			return;
		}
		EditorServer editorServer = availableChoices.get(indexOfServerToEdit);
		editHierarchicalServerInternal(editorServer, editInteraction, true);
	}

	private boolean editHierarchicalServerInternal(final EditorServer editorServer, final EditInteraction editInteraction, boolean fireNotification) {
		if (editorServer == null) {
			return false;
		}

		// The editor's fields validate uniqueness against availableChoices and skip this same
		// EditorServer instance. That is why editing a server keeps its own name and address.
		final ServerInfoEditor serverInfoEditor = new ServerInfoEditor(editorServer);

		boolean result = PropertiesEditorUtility.editUntilValidOrCanceled(serverInfoEditor, new PropertiesEditorUtility.EditAction<ServerInfoEditor>() {
			public boolean performEdit(ServerInfoEditor editor) {
				return editInteraction.edit(serverInfoEditor);
			}
		});

		// Values are copied back only when the edit is accepted and has no fatal error. Until then
		// the EditorServer is not changed.
		if (result) {
			if (serverInfoEditor.getMostSevereError() != ErrorLevel.Fatal) {
				editorServer.address = serverInfoEditor.address.getValue();
				editorServer.name = serverInfoEditor.name.getValue();
				// Stays false if the editor reports a fatal error, so the caller does not add or
				// keep the values.
				result = true;
				if (fireNotification) {
					notifyServersChanged();
				}
				this.hasMadeChanges = true;
			}

		}
		serverInfoEditor.cleanup();
		return result;
	}

	public void addHierarchicalServer(EditInteraction editInteraction) {
		if (!isEnabled()) {
			return;
		}

		// A blank, unsaved server. Its null reference name makes saveToDatabase create a new
		// child. It joins the list only after a successful edit, and the notification is sent here
		// so it fires after the add, not from the edit step.
		EditorServer editorServer = new EditorServer("", "", null);
		boolean result = editHierarchicalServerInternal(editorServer, editInteraction, false);
		if (result) {
			availableChoices.add(editorServer);
			notifyServersChanged();
		}
	}

	public class ServerIPAddressEditorField extends AbstractTextEditorField {
		private EditorServer editorServer;

		public ServerIPAddressEditorField(EditorServer editorServer) {
			super(true, true);
			this.editorServer = editorServer;
		}

		@Override
		public boolean isValidCharacter(char character) {
			// A domain name can contain letters (a-z or A-Z), digits (0-9), hyphen (-), and dots (.).
			// IPv6 addresses require brackets ([]) and colons (:).
			boolean isValidCharacter = Character.isAlphabetic(character) || Character.isDigit(character) || character == '.' || character == '-' ||
					character == ':' || character == '[' || character == ']';
			return isValidCharacter;
		}

		@Override
		public EditorFieldError validate(String stringToValidate) {
			// Anything null or longer than 255 characters is rejected before any parsing.
			if (stringToValidate == null || stringToValidate.length() > 255) {
				return new BasicEditorFieldError("Invalid IP address or hostname.");
			}

			boolean isIPAddressOrHostnameValid = true;
			// First check the string against IPv4 and IPv6 addresses.
			try {
				// Validate IPv4 address.
				CJCommUtility.validateIPv4Address(stringToValidate, true);
			} catch (CJDataValueFormatException iPv4Exception) {
				// IPv4 is tried first, then IPv6, and the hostname regex is used only when both
				// fail. Any one format that passes is enough.
				try {
					// Validate IPv6 address.
					CJCommUtility.validateIPv6Address(stringToValidate, true);
				} catch (CJDataValueFormatException iPv6Exception) {
					// validate against hostname name semantics.
					// Match the IP address string against the regex pattern of hostname to find an invalid hostname.
					Matcher matcher = VALID_HOSTNAME_PATTERN.matcher(stringToValidate);
					isIPAddressOrHostnameValid = matcher.matches();
				}
			}

			if (!isIPAddressOrHostnameValid) {
				return new BasicEditorFieldError("Invalid IP address or hostname.");
			}

			// This check is case-sensitive and looks only at the current list. "HOST" and "host"
			// count as different addresses.
			return validateUniqueness(stringToValidate);
		}

		private EditorFieldError validateUniqueness(String stringToValidate) {
			Iterator<EditorServer> iterator = availableChoices.iterator();
			while (iterator.hasNext()) {
				EditorServer otherEditorServer = iterator.next();
				if (otherEditorServer != editorServer && otherEditorServer.address.equals(stringToValidate)) {
					return new BasicEditorFieldError("Address is not unique", ErrorLevel.Fatal);
				}
			}

			return null;
		}
	}

	public class ServerNameEditorField extends AbstractTextEditorField {
		private EditorServer editorServer;

		public ServerNameEditorField(EditorServer editorServer) {
			super(true);
			this.editorServer = editorServer;
		}

		@Override
		public boolean isValidCharacter(char character) {
			// '@' is blocked because toString uses it to separate the name from the address.
			return character != '@';
		}

		@Override
		public EditorFieldError validate(String stringToValidate) {
			if (stringToValidate == null || stringToValidate.length() == 0) {
				return new BasicEditorFieldError("Name is required.");
			}

			if (stringToValidate.indexOf('@') != -1) {
				// This should never get called since '@' shouldn't be allowed. Still leave it here in case.
				return new BasicEditorFieldError("'@' is not a legal character.");
			}

			return validateUniqueness(stringToValidate);
		}

		private EditorFieldError validateUniqueness(String stringToValidate) {
			Iterator<EditorServer> iterator = availableChoices.iterator();
			while (iterator.hasNext()) {
				EditorServer otherEditorServer = iterator.next();
				// This check is case-sensitive. "Alpha" and "alpha" are allowed together, even
				// though sorting treats them as equal.
				if (otherEditorServer != editorServer && otherEditorServer.name.equals(stringToValidate)) {
					return new BasicEditorFieldError("Name is not unique", ErrorLevel.Fatal);
				}
			}

			return null;
		}
	}

	@Override
	public boolean hasMadeChanges() {
		return this.hasMadeChanges;
	}

	@Override
	public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> coreEditorFieldTypes) {
		return false;
	}
}

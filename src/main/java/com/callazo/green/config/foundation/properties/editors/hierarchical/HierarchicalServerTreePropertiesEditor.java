/*
 * Builds the properties form for a hierarchical server tree node. The constructor creates each
 * field, registers it with add in display order, then initializes the registered fields from the
 * edited node and refreshes error status once. Some fields take a reference to a field built
 * before them, so the order of creation matters. The getters hand out the field instances, and
 * editHierarchicalServerNames opens a separate names editor that reports to the hierarchical
 * server field. No save hook is overridden here, so saving uses the base editor's behaviour.
 */
package com.callazo.green.config.foundation.properties.editors.hierarchical;

import com.callazo.green.common.CJProduct;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.hierarchical.HierarchicalServerField;
import com.callazo.green.config.foundation.properties.fields.system.EnableNATField;
import com.callazo.green.config.foundation.properties.fields.system.IncludesHierarchicalServersField;
import com.callazo.green.config.foundation.properties.fields.system.NATAlarmRecipientAddressIPAddressField;
import com.callazo.green.config.foundation.properties.fields.system.NATAlarmRecipientNetworkNumberField;
import com.callazo.green.config.foundation.properties.fields.system.OmitUnderscoreOneField;
import com.callazo.green.config.foundation.properties.fields.system.SingleAlarmTemplateForCMnetAlarmsField;
import com.callazo.green.config.foundation.services.HierarchicalServerNamesEditor;
import com.callazo.green.core.data.CoreNode;

public class HierarchicalServerTreePropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode> {
	private DisplayNameCoreNodeField displayNameField;
	private ReferenceNameCoreNodeField referenceNameField;
	private NotationsField notationsField;
	private HierarchicalServerField hierarchicalServerFieldField;
	private EnableNATField enableNATField;
	private NATAlarmRecipientAddressIPAddressField natAlarmRecipientAddressIPAddressField;
	private NATAlarmRecipientNetworkNumberField natAlarmRecipientNetworkNumberField;
	private IncludesHierarchicalServersField includesHierarchicalServersField;
	/**
	 * Stays null when supportsCMnetProtocol returns false, because the constructor creates this
	 * field only when it returns true.
	 */
	private SingleAlarmTemplateForCMnetAlarmsField singleAlarmTemplateForCMnetAlarmsField;
	private OmitUnderscoreOneField omitUnderscoreOneField;

	public HierarchicalServerTreePropertiesEditor(CoreNode editedNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, boolean isNew, ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction, AffectedNodes affectedNodes) {
		// isNew and referenceNameInteraction do not go to the base editor; only the reference name
		// and hierarchical server fields below use them.
		super(editedNode, sessionManager, isEditable, affectedNodes);

		displayNameField = new DisplayNameCoreNodeField(isEditable);
		add(displayNameField);

		// The second argument is a fixed false, not isEditable. The field is also given
		// displayNameField, so that field must be constructed first.
		referenceNameField = new ReferenceNameCoreNodeField(isNew, false, referenceNameInteraction, displayNameField);
		add(referenceNameField);

		notationsField = new NotationsField(isEditable);
		add(notationsField);

		hierarchicalServerFieldField = new HierarchicalServerField(isEditable, isNew);
		add(hierarchicalServerFieldField);

		// Built with a fixed false rather than isEditable, unlike the fields around it.
		includesHierarchicalServersField = new IncludesHierarchicalServersField(false);
		add(includesHierarchicalServersField);

		enableNATField = new EnableNATField(isEditable);
		add(enableNATField);

		// Both NAT alarm recipient fields take enableNATField as an argument, so it must be
		// constructed before them; moving them above it would pass null.
		natAlarmRecipientAddressIPAddressField = new NATAlarmRecipientAddressIPAddressField(isEditable, enableNATField);
		add(natAlarmRecipientAddressIPAddressField);

		natAlarmRecipientNetworkNumberField = new NATAlarmRecipientNetworkNumberField(isEditable, enableNATField);
		add(natAlarmRecipientNetworkNumberField);

		// Checked once, during construction. When it is false, the CMnet alarm template field is
		// neither created nor added, and its getter returns null for the life of the editor.
		if (supportsCMnetProtocol()) {
			singleAlarmTemplateForCMnetAlarmsField = new SingleAlarmTemplateForCMnetAlarmsField(isEditable);
			add(singleAlarmTemplateForCMnetAlarmsField);
		}

		omitUnderscoreOneField = new OmitUnderscoreOneField(isEditable);
		add(omitUnderscoreOneField);

		// Runs only after every field above has been created and added, and errorStatusChanged
		// then runs once with all fields in place.
		initializeEditorFields(editorFields, editedNode);

		errorStatusChanged();
	}

	/**
	 * Delegates to CJProduct.doesCMnetProtocol on every call, but the constructor's single check
	 * is what decides whether the CMnet field exists.
	 */
	public boolean supportsCMnetProtocol() {
		return CJProduct.doesCMnetProtocol();
	}

	public DisplayNameCoreNodeField getDisplayNameField() {
		return displayNameField;
	}

	public ReferenceNameCoreNodeField getReferenceNameField() {
		return referenceNameField;
	}

	public NotationsField getNotationsField() {
		return notationsField;
	}

	public HierarchicalServerField getHierarchicalServerFieldField() {
		return hierarchicalServerFieldField;
	}

	public EnableNATField getEnableNATField() {
		return enableNATField;
	}

	public NATAlarmRecipientAddressIPAddressField getNatAlarmRecipientAddressIPAddressField() {
		return natAlarmRecipientAddressIPAddressField;
	}

	public NATAlarmRecipientNetworkNumberField getNatAlarmRecipientNetworkNumberField() {
		return natAlarmRecipientNetworkNumberField;
	}

	public IncludesHierarchicalServersField getIncludesHierarchicalServersField() {
		return includesHierarchicalServersField;
	}

	/**
	 * Returns null if supportsCMnetProtocol was false while the constructor ran.
	 */
	public SingleAlarmTemplateForCMnetAlarmsField getSingleAlarmTemplateForCMnetAlarmsField() {
		return singleAlarmTemplateForCMnetAlarmsField;
	}

	public OmitUnderscoreOneField getOmitUnderscoreOneField() {
		return omitUnderscoreOneField;
	}

	/**
	 * Builds a new names editor on every call. It is bound to the session of editedNodeIsEphemeral
	 * and enabled according to isEnabled(), and the hierarchical server field is registered as its
	 * observer with a false flag before it is returned.
	 */
	public HierarchicalServerNamesEditor editHierarchicalServerNames() {
		HierarchicalServerNamesEditor editor = new HierarchicalServerNamesEditor(editedNodeIsEphemeral.getSession(), isEnabled());
		editor.addServerEditorObserver(hierarchicalServerFieldField, false);
		return editor;
	}

}

/*
 * Applies the vendor permission chosen in a combo box to the active view. On each event it fetches
 * the sales channel actuator from the actuators director, reads the selected item from the combo
 * box that fired the event, and passes the active view and that item to the actuator.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.control.SetSalesChannelActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.VendorPermissions;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;

public class SetSalesChannelAction extends InternationalizedAbstractAction
{

	private ViewDirector viewDirector;
	private ActuatorsDirector actuatorsDirector;

	/**
	 * Only stores the two directors; "set-sales-channel" is the resource key the base action uses
	 * for its localized text.
	 */
	public SetSalesChannelAction(ViewDirector viewDirector, ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo)
	{
		super(languageInfo, "set-sales-channel");

		this.viewDirector = viewDirector;
		this.actuatorsDirector = actuatorsDirector;
	}

	public void actionPerformed(ActionEvent e)
	{
		View view = viewDirector.getActiveView();
		// The actuator is looked up on every event rather than cached in the constructor.
		SetSalesChannelActuator actuator = (SetSalesChannelActuator)actuatorsDirector.getActuator(SetSalesChannelActuator.class);
		// The event source is cast to JComboBox, so this action only works when attached to a
		// combo box; any other source throws ClassCastException.
		JComboBox channelNumberCombo = (JComboBox)e.getSource();
		// Each combo item must be a VendorPermissions; with no selection Swing returns null, and
		// null is passed to the actuator.
		VendorPermissions newVendorPermissionSetting = (VendorPermissions)channelNumberCombo.getSelectedItem();
		actuator.setSalesChannel(view,newVendorPermissionSetting);
	}

}

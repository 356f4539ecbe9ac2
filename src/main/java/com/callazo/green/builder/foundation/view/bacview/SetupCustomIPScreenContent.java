/*
 * Supplies the custom IP setup layout, which has rows only for view type 1. It has labelled octet
 * fields for IP address, subnet mask and default gateway, a UDP port field, and a "Prev" link. All
 * flags come from the base class, and the display name stays "untitled".
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;

public class SetupCustomIPScreenContent extends ScreenContentAbstract {
	
	private BacviewView view;
	/**
	 * Four octet rows per address, then the UDP port, noting that 0 means 47808.
	 */
	private static final BacviewRow[] BACVIEW1_CONTENT = {
			new BacviewRow("IP Address:"),
			new BacviewRow("Octet IP1:[000]"),
			new BacviewRow("Octet IP2:[000]"),
			new BacviewRow("Octet IP3:[000]"),
			new BacviewRow("Octet IP4:[000]"),
			new BacviewRow("Subnet Mask:"),
			new BacviewRow("Octet SM1:[000]"),
			new BacviewRow("Octet SM2:[000]"),
			new BacviewRow("Octet SM3:[000]"),
			new BacviewRow("Octet SM4:[000]"),
			new BacviewRow("DefaultGateway"),
			new BacviewRow("Octet DG1:[000]"),
			new BacviewRow("Octet DG2:[000]"),
			new BacviewRow("Octet DG3:[000]"),
			new BacviewRow("Octet DG4:[000]"),
			new BacviewRow("UDPPort:[00000]"),
			new BacviewRow("    (0=47808)"),			
			new BacviewRow(" ", new BacviewScreenLinkControl("",  "Prev", null, true)),
			} ;

	public SetupCustomIPScreenContent(BacviewView view) {
		this.view = view;
		// Unlike the other screens, only type 1 is checked, and every other type sets content to
		// null.
		if (view.getBacviewType()==1) {
			content = BACVIEW1_CONTENT;
		} else {
			content = null;
		}
		screenName = "IP";
	}
	
}

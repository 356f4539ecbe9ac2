/*
 * Registers two hub connections under the same VMAC, the newer one last. It then closes the older
 * one through its socket and expects the VMAC lookup to still return the newer connection.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;
import com.callazo.green.comm.bacnetsc.api.SCConnectionInfo;
import com.callazo.green.comm.bacnetsc.websocket.BSWebSocket;

import org.junit.jupiter.api.Test;

/**
 * The hub's list of node connections when a node reconnects under the same VMAC.
 */
class SCConnectionListTest
{
	@Test
	void closingTheReplacedConnectionKeepsTheNewOne()
	{
		SCConnectionList list = new SCConnectionList();
		MACAddress vmac = MACAddressFactory.createVMACAddress(new byte[] { 0x02, 0, 0, 0, 0, 0x02 });
		SCConnection older = new SCConnection(BSWebSocket.newInstance("older", null), list, SCConnectionInfo.Type.Hub);
		list.add(older);
		list.recordConnectionMac(older, vmac);
		SCConnection newer = new SCConnection(BSWebSocket.newInstance("newer", null), list, SCConnectionInfo.Type.Hub);
		list.add(newer);
		// This second call maps the VMAC to newer, so closing older must not remove that mapping.
		list.recordConnectionMac(newer, vmac);

		list.findAndCloseConnection(older.socket);

		assertSame(newer, list.findConnection(vmac).orElse(null));
	}
}

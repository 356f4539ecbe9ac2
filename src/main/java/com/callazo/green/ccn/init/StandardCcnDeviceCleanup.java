/*
 * Implements the CCN cleanup hooks that run after BACnet equipment is reloaded, after a BACnet
 * network or device is moved or copied, and before a device is deleted. The move, copy and delete
 * hooks act only on CCN devices. They work through the CCN network that the factory builds for a
 * site. That work ensures a network exists at the destination site, refreshes the gateway IP and
 * the equipment control devices, and deletes a site's network once it has no device managers left.
 * Failures inside the hooks are mostly caught and either ignored or traced rather than thrown.
 * With verbose tracing, each site's CCN contents are logged before and after a change.
 */
package com.callazo.green.ccn.init;

import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.util.CcnCoreNodeAdapter;
import com.callazo.green.ccn.util.CcnDeviceUpdater;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.CcnCleanup;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;

import java.util.List;

public class StandardCcnDeviceCleanup implements CcnCleanup {

	private final static CJTrace trace = new CJTrace(StandardCcnDeviceCleanup.class);
	/**
	 * These collaborators can be injected through the three-argument constructor; the no-argument
	 * constructor builds defaults and takes the shared factory instance.
	 */
	CcnCoreNodeAdapter nodeAdapter;
	CcnDeviceUpdater deviceUpdater;
	CcnFactory factory;

	public StandardCcnDeviceCleanup() {
		this.nodeAdapter = new CcnCoreNodeAdapter();
		this.factory = CcnFactory.instance();
		this.deviceUpdater = new CcnDeviceUpdater();
	}

	public StandardCcnDeviceCleanup(CcnCoreNodeAdapter nodeAdapter, CcnDeviceUpdater deviceUpdater, CcnFactory factory) {
		this.nodeAdapter = nodeAdapter;
		this.deviceUpdater = deviceUpdater;
		this.factory = factory;
	}

	/**
	 * Updates the control device of reloaded equipment.
	 */
	@Override
	public void cleanupAfterReload(CoreBACnetEquipmentNode equipmentNode) {
		// A CJException leaves the control device as it was, and the reload itself is not
		// affected.
		try {
			deviceUpdater.updateControlDevice(equipmentNode);
		} catch (CJException e) {
			// ignored; control device left as it is
		}
	}

	/**
	 * BACnet network has moved to another site. Make sure all the CCN devices on that new network are fixed up.
	 */
	@Override
	public void cleanupAfterMove(CoreBACnetNetwork network, CoreNode sourceParent) {
		try {
			if (trace.verbose)
				dumpCcnNetwork("Before cleanup source - ", sourceParent);
			if (trace.verbose)
				dumpCcnNetwork("Before cleanup destination - ", network);

			// Only BACnet/IP networks are handled; for any other media type the move does nothing
			// beyond the optional trace dumps.
			if (network.getMediaType() == MediaType.BACNET_IP) {
				CoreSiteNode oldSite = (CoreSiteNode) sourceParent.findMySite();
				CoreSiteNode newSite = (CoreSiteNode) network.findMySite();
				// Fixups run only when the network ends up in a different site, so a move between
				// two parents in the same site changes nothing.
				if (!((Object) newSite).equals(oldSite)) {
					// Children of category 4352 are read as BACnet hardware devices through a raw
					// list cast, and each CCN one is prepared for the new site.
					List<CoreBACnetHWDevice> bacnetDevices = (List) network.getChildrenByCategory(4352);
					for (CoreBACnetHWDevice device : bacnetDevices) {
						if (isCcnDevice(device))
							updateDeviceForNewSite(device, newSite);
					}
					// Runs once after the loop, even when no child was a CCN device, and removes
					// the old site's CCN network if it now has no device managers.
					fixupOldNetwork(oldSite);
				}
			}

			if (trace.verbose)
				dumpCcnNetwork("After cleanup source - ", sourceParent);
			if (trace.verbose)
				dumpCcnNetwork("After cleanup destination - ", network);

		} catch (CoreNotFoundException e) {
			// ignored; remaining fixups are skipped
		}
	}

	/**
	 * @param device
	 *            bacnet device that's been moved.
	 * @param sourceParent
	 *            Old parent (BACnet Network device was moved from).
	 */
	@Override
	public void cleanupAfterMove(CoreBACnetHWDevice device, CoreNode sourceParent) {
		try {
			// Follows the same steps as the network move but for a single device; the media type
			// is not checked here.
			if (isCcnDevice(device)) {
				if (trace.verbose)
					dumpCcnNetwork("Before cleanup source - ", sourceParent);
				if (trace.verbose)
					dumpCcnNetwork("Before cleanup destination - ", device);

				CoreSiteNode oldSite = (CoreSiteNode) sourceParent.findMySite();
				CoreSiteNode newSite = (CoreSiteNode) device.findMySite();
				if (!((Object) newSite).equals(oldSite)) {
					updateDeviceForNewSite(device, newSite);
					fixupOldNetwork(oldSite);
				}

				if (trace.verbose)
					dumpCcnNetwork("After cleanup source - ", sourceParent);
				if (trace.verbose)
					dumpCcnNetwork("After cleanup destination - ", device);
			}
		} catch (CoreNotFoundException e) {
			// A failed site lookup skips the remaining fixups and is only traced.
			if (trace.general)
				trace.error("Failed to clean up CCN device references after a move");
		}
	}

	@Override
	public void cleanupAfterCopy(CoreBACnetHWDevice device) {
		try {
			// A copy has no source site, so only the destination is prepared and nothing is
			// deleted.
			if (isCcnDevice(device)) {
				if (trace.verbose)
					dumpCcnNetwork("Before cleanup copy - ", device);
				CoreSiteNode newSite = (CoreSiteNode) device.findMySite();
				updateDeviceForNewSite(device, newSite);

				if (trace.verbose)
					dumpCcnNetwork("After cleanup copy - ", device);
			}
		} catch (CoreNotFoundException e) {
			if (trace.general)
				trace.error("Failed to clean up CCN device references after a move");
		}
	}

	/**
	 * The destination CCN network is ensured first; the two later steps each swallow their own
	 * CJException, so a failed gateway update does not stop the equipment fixups.
	 */
	private void updateDeviceForNewSite(CoreBACnetHWDevice device, CoreSiteNode newSite) {
		fixupNewNetwork(newSite);
		fixupGatewayIpAddress(device);
		fixupCcnDevicesForEquipment(device);
	}

	private void fixupGatewayIpAddress(CoreBACnetHWDevice device) {
		try {
			nodeAdapter.updateGatewayIpAddress(device);
		} catch (CJException e) {
			// unable to complete fixups
		}
	}

	private void fixupCcnDevicesForEquipment(CoreBACnetHWDevice device) {
		// A failure on one equipment node is ignored and the loop moves on; equipment that is not
		// BACnet equipment is skipped.
		List<CoreEquipmentNode> equipmentList = device.getEquipment(false);
		for (CoreEquipmentNode equipmentNode : equipmentList) {
			try {
				// See if we need to repair a control device
				if (equipmentNode instanceof CoreBACnetEquipmentNode)
					deviceUpdater.updateControlDevice((CoreBACnetEquipmentNode) equipmentNode);
			} catch (CJException e) {
				// ignore any problems and go on to the next device
			}
		}
	}

	/**
	 * The old site's network is deleted only when getAllDeviceManagers returns an empty list; any
	 * CJException leaves it in place.
	 */
	private void fixupOldNetwork(CoreSiteNode oldSite) {
		try {
			CcnNetwork oldNetwork = factory.createCcnNetwork(oldSite);
			List<CcnDeviceManager> managers = oldNetwork.getAllDeviceManagers();
			if (managers.isEmpty()) {
				oldNetwork.delete();
			}
		} catch (CJException e) {
			// unable to complete fixups
		}
	}

	private void fixupNewNetwork(CoreSiteNode newSite) {
		factory.createCcnNetworkCreator(newSite).ensureCcnNetwork();
	}

	/**
	 * A device counts as CCN only if the adapter reports it as an IVU integrator that is not an
	 * embedded CCN gateway, so embedded gateways are left out of every move, copy and delete
	 * cleanup.
	 */
	private boolean isCcnDevice(CoreBACnetHWDevice device) {
		return nodeAdapter.isIvuIntegrator(device) && !nodeAdapter.isEmbeddedCcnGateway(device);
	}

	/**
	 * Before a CCN capable device is deleted or moved, deletes its CCN device,
	 * or the whole CCN group if it is the last CCN device manager in the site.
	 */
	@Override
	public void cleanupBeforeDelete(CoreBACnetHWDevice device) {
		if (isCcnDevice(device)) {
			if (trace.verbose)
				dumpCcnNetwork("Before delete cleanup - ", device);
			// This runs before deletion, so the device is still counted among the managers; when
			// it is the last one, the whole CCN network is deleted instead of just its own CCN
			// device.
			if (isLastCcnDeviceManagerInSite(device)) {
				if (trace.on)
					trace.info("Cleaning up empty CCN Group because last CCN capable bacnet device is being deleted or moved.");
				deleteCcnGroup(device);
			} else {
				if (trace.on)
					trace.info("Cleaning up CCN device because CCN capable bacnet device is being deleted or moved.");
				deleteMyCcnDevice(device);
			}

			if (trace.verbose)
				dumpCcnNetwork("After delete cleanup - ", device);
		}
	}

	private void deleteMyCcnDevice(CoreBACnetHWDevice device) {
		try {
			CcnDeviceManager manager = factory.createCcnDeviceManager(device);
			CcnDevice ccnDevice = manager.toCcnDevice();
			// When the manager yields no CCN device, nothing is deleted.
			if (ccnDevice != null)
				ccnDevice.delete();
		} catch (CJException e) {
			// ignored; nothing is deleted
		}
	}

	private void deleteCcnGroup(CoreBACnetHWDevice device) {
		try {
			CcnNetwork network = factory.createCcnNetwork((CoreSiteNode) device.findMySite());
			network.delete();
		} catch (CoreDatabaseException e) {
			if (trace.on)
				trace.error("Error cleaning up CCN Group after delete of: " + device);
		}
	}

	private boolean isLastCcnDeviceManagerInSite(CoreBACnetHWDevice deviceNode) {
		try {
			CcnNetwork network = factory.createCcnNetwork((CoreSiteNode) deviceNode.findMySite());
			List<CcnDeviceManager> managers = network.getAllDeviceManagers();
			// The count includes this device, so a result of 1 means deleting it empties the site,
			// and 0 also returns true. A failed site lookup returns false, and the caller then
			// deletes only the device's own CCN device.
			return managers.size() <= 1;
		} catch (CoreNotFoundException e) {
			return false;
		}
	}

	/**
	 * Trace helper that logs, for the node's site, each CCN device address with its equipment
	 * reference names. It reads the group from the site's child of type 599 and the devices from
	 * category 134221824.
	 */
	private void dumpCcnNetwork(String label, CoreNode node) {
		try {
			CoreSiteNode site = (CoreSiteNode) node.findMySite();
			label += site.getDisplayPath() + " - ";
			try {
				CoreCcnGroup group = (CoreCcnGroup) site.getChildByType((short) 599);
				List<CoreCcnHWDevice> ccnDevices = (List) group.getChildrenByCategory(134221824);
				for (CoreCcnHWDevice device : ccnDevices) {
					List<CoreEquipmentNode> eqs = device.getEquipment(false);
					for (CoreEquipmentNode eq : eqs) {
						trace.info(label + "   Device " + device.getCcnAddress() + ": " + eq.getReferenceName());
					}
					if (eqs.isEmpty())
						trace.info(label + "   Device " + device.getCcnAddress() + ": has no equipment");
				}
				if (ccnDevices.isEmpty())
					trace.info(label + "   site has no CCN controllers");
			} catch (CoreNotFoundException e) {
				// A missing group is logged as no CCN network, while a missing site is traced only
				// at verbose level.
				trace.info(label + "   No CCN network\n\r");
			}

		} catch (CoreNotFoundException e) {
			if (trace.verbose)
				trace.error("Failed to find site for " + node, e);
		}

	}
}

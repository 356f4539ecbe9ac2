package com.callazo.green.ccn.util;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.RefName;
import com.callazo.green.common.util.CollectionAssistant;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.comm.connection.ConnectionUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.IntegerData;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;
import org.jetbrains.annotations.Nullable;

/**
 * Help find CCN nodes within the current system.
 * <p>
 * Note that the generic methods provided here rely on the only logical device connection path, namely the known path as defined by the user when creating a new site.
 * When that path is changed, these methods will break down or at least not work as expected. If the customer has a system in a substantially changed hierarchy, these methods
 * will not work properly (or at all).
 */
public class CcnFinder
{
	private final CcnCoreNodeAdapter ccnCoreNodeAdapter;

	CcnFinder()
	{
		ccnCoreNodeAdapter = new CcnCoreNodeAdapter();
	}

	public CcnFinder(CcnCoreNodeAdapter ccnCoreNodeAdapter) {
		this.ccnCoreNodeAdapter = ccnCoreNodeAdapter;
	}
	/**
	 * Find all the CCN routers (IVU integrators) on the IP network of the group's site.
	 * <p>
	 * If there are no such devices on the site, this method will return an empty list.
	 *
	 * @param groupNode A <tt>ccngroup</tt> node
	 * @return a non-null, possibly empty list of CCN routers available
	 *
	 */
	public List<CoreBACnetHWDevice> findCcnRouters(CoreCcnGroup groupNode)
	{
		// The cast assumes the group sits directly under its site, as in the hierarchy built at
		// site creation; a moved group fails here with a ClassCastException.
		CoreSiteNode site = (CoreSiteNode)groupNode.getParent();
		return findCcnRouters(site);
	}

	public List<CoreBACnetHWDevice> findCcnRouters(CoreSiteNode site)
	{
		try
		{
			return getIntegrators(site);
		}
		catch(CoreNotFoundException ignored)
		{
			// A site with no type-202 network child yields an empty list instead of an exception,
			// so callers can always iterate the result.
			return CollectionAssistant.list(CoreBACnetHWDevice.class);
		}
	}

	private List<CoreBACnetHWDevice> getIntegrators(CoreSiteNode site) throws CoreNotFoundException
	{
		List<CoreBACnetHWDevice> integrators = new ArrayList<>();
		// Only the network child of type 202 is searched, and only its category-4352 children are
		// taken as candidate routers; each is cast to a BACnet device before the integrator check.
		CoreNode ipNet = site.getChildByType((short) 202);
		List<CoreNode> devices = ipNet.getChildrenByCategory(4352);
		for (CoreNode device : devices)
		{
			CoreBACnetHWDevice hwDevice = (CoreBACnetHWDevice) device;

			if (ccnCoreNodeAdapter.isIvuIntegrator(hwDevice))
			{
				integrators.add(hwDevice);
			}
		}
		return integrators;
	}

	/**
	 * Find all the CCN devices in a device group.
	 *
	 * @param ccnGroupNode The <tt>ccngroup</tt> node to search
	 * @return A non-null, possibly-empty list of all CCN devices in the group
	 */
	public List<CoreCcnHWDevice> findDevices(CoreCcnGroup ccnGroupNode)
	{
		// Children of category 4096 are returned as CCN devices; an empty group gives an empty
		// list.
		return (List) ccnGroupNode.getChildrenByCategory(4096);
	}

	/**
	 * Find the CCN device in a device group with the specified <tt>CcnAddress</tt>.
	 *
	 * @param ccnGroupNode The <tt>ccngroup</tt> node to search
	 * @param address      The address to search for
	 * @return The matching CCN device, or null if no match was found
	 */
	public CoreCcnHWDevice findDevice(CoreCcnGroup ccnGroupNode, CcnAddress address)
	{
		for (CoreCcnHWDevice ccnDevice: findDevices(ccnGroupNode))
		{
			// The first device in child order with an equal address is returned; duplicates after
			// it are never seen.
			if (ccnDevice.getCcnAddress().equals(address))
				return ccnDevice;
		}
		return null;
	}

	/**
	 * Find the CCN device manager implied by the <tt>address</tt>.
	 * This is the integrator or router that this specified address should connect to. A router matches when
	 * its address equals <tt>address</tt> or its element number equals <tt>address.getBus()</tt>.
	 * If no router matches, the gateway of the site containing <tt>ccnGroup</tt> is used.
	 *
	 * @param address  The address to find the CCN device manager for
	 * @param ccnGroup The <tt>ccngroup</tt> node to search
	 * @return The CCN device manager implied by address, or null if not found
	 */
	public CoreBACnetHWDevice findDeviceManagerForAddress(CcnAddress address, CoreCcnGroup ccnGroup)
	{
		try {
			CoreSiteNode site = (CoreSiteNode) ccnGroup.findMySite();
			List<CoreBACnetHWDevice> integrators = findCcnRouters(site);
			for (CoreBACnetHWDevice router: integrators)
			{
				// A router's own address is always on bus 0, so an address matches a router either
				// exactly or when its bus number equals the router's element number; the first
				// router in list order that matches wins.
				CcnAddress routerAddress = new CcnAddress(0,ccnCoreNodeAdapter.getElementNumber(router));
				if (address.equals(routerAddress))
					return router;
				if (routerAddress.getElement() == address.getBus())
					return router;
			}
			// With no matching router the deprecated gateway lookup decides; if that throws, the
			// catch below turns it into null, as does a failed element-number read, which ends the
			// whole search rather than skipping that router.
			return findGateway(site);
		}
		catch (CJException e) {
			return null;
		}

	}

	public CoreBACnetHWDevice findDeviceManagerWithAddress(CcnAddress routerAddress, CoreCcnGroup ccnGroup)
	{
		// integrators and gateways are addressed here: must have bus == 0.
		if (!routerAddress.isBusZero())
			return null;
		
		// This expects the group's parent to be the site itself; any other parent fails the cast,
		// unlike findDeviceManagerForAddress, which walks up with findMySite.
		CoreSiteNode site = (CoreSiteNode)ccnGroup.getParent();
		List<CoreBACnetHWDevice> integrators = findCcnRouters(site);
		for (CoreBACnetHWDevice router: integrators)
		{
			try
			{
				// A router whose element number cannot be read is skipped and the search goes on
				// with the next router, unlike findDeviceManagerForAddress, where the same failure
				// returns null at once.
				int element = ccnCoreNodeAdapter.getElementNumber(router);
				if (routerAddress.getElement() != element)
					continue;
				else
					return router;
			}
			catch(CJException ignored)
			{
			}
		}
		return null;
	}

	/**
	 * Find the <tt>ccngroup</tt> node for a CCN equipment.
	 *
	 * @param equipNode The node to search
	 * @return the <tt>ccngroup</tt>, or null if the equipment is not attached to a device
	 * @throws com.callazo.green.core.data.CoreNotFoundException if none found or the passed node is not an equipment of CCN group
	 */
	public CoreCcnGroup findGroup(CoreEquipmentNode equipNode) throws CoreNotFoundException
	{
		// Unattached equipment returns null instead of throwing, so callers must handle both
		// outcomes.
		if(!equipNode.isAttachedToDevice())
			return null;
		CoreNode myDevice = equipNode.findMyDevice();
		return findGroup((CoreBACnetHWDevice)myDevice);
	}

	/**
	 * Find the <tt>ccngroup</tt> node for a site node.
	 *
	 * @param mySite The site node to search
	 * @return non-null, a valid <tt>ccngroup</tt>
	 * @throws com.callazo.green.core.data.CoreNotFoundException if none found or the passed node is not a site
	 */
	public CoreCcnGroup findGroup(CoreSiteNode mySite) throws CoreNotFoundException
	{
		return (CoreCcnGroup) mySite.getChildByType((short) 599);
	}

	/**
	 * Find the <tt>ccngroup</tt> node for a <tt>ccnhwdevice</tt> node. The <tt>ccngroup</tt> is an ancestor.
	 *
	 * @param ccnDeviceNode The CCN device node to search from
	 * @return non-null, a valid <tt>ccngroup</tt>
	 * @throws com.callazo.green.core.data.CoreNotFoundException if no <tt>ccngroup</tt> ancestor is found
	 */
	public CoreCcnGroup findGroup(CoreCcnHWDevice ccnDeviceNode) throws CoreNotFoundException
	{
		return (CoreCcnGroup) ccnDeviceNode.findAncestorOfType((short) 599);
	}

	/**
	 * Find the <tt>ccngroup</tt> node of the site containing a BACnet device.
	 *
	 * @param deviceNode The device node to search from
	 * @return non-null, a valid <tt>ccngroup</tt>
	 * @throws com.callazo.green.core.data.CoreNotFoundException if no site or <tt>ccngroup</tt> is found
	 */
	public CoreCcnGroup findGroup(CoreBACnetHWDevice deviceNode) throws CoreNotFoundException
	{
		// The site is found by walking up to the nearest ancestor of type 105, and its type-599
		// child is the group.
		CoreNode mySite = deviceNode.findAncestorOfType((short) 105);
		return (CoreCcnGroup) mySite.getChildByType((short) 599);
	}

	/**
	 * Find the <tt>ccngroup</tt> node whose connection is some kind of CCN connection targeted to the specified path.
	 *
	 * @param connectionPath The connection string to search for (ie /trees/network/Site 1/LON Network/CONNECTION)
	 * @param session        The session in which to search
	 * @return A valid <tt>ccngroup</tt> or null
	 */
	public CoreCcnGroup findGroup(String connectionPath, CoreDataSession session)
	{
		Collection<CoreSiteNode> sites = findSites(session);
		for(CoreNode node : sites)
		{
			CoreSiteNode site = (CoreSiteNode) node;
			try
			{
				CoreCcnGroup group = findGroup(site);
				CoreNode tildeConnectionNode = group.getChild(RefName.CONNECTION);
				String targetAttribute = tildeConnectionNode.getAttribute(CoreNode.TARGET);
				// Only an exact, case-sensitive match of the connection node's target attribute
				// selects a group; sites without a group or connection child are skipped.
				if(!connectionPath.equals(targetAttribute))
					continue;
				return group;
			}
			catch(CoreNotFoundException ignored)
			{
			}
		}
		return null;
	}

	/**
	 * Find <tt>ccngroup</tt> nodes in the tree.
	 *
	 * @param session The session in which to search
	 * @return list of found groups
	 */
	public List<CoreCcnGroup> findGroups(CoreDataSession session) {
		return CoreCcnGroup.findAllCcnGroups(session);
	}

	/**
	 * Find the <tt>network</tt> node for a <tt>ccngroup</tt>.
	 *
	 * @param groupNode The <tt>ccngroup</tt> node to search
	 * @return non-null, a valid <tt>network</tt>
	 * @throws com.callazo.green.core.data.CoreNotFoundException if none found or the passed node is not a <tt>ccngroup</tt>
	 */
	public CoreNetwork findNetwork(CoreCcnGroup groupNode) throws CoreNotFoundException
	{
		CoreSiteNode siteNode = (CoreSiteNode)groupNode.findMySite();
		return (CoreNetwork)siteNode.getChildByType((short) 202);
	}

	/**
	 * Look for an o+ CCN site and get the site's node.
	 *
	 * @param session The data session to search
	 * @return The found site node or null
	 */
	@Nullable
	public CoreSiteNode findOnlyCcnSite(CoreDataSession session)
	{
		for (CoreNode node : findSites(session))
		{
			try
			{
				CoreSiteNode site = (CoreSiteNode) node;
				// Called only for its exception: a site counts as a CCN site when it has a
				// type-599 child, and the first such site in list order is returned.
				findGroup(site);
				return site;
			} catch (CoreNotFoundException ignored)
			{
			}
		}
		return null;
	}

	/**
	 * Return the number of sites that have CCN groups.
	 *
	 * @param session The data session to search
	 * @return The count
	 */
	public int countCcnSites(CoreDataSession session)
	{
		return CollectionUtils.countMatches(findSites(session), new Predicate<CoreSiteNode>()
        {
            @Override
            public boolean evaluate(CoreSiteNode site)
            {
                try
                {
                    // Same test as findOnlyCcnSite, so the count agrees with which sites that
                    // method would accept.
                    findGroup(site);
                    return true;
                }
                catch (CoreNotFoundException ignored)
                {
                    return false;
                }
            }
        });
	}

	private Collection<CoreSiteNode> findSites(CoreDataSession session)
	{
		CoreNode networkRoot = session.getExpectedNode("/trees/network");
		// Discovered sites are left out, so every site-based lookup here considers only sites that
		// are not marked discovered.
		List<CoreNode> sites = networkRoot.getChildrenByType((short) 105).stream()
				.filter(n -> !n.isDiscovered())
				.collect(Collectors.toList());

        return CollectionUtils.collect(sites, new Transformer<CoreNode, CoreSiteNode>()
        {
            @Override
            public CoreSiteNode transform(CoreNode coreNode)
            {
                return (CoreSiteNode) coreNode;
            }
        });
	}

	public BACnetIPConnection findBACnetConnection(CoreCcnGroup groupNode) throws ConnectionException
	{
		try
		{
			CoreNetwork network = findNetwork(groupNode);
			// The cast assumes the site network's connection is a BACnet IP connection; another
			// connection type throws ClassCastException, not ConnectionException.
			return (BACnetIPConnection)ConnectionManager.getConnection(network);
		}
		catch (CoreNotFoundException e)
		{
			throw new ConnectionException("Unable to find CCN Network.", e);
		}
	}

	public CcnIPConnection findCcnConnection(CoreCcnGroup groupNode) throws ConnectionException
	{
		return (CcnIPConnection)ConnectionManager.getConnection(groupNode);
	}

	public List<CoreNode> findCcnIpConnectionNodes(CoreDataSession session)
	{
		try
		{
			CoreNode connections = session.getRoot().evalToNode("/trees/config/connections");
			return connections.getChildrenByAttribute(CoreNode.DEFINITION, ConnectionType.CCN_IP.getCloneSource(), true);
		}
		catch(CoreExpressionException ignored)
		{
			// When the connections path cannot be evaluated, callers get an empty list rather than
			// an exception.
			return Collections.emptyList();
		}
	}

	/**
	 * Find the IP address for the connection where <code>node</code> resides,
	 * as determined from the parent of <code>node</code>.
	 * @param node {@code ccnGroup} or child node of {@code ccnGroup} of given CCN connection
	 * @return remote IP address
	 * @throws CJException if IP address cannot be retrieved
	 */
	public String findServerIp(CoreNode node) throws CJException {
		try {
			// The address comes from the parent of the node, so pass the group or a direct child
			// of it; a null address is reported as a CJException.
			byte[] addr = ConnectionUtility.getIpAddress(node.getParent());
			if (addr == null) throw new CJException("Cannot determine Server IP address");
			return InetAddress.getByAddress(addr).getHostAddress();
		} catch (UnknownHostException e) {
			throw new CJException(e.getMessage(), e);
		}
	}

	/**
	 * Retrieve IP address of building integrator for specified CCN Group.
	 * Never presents local address 127.0.0.1, but instead returns the empty string.
	 * @param ccnGroup A <tt>ccngroup</tt> node
	 * @return IP address of building integrator for specified CCN Group.
	 * @throws CoreNotFoundException if CCN Network is not defined on the site
	 */
	public String getConnectionIp(CoreCcnGroup ccnGroup) throws CoreNotFoundException {
		String address = ccnGroup.getCcnGatewayIpAddress();
		// Both a missing address and the loopback address come back as "", so callers test for
		// emptiness only.
		return address == null || "127.0.0.1".equals(address) ? "" : address;
	}

	public CoreNode findServerIpNode(CoreCcnGroup groupNode) throws CoreNotFoundException
	{
		CoreNode connectionTargetNode = findCcnConnectionNode(groupNode);
		return connectionTargetNode.getExpectedChild("ip_address");
	}

	//TODO: add defaults
	public IntegerData findConnectionRetries(CoreCcnGroup groupNode) throws CoreNotFoundException
	{
		CoreNode connectionTargetNode = findCcnConnectionNode(groupNode);
		return connectionTargetNode.getExpectedChild("tuningparams").getExpectedChild("comm_retries").asInteger();
	}

	//TODO: add defaults
	public IntegerData findConnectionCommTimeout(CoreCcnGroup groupNode) throws CoreNotFoundException
	{
		CoreNode connectionTargetNode = findCcnConnectionNode(groupNode);
		return connectionTargetNode.getExpectedChild("tuningparams").getExpectedChild("comm_timeout").asInteger();
	}

	//TODO: add defaults
	public IntegerData findDoSync(CoreCcnGroup groupNode) throws CoreNotFoundException
	{
		CoreNode connectionTargetNode = findCcnConnectionNode(groupNode);
		return connectionTargetNode.getExpectedChild("tuningparams").getExpectedChild("dosync").asInteger();
	}

	public IntegerData findCcnPort(CoreCcnGroup groupNode) throws CoreNotFoundException
	{
		CoreNode connectionTargetNode = findCcnConnectionNode(groupNode);
		return connectionTargetNode.getExpectedChild("port").asInteger();
	}

	/**
	 * Find the element number parameter from the CCN Connection of the specified group.
	 * The element number distinguishes the CCN connection from other CCN connections that
	 * share the same IP address and port.
	 * @param group A <tt>ccngroup</tt> node
	 * @return the element number on the specified connection
	 * @throws CoreNotFoundException if the connection parameter cannot be found
	 * @throws CJDataValueException if the connection parameter is not the expected type
	 */
	public IntegerData findElementNumber(CoreCcnGroup group) throws CoreNotFoundException, CJDataValueException {
		CoreNode connectionNode = findCcnConnectionNode(group);
		return connectionNode.getExpectedChild("element").asInteger();
	}

	private CoreNode findCcnConnectionNode(CoreCcnGroup groupNode) throws CoreNotFoundException
	{
		// The group's connection child holds the real connection node in its target attribute; all
		// the tuning, port and element lookups below read children of that target.
		CoreNode tildeConnectionNode = groupNode.getExpectedChild(RefName.CONNECTION);
		return tildeConnectionNode.getCoreNodeAttribute(CoreNode.TARGET);
	}

	/**
	 * get a CCN gateway for a site
	 *
	 * @param groupNode A <tt>ccngroup</tt> node
	 * @return {@link com.callazo.green.core.data.CoreNode} - CCN Gateway
	 * @throws com.callazo.green.core.data.CoreNotFoundException if no gateway found
	 * @deprecated not using "gateway" device is recommended :<ul>
	 * <li>there can be other gateways e.g in modbus bridge topology
	 * <li> some buildings can contain several o+ instances
	 * </ul>
	 * Use #findCcnRouters(CoreCcnGroup) instead
	 */
	@Deprecated
	public CoreBACnetHWDevice findGateway(CoreCcnGroup groupNode) throws CoreNotFoundException
	{
		CoreSiteNode site = (CoreSiteNode) groupNode.findMySite();
		return findGateway(site);
	}

	/**
	 * Get a CCN gateway for a site.
	 *
	 * @param site A <tt>site</tt> node
	 * @return {@link com.callazo.green.core.data.CoreNode} - CCN Gateway
	 * @throws com.callazo.green.core.data.CoreNotFoundException if no gateway found
	 * @deprecated not using "gateway" device is recommended :<ul>
	 * <li>there can be other gateways e.g in modbus bridge topology
	 * <li> some buildings can contain several o+ instances
	 * </ul>
	 * Use #findCcnRouters(CoreCcnGroup) instead
	 */
	@Deprecated
	public CoreBACnetHWDevice findGateway(CoreSiteNode site) throws CoreNotFoundException
	{
		try
		{
			CoreNode ipNet = site.getChildByType((short) 202);
			List<CoreNode> integrators = ipNet.getChildrenByCategory(4352);
			for (CoreNode integrator : integrators)
			{
				CoreBACnetHWDevice router = (CoreBACnetHWDevice) integrator;
				// A router only counts when it is an IVU integrator and its device manager reports
				// itself as gateway; the first such one in list order is returned.
				if (ccnCoreNodeAdapter.isIvuIntegrator(router))
				{
					CcnDeviceManager routerDevice = CcnFactory.instance().createCcnDeviceManager(router);
					if (routerDevice.isGateway()) return router;
				}
			}
		}
		catch (CJException ignored) {}
		throw new CoreNotFoundException("CCN gateway is not found in the system");
	}
}

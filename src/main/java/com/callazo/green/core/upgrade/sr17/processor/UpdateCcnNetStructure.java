package com.callazo.green.core.upgrade.sr17.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.RefName;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 Update Notes:

* The first site that has CCN/CRnet networks is updated.
* The site gets a ccn_group, created if needed, together with the CCN IP connection it uses.
* All CCN/CRnet devices found in the site's networks (including nested ones) are moved directly under the ccn_group,
  and the old networks are deleted afterwards.
* Device reference names are made unique within the ccn_group.
* The devices get the bus number of the network they were in.
* The "controlDevice" values of the equipment linked to a device are updated if necessary.

*/

public class UpdateCcnNetStructure implements Processor
{
    /**
     * Only the first site returned by getAllSites that has a child of type 600 is updated; any
     * later sites are left as they are.
     */
    @Override
    public void execute(CoreNode node)
    {
        CoreSiteNode site = (CoreSiteNode) findSiteWithCRNET(node);
        if (site == null) {
            return;  // No site with Carrier networking, so nothing to update
        }

        try {
            CoreCcnGroup ccnGroup = findOrCreateCcnGroup(site);

            // Devices and networks are collected during the walk but not moved until it ends, so
            // reparenting cannot alter the tree while it is being walked.
            MyTreeWalker treeWalker = new MyTreeWalker();
            treeWalker.start(site);

            // Walk through all the HW devices now and change any controlDevice item in the equipment carrier links
            for (CoreCcnHWDevice device : treeWalker.devices) {
                // Make this device a top level device in the ccn group
                device.setReferenceName(ccnGroup.makeUniqueRefName(device.getReferenceName()));
                // The unique reference name is applied before setParent, so the device never sits
                // under the group with a name that clashes with a sibling.
                device.setParent(ccnGroup);

                List<CoreNode> links = device.getChildrenByType((short) 71);
                for (CoreNode linkNode : links) {
                    CoreEquipmentNode eqNode = (CoreEquipmentNode) linkNode.getCoreNodeAttribute(CoreNode.TARGET);

                    String path = eqNode.getAttribute(CoreNode.CONTROL_DEVICE, "");
                    // getPath is read after setParent, so it already reflects the device's new
                    // place under the ccn_group.
                    String correctPath = device.getPath();  //This will now be the new path to the device in the new location
                    // The attribute is written only when it differs, which leaves equipment that
                    // already points to the new path untouched.
                    if (!path.equals(correctPath)) {
                        eqNode.setAttribute(CoreNode.CONTROL_DEVICE, correctPath);
                    }
                }
            }

            // Delete the old networks now that devices have been moved
            for (CoreNetwork crNet : treeWalker.networks) {
                // Networks are deleted only after every device has been reparented; deleting them
                // earlier would delete the devices that are still inside them.
                crNet.delete();
            }
        }
        catch (CJException e) {
            // Any CJException stops the upgrade, and only the message is carried into
            // UpgradeFailedException.
            throw new UpgradeFailedException("Exception updating CCN network structure.  Reason: " + e.getMessage());
        }
    }

    private CoreNode findSiteWithCRNET(CoreNode node)
    {
        List<CoreSiteNode> sites = CoreSiteNode.getAllSites(node.getSession());

        for (CoreSiteNode site: sites) {
            if (site.hasChildrenOfType((short) 600)) {
                return site;
            }
        }
        return null;
    }

    /**
     * An existing child of type 599 is reused. A new group and its connection are created only
     * when getChildByType throws CoreNotFoundException.
     */
    private CoreCcnGroup findOrCreateCcnGroup(CoreSiteNode site)
    {
        try {
            return (CoreCcnGroup)site.getChildByType((short) 599);
        }
        catch (CoreNotFoundException ignored) {
            return createCcnGroupAndConnection(site);
        }
    }

    private CoreCcnGroup createCcnGroupAndConnection(CoreSiteNode site)
    {
        CoreCcnGroup groupNode = createCcnGroupNode(site);

        // Create the connection at the same time as the group, even though it may not be used yet.
        findOrCreateConnection(groupNode, site.getSession());

        return groupNode;
    }

    private CoreCcnGroup createCcnGroupNode(CoreSiteNode site)
    {
        // Create the ccn_group node first
        String referenceName = site.getParent().makeUniqueRefName("ccn_group");
        CoreNode prototype = site.getSession().getExpectedNode("/defs/master/carrier/new_ccn_group");
        return (CoreCcnGroup)prototype.clone(site, referenceName);
    }

    /**
     * At most one CCN IP connection is reused, the first one found under
     * /trees/config/connections. A new one is cloned only when none exists.
     */
    private void findOrCreateConnection(CoreCcnGroup groupNode, CoreDataSession session)
    {
        CoreNode cloneSrc = session.getExpectedNode(ConnectionType.CCN_IP.getCloneSource());
        CoreNode connectionsNode = session.getExpectedNode("/trees/config/connections");
        CoreNode myConnNode = findCcnConnection(connectionsNode);

        if (myConnNode == null) {
            myConnNode = createNewConnection(cloneSrc, connectionsNode);
        }
        // The target is set before the address and port, so the group's connection child already
        // points at the connection they are written to.
        setConnectionTarget(groupNode, myConnNode);

        setConnectionAddress(groupNode, myConnNode);

        if (CJProduct.isAOpen())
            groupNode.setupAOpenConnection(myConnNode);
    }

    private CoreNode createNewConnection(CoreNode cloneSrc, CoreNode connectionsNode)
    {
        CoreNode myConnNode;
        myConnNode = cloneSrc.clone(connectionsNode, connectionsNode.makeUniqueRefName(cloneSrc.getReferenceName()));
        return myConnNode;
    }

    private void setConnectionAddress(CoreCcnGroup groupNode, CoreNode myConnNode)
    {
        try {
            // When the group has no gateway address, the connection keeps its cloned address, but
            // it still gets a unique port.
            String address = groupNode.getCcnGatewayIpAddress();
            groupNode.setupGatewayAddress(myConnNode, address);
        }
        catch (CoreNotFoundException ignored) {
            // No gateway address, so leave the connection's address as it is
        }

        setupUniquePort(myConnNode, groupNode.getSession());
    }

    private void setConnectionTarget(CoreCcnGroup groupNode, CoreNode myConnNode)
    {
        // Point the group's connection node at the connection
        CoreNode tildeConnectionNode = groupNode.getExpectedChild(RefName.CONNECTION);
        tildeConnectionNode.setCoreNodeAttribute(CoreNodeConstants.TARGET, myConnNode);

        // Use the connection's path as its key
        try {
            // A CJDataValueException while setting the key is ignored, so the connection is still
            // targeted and configured.
            myConnNode.setAttribute(CoreNode.KEY, myConnNode.getPath());
        }
        catch (CJDataValueException e) {
            // Ignored
        }
    }

    private CoreNode findCcnConnection(CoreNode connections)
    {
        for (CoreNode connNode : connections.getChildren()) {
            try {
                // Connections whose type cannot be read are skipped rather than failing the
                // upgrade.
                if (ConnectionType.CCN_IP != Connection.getConnectionType(connNode))
                    continue;

                // This is the CCN IP connection that is needed for the upgrade
                return connNode;
            }
            catch (CJDataValueException ignore) {
                // Skip connections whose type can't be read
            }
        }
        return null;
    }

    private void setupUniquePort(CoreNode connectionNode, CoreDataSession session)
    {
        // Ports are compared as strings, so a port stored with a different text form, such as a
        // leading zero, is not treated as a duplicate.
        Set<String> existingPorts = new HashSet<String>();
        CoreNode connections = session.getExpectedNode("/trees/config/connections");

        for (CoreNode connection: connections.getChildren()) {
            // The connection being configured is excluded, so its own current port does not count
            // as taken.
            if (connection.hasChild("port") && !connection.equals(connectionNode)) {
                String port = connection.getExpectedChild("port").getValueString();
                existingPorts.add(port);
            }
        }

        CoreNode portNode = connectionNode.getExpectedChild("port");
        int tryThisPort = portNode.getIntAttribute(CoreNode.VALUE);
        // The search starts at the connection's current port and counts up by one until it finds a
        // free one. For example, with 5000 and 5001 in use and a start of 5000, the result is
        // 5001, assuming the starting value is 5000.
        while (true) {
            String port = String.valueOf(tryThisPort);
            if (!existingPorts.contains(port)) {
                portNode.setValueString(port);
                return;
            }
            ++tryThisPort;
        }
    }

    class MyTreeWalker extends TreeWalker
    {
        private List<CoreCcnHWDevice> devices = new ArrayList<CoreCcnHWDevice>();
        private List<CoreNetwork> networks = new ArrayList<CoreNetwork>();

        @Override
        protected void process(CoreNode node) throws Exception
        {
            // Only node types 105, 600, 601 and 602 are descended into. Other types are not
            // walked, so networks under them are never found.
            switch (node.getNodeType()) {
                case 105: {
                    List<CoreNode> ccnNetworks = node.getChildrenByType((short) 600);
                    walkChildrenList(ccnNetworks);
                    break;
                }
                case 600: {
                    // Every device of type 601 or 602 directly in a network takes that network's
                    // number as its bus number, before the nested networks below it are walked.
                    short[] types = {601, 602};
                    List<CoreNode> ccnDevices = node.getChildrenByType(types);
                    CoreNetwork ccnNet = (CoreNetwork)node;
                    int bus = ccnNet.getNetworkNumber();

                    for (CoreNode ccnNode : ccnDevices) {
                        CoreCcnHWDevice ccnDevice = (CoreCcnHWDevice) ccnNode;
                        ccnDevice.setBusNumber(bus);

                        // Add the devices to the list so that the "controlDevice" values
                        // persisted within the equipment nodes can be updated later.
                        devices.add(ccnDevice);
                    }

                    networks.add((CoreNetwork) node);
                    walkChildrenList(ccnDevices);
                    break;
                }
                // A device can hold nested networks of type 600, and these are walked so their
                // devices are collected too.
                case 601:
                case 602: {
                    List<CoreNode> ccnNetworks = node.getChildrenByType((short) 600);
                    walkChildrenList(ccnNetworks);
                    break;
                }
            }
        }
    }
}

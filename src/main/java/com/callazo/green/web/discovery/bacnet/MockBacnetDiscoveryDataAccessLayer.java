/*
 * Serves a fixed in-memory tree of discovery entries (site, networks, devices, equipment) through
 * the DataAccessLayer interface. The constructor builds the tree with the create* helpers; each
 * entry keeps its parent under PARENT_ATTRIBUTE and an insertion-ordered set of children under
 * CHILDREN_ATTRIBUTE. Lookups such as queryById, queryByPath and getChildren walk those sets
 * recursively from site. Equipment entries are virtual entries pointing at their device, and
 * getParent follows that link. add, delete and commit report changes to the ChangeWatcherGlobal
 * given to setListener, so setListener must be called before them or they throw
 * NullPointerException.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.core.data.ChangeWatcherGlobal;
import com.callazo.green.core.data.Operator;
import com.callazo.green.discovery.bacnet.DeviceAddress;
import com.callazo.green.discovery.bacnet.DeviceData;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataEntryNotFoundException;
import com.callazo.green.web.data.GenericDataAttribute;
import com.callazo.green.web.data.GenericDataEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.Predicate;

public class MockBacnetDiscoveryDataAccessLayer implements DataAccessLayer
{
    /**
     * Tree links live in ordinary attributes: PARENT_ATTRIBUTE holds the parent entry and
     * CHILDREN_ATTRIBUTE a LinkedHashSet of child entries. REFERENCE_ATTRIBUTE is not read or
     * written by any method shown here.
     */
    DataAttribute PARENT_ATTRIBUTE = GenericDataAttribute.create("parent");
    DataAttribute CHILDREN_ATTRIBUTE = GenericDataAttribute.create("children");
    DataAttribute REFERENCE_ATTRIBUTE = GenericDataAttribute.create("reference");

    /**
     * site is the root that every query and getChildren(null) starts from; rootIpNetwork and
     * mstpNetwork are the two parents that addDevice picks between.
     */
    GenericDataEntry site;
    GenericDataEntry rootMstpNetwork;
    GenericDataEntry rootIpNetwork;
    GenericDataEntry mstpNetwork;

    /**
     * Receives nodeAdd and nodeDelete notifications; it stays null until setListener is called.
     */
    ChangeWatcherGlobal listener;

    public static final int ROOT_NETWORK_NUMBER = 888;
    public static final Long ROOT_NETWORK_DBID = 10000L;
    public static final int MSTP_NETWORK_NUMBER = 16101;
    public static final Long MSTP_NETWORK_DBID = 30000L;
    public static final int CMNET_NETWORK_NUMBER = 96101;
    public static final Long CMNET_NETWORK_DBID = 90000L;

    /**
     * Parents are created before their children because getDisplayPath reads ancestor names when
     * each entry is created. For example, "Root MS/TP Device 1" gets the display path "Site / Root
     * MS/TP Network / Root MS/TP Device 1".
     */
    public MockBacnetDiscoveryDataAccessLayer()
    {
        site = createSite(10L, "site", "Site", null);
        rootMstpNetwork = createNetwork(10001L, "root_mstp_network", "Root MS/TP Network", 16100, MediaType.MS_TP, site);
        GenericDataEntry device1a = createDevice(10002L, "mstp_device1", "Root MS/TP Device 1", 16100, 1610001, rootMstpNetwork);
        createEquipment(10003L, "mstp_equipment1", "Root MS/TP Equipment 1", device1a);
        createDevice(10004L, "device2", "Root MS/TP Device 2", 16100, 1610002, rootMstpNetwork);

        rootIpNetwork = createNetwork(10000L, "ip_network", "IP Network", 888, MediaType.BACNET_IP, site);
        rootIpNetwork.setAttribute(DiscoveryDataAttribute.IsNetwork.attr(), Boolean.TRUE);

        GenericDataEntry router = createDevice(20001L, "router", "Router 1", 888, 160001, rootIpNetwork);
        router.setAttribute(DiscoveryDataAttribute.IsRouter.attr(), Boolean.TRUE);
        router.setAttribute(DiscoveryDataAttribute.IsController.attr(), Boolean.FALSE);
        GenericDataEntry router2 = createDevice(20002L, "router_equip", "Router 2", 888, 160002, rootIpNetwork);
        router2.setAttribute(DiscoveryDataAttribute.IsRouter.attr(), Boolean.TRUE);
        router2.setAttribute(DiscoveryDataAttribute.IsController.attr(), Boolean.FALSE);
        createEquipment(20004L, "ip_equipment1", "IP Equipment 1", router2);
        GenericDataEntry ipDevice = createDevice(20003L, "ip_device", "IP Device", 888, 160003, rootIpNetwork);
        createEquipment(20005L, "ip_equipment2", "IP Equipment 2", ipDevice);

        mstpNetwork = createNetwork(30000L, "mstp_network", "MS/TP Network", 16101, MediaType.MS_TP, router);
        GenericDataEntry device1 = createDevice(40001L, "device1", "Device 1", 16101, 1610101, mstpNetwork);
        createEquipment(50001L, "equipment1", "Equipment 1", device1);
        createEquipment(50002L, "equipment2", "Equipment 2", device1);
        createEquipment(50003L, "equipment3", "Equipment 3", device1);
        GenericDataEntry device2 = createDevice(40002L, "device2", "Device 2", 16101, 1610102, mstpNetwork);
        createEquipment(50004L, "equipment4", "Equipment 4", device2);
        createDevice(40003L, "device3", "Device 3", 16101, 1610103, mstpNetwork);

        GenericDataEntry aar1 = createDevice(40004L, "aar_router1", "AAR Router 1", 16101, 1610104, mstpNetwork);
        aar1.setAttribute(DiscoveryDataAttribute.IsRouter.attr(), Boolean.TRUE);
        aar1.setAttribute(DiscoveryDataAttribute.IsController.attr(), Boolean.FALSE);
        GenericDataEntry aar2 = createDevice(40005L, "aar_router2", "AAR Router 2", 16101, 1610105, mstpNetwork);
        aar2.setAttribute(DiscoveryDataAttribute.IsRouter.attr(), Boolean.TRUE);
        aar2.setAttribute(DiscoveryDataAttribute.IsController.attr(), Boolean.FALSE);
        createEquipment(40005L, "aar_router2", "AAR Equipment", aar2);
    }

    /**
     * The anonymous subclass intercepts writes of the State attribute. A null state is dropped
     * entirely, so the previous state stays. A changing state also stores Percent as 68 before the
     * state itself is stored. All other attributes pass straight through.
     */
    private GenericDataEntry createEntry(Object id, String name)
    {
        return new GenericDataEntry(id, name, this)
        {
            @Override
            public void setAttribute(DataAttribute attribute, Object value)
            {
                if(attribute.equals(DiscoveryDataAttribute.State.attr()))
                {
                    UIState state = (UIState) value;
                    if(state == null  ) return;
                    if(state.isChanging()) super.setAttribute(DiscoveryDataAttribute.Percent.attr(), 68);
                }

                super.setAttribute(attribute, value);
            }
        };
    }

    /**
     * The site's path is "/" plus the reference, for example "/site". Its display path is that
     * path rather than a chain of names, because it has no parent to prefix.
     */
    public GenericDataEntry createSite(Long id, String reference, String name, GenericDataEntry parent)
    {
        GenericDataEntry siteEntry = createEntry(id, "/" + reference);
        siteEntry.setAttribute(DiscoveryDataAttribute.DeviceName.attr(), name);
        siteEntry.setAttribute(DiscoveryDataAttribute.DisplayPath.attr(), siteEntry.getPath());
        siteEntry.setAttribute(DiscoveryDataAttribute.IsNetwork.attr(), Boolean.FALSE);
        siteEntry.setAttribute(DiscoveryDataAttribute.IsSite.attr(), Boolean.TRUE);
        siteEntry.setAttribute(DiscoveryDataAttribute.TypeIcon.attr(), "/_common/lvl5/skin/graphics/type/network.gif");
        siteEntry.setAttribute(CHILDREN_ATTRIBUTE, new LinkedHashSet<GenericDataEntry>());
        if(parent != null) addChild(parent, siteEntry);
        return siteEntry;
    }

    /**
     * An existing child of parent with the same id is reused; otherwise a new entry is created at
     * parent path + "/" + reference, for example "/site/root_mstp_network". Reassigning
     * CHILDREN_ATTRIBUTE on a reused entry replaces its earlier children with an empty set.
     */
    public GenericDataEntry createNetwork(Long id, String reference, String name, int network, MediaType media, GenericDataEntry parent)
    {
        GenericDataEntry networkEntry = getChild(parent, id);
        if(networkEntry == null) networkEntry = createEntry(id, parent.getPath() + "/" + reference);

        // Linking to the parent and setting DeviceName both come before DisplayPath, which needs
        // both of them.
        if(parent != null) addChild(parent, networkEntry);
        networkEntry.setAttribute(DiscoveryDataAttribute.DeviceName.attr(), name);
        networkEntry.setAttribute(DiscoveryDataAttribute.DisplayPath.attr(), getDisplayPath(networkEntry));
        networkEntry.setAttribute(DiscoveryDataAttribute.IsNetwork.attr(), Boolean.TRUE);
        networkEntry.setAttribute(DiscoveryDataAttribute.Network.attr(), network);
        networkEntry.setAttribute(DiscoveryDataAttribute.MediaType.attr(), media);
        networkEntry.setAttribute(DiscoveryDataAttribute.TypeIcon.attr(), "/_common/lvl5/skin/graphics/type/network.gif");
        networkEntry.setAttribute(CHILDREN_ATTRIBUTE, new LinkedHashSet<GenericDataEntry>());
        return networkEntry;
    }

    /**
     * Devices follow the same reuse-by-id rule as networks. Their children set is reset before
     * linking, and their media type is inherited from the parent network. For example, device1
     * gets DeviceAddress(16101, 1610101) and DialSetting 40001.
     */
    public GenericDataEntry createDevice(Long id, String reference, String name, int network, final int deviceId, GenericDataEntry parent)
    {
        GenericDataEntry deviceEntry = getChild(parent, id);
        if(deviceEntry == null ) deviceEntry = createEntry(id, parent.getPath() + "/" + reference);
        deviceEntry.setAttribute(CHILDREN_ATTRIBUTE, new LinkedHashSet<GenericDataEntry>());

        addChild(parent, deviceEntry);
        // This write goes through the State override in createEntry; UNKNOWN is the starting state
        // until addDevice or addEquipment replaces it.
        deviceEntry.setAttribute(DiscoveryDataAttribute.State.attr(), UIState.UNKNOWN);
        deviceEntry.setAttribute(DiscoveryDataAttribute.Address.attr(), "");
        deviceEntry.setAttribute(DiscoveryDataAttribute.DeviceName.attr(), name);
        deviceEntry.setAttribute(DiscoveryDataAttribute.DisplayPath.attr(), getDisplayPath(deviceEntry));
        deviceEntry.setAttribute(DiscoveryDataAttribute.IsNetwork.attr(), Boolean.FALSE);
        deviceEntry.setAttribute(DiscoveryDataAttribute.Network.attr(), network);
        deviceEntry.setAttribute(DiscoveryDataAttribute.MediaType.attr(), parent.getAttribute(DiscoveryDataAttribute.MediaType.attr()));
        deviceEntry.setAttribute(DiscoveryDataAttribute.IsImported.attr(), Boolean.FALSE);
        deviceEntry.setAttribute(DiscoveryDataAttribute.IsRouter.attr(), Boolean.FALSE);
        deviceEntry.setAttribute(DiscoveryDataAttribute.IsController.attr(), Boolean.TRUE);
        deviceEntry.setAttribute(DiscoveryDataAttribute.IsEquipment.attr(), Boolean.FALSE);
        // The empty Address written above is replaced here by the string form of the
        // network/instance address, and the DeviceAddress object itself is stored alongside it.
        DeviceAddress address = new DeviceAddress(network, deviceId);
        deviceEntry.setAttribute(DiscoveryDataAttribute.Address.attr(), address.toString());
        deviceEntry.setAttribute(DiscoveryDataAttribute.DeviceAddress.attr(), address);
        deviceEntry.setAttribute(DiscoveryDataAttribute.DialSetting.attr(), id);
        deviceEntry.setAttribute(DiscoveryDataAttribute.ModelDescription.attr(), "Fake Device Description");
        deviceEntry.setAttribute(DiscoveryDataAttribute.TypeIcon.attr(), "");
        deviceEntry.setAttribute(DiscoveryDataAttribute.TypeIcon.attr(), "/_common/lvl5/skin/graphics/type/hardware.gif");
        return deviceEntry;
    }

    /**
     * Equipment is created as a virtual entry of its device, so getParent on it skips the device.
     * For example, "Equipment 1" gets the display path "Site / IP Network / Router 1 / MS/TP
     * Network / Equipment 1". Adding equipment also marks the device as imported.
     */
    public GenericDataEntry createEquipment(Long id, String reference, String name, GenericDataEntry parent)
    {
        GenericDataEntry equipmentEntry = getChild(parent, id);
        if(equipmentEntry == null) equipmentEntry = createEntry(id, parent.getPath() + "/" + reference);
        if(parent.getAttribute(DiscoveryDataAttribute.IsNetwork.attr()) == Boolean.FALSE)
        {
        }
        equipmentEntry.setVirtual(parent);

        equipmentEntry.setAttribute(CHILDREN_ATTRIBUTE, new LinkedHashSet<GenericDataEntry>());
        addChild(parent, equipmentEntry);
        parent.setAttribute(DiscoveryDataAttribute.IsImported.attr(), Boolean.TRUE);

        equipmentEntry.setAttribute(DiscoveryDataAttribute.DeviceName.attr(), name);
        equipmentEntry.setAttribute(DiscoveryDataAttribute.DisplayPath.attr(), getDisplayPath(equipmentEntry));
        equipmentEntry.setAttribute(DiscoveryDataAttribute.IsImported.attr(), Boolean.TRUE);
        equipmentEntry.setAttribute(DiscoveryDataAttribute.IsEquipment.attr(), Boolean.TRUE);
        // The equipment mirrors its device's state, addressing and type flags at creation time. A
        // null State copied from the device is ignored by the override in createEntry.
        copyAttribute(parent, equipmentEntry, DiscoveryDataAttribute.State.attr());
        copyAttribute(parent, equipmentEntry, DiscoveryDataAttribute.Address.attr());
        copyAttribute(parent, equipmentEntry, DiscoveryDataAttribute.IsNetwork.attr());
        copyAttribute(parent, equipmentEntry, DiscoveryDataAttribute.Network.attr());
        copyAttribute(parent, equipmentEntry, DiscoveryDataAttribute.MediaType.attr());
        copyAttribute(parent, equipmentEntry, DiscoveryDataAttribute.IsRouter.attr());
        copyAttribute(parent, equipmentEntry, DiscoveryDataAttribute.IsController.attr());
        copyAttribute(parent, equipmentEntry, DiscoveryDataAttribute.Address.attr());
        copyAttribute(parent, equipmentEntry, DiscoveryDataAttribute.DeviceAddress.attr());
        copyAttribute(parent, equipmentEntry, DiscoveryDataAttribute.DialSetting.attr());
        copyAttribute(parent, equipmentEntry, DiscoveryDataAttribute.ModelDescription.attr());
        copyAttribute(parent, equipmentEntry, DiscoveryDataAttribute.TypeIcon.attr());
        // The TypeIcon copied from the device just above is overwritten here with the equipment
        // icon.
        equipmentEntry.setAttribute(DiscoveryDataAttribute.TypeIcon.attr(), "/_common/lvl5//skin/graphics/type/equipment.gif");

        return equipmentEntry;
    }

    private void copyAttribute(GenericDataEntry from, GenericDataEntry to, DataAttribute attr)
    {
        to.setAttribute(attr, from.getAttribute(attr));
    }

    /**
     * The path is built by prepending each ancestor's DeviceName with " / " until an entry without
     * a parent is reached. For virtual entries the walk starts from the parent of their device.
     */
    private String getDisplayPath(GenericDataEntry entry)
    {
        GenericDataEntry parent = (GenericDataEntry) getParent(entry);
        String path = (String) entry.getAttribute(DiscoveryDataAttribute.DeviceName.attr());
        while(parent != null)
        {
            path = parent.getAttribute(DiscoveryDataAttribute.DeviceName.attr()) + " / " + path;
            parent = (GenericDataEntry) getParent(parent);
        }
        return path;
    }

    /**
     * The parent link is always set. The child is added to the set only if no child with the same
     * id is present, so adding again does not duplicate it. The child's id must be a Long.
     */
    private void addChild(GenericDataEntry parent, GenericDataEntry child)
    {
        Set children = (Set) parent.getAttribute(CHILDREN_ATTRIBUTE);
        child.setAttribute(PARENT_ATTRIBUTE, parent);

        if(getChild(parent, (Long) child.getId()) == null) children.add(child);
    }

    /**
     * This is a linear scan of the parent's children, comparing ids with equals; it returns null
     * when no child matches.
     */
    private GenericDataEntry getChild(GenericDataEntry parent, Long id)
    {
        Set<GenericDataEntry> children = (Set<GenericDataEntry>) parent.getAttribute(CHILDREN_ATTRIBUTE);
        for(GenericDataEntry child : children)
        {
            if(child.getId().equals(id)) return child;
        }
        return null;
    }

    /**
     * An entry without a parent is ignored. The parent link is cleared only when the entry was
     * actually removed from the parent's children set.
     */
    private void removeChild(GenericDataEntry child)
    {
        GenericDataEntry parent = (GenericDataEntry) child.getAttribute(PARENT_ATTRIBUTE);
        if(parent == null) return;
        Set children = (Set) parent.getAttribute(GenericDataAttribute.create("children"));
        if(children.remove(child)) child.setAttribute(PARENT_ATTRIBUTE, null);
    }

    public void setListener(ChangeWatcherGlobal listener)
    {
        this.listener = listener;
    }

    /**
     * The device's children are listed before the equipment is removed. If that list held at most
     * this one entry, the device is removed and reported as well. For example, deleting "Equipment
     * 4" also deletes "Device 2". Non-virtual entries are removed alone, and their subtree is not
     * reported.
     */
    public void delete(DataEntry entry)
    {
        if(entry.isVirtual())
        {
            List<GenericDataEntry> equForDevice = getChildren(entry.getVirtualEntry());
            removeChild((GenericDataEntry) entry);
            listener.nodeDelete(null, (Long)entry.getId());

            if(equForDevice.size() <= 1)
            {
                removeChild((GenericDataEntry) entry.getVirtualEntry());
                listener.nodeDelete(null, (Long)entry.getVirtualEntry().getId());
            }
        }
        else
        {
            removeChild((GenericDataEntry) entry);
            listener.nodeDelete(null, (Long)entry.getId());
        }
    }

    /**
     * The parent argument is ignored: type must be a DeviceData, and addDevice decides where the
     * device goes.
     */
    public DataEntry add(DataEntry parent, Object type)
    {
        DataEntry entry = addDevice((DeviceData) type);
        listener.nodeAdd((Long)entry.getId());
        return entry;
    }

    public void setAuditlogInfo(Operator operator, String transactionType, String reason)
    {
    }

    /**
     * Routers go under rootIpNetwork and all other devices under mstpNetwork. The bean's dbid
     * becomes the id, and its device name serves as both reference and display name. Because
     * createDevice reuses an entry with the same id, adding a known dbid again refreshes that
     * device and empties its children set.
     */
    public DataEntry addDevice(DeviceData bean)
    {
        GenericDataEntry parentNetwork = this.mstpNetwork;
        if(bean.isRouter()) parentNetwork = rootIpNetwork;
        GenericDataEntry entry = createDevice(bean.getDbid(), bean.getDeviceName(), bean.getDeviceName(),
            bean.getNet(), bean.getDevInstance(), parentNetwork);
        // The state is derived from the bean and replaces the UNKNOWN that createDevice wrote.
        UIState state = UIState.getUIState(bean);
        entry.setAttribute(DiscoveryDataAttribute.State.attr(), state);
        entry.setAttribute(DiscoveryDataAttribute.IsRouter.attr(), bean.isRouter());
        return entry;
    }

    /**
     * The device and all of its existing equipment become CONFIRMED before the new entry is made.
     * The name gets the count of existing children as a suffix: "Equipment" added to a device with
     * 3 children becomes "Equipment 3", which is also used as the path reference.
     */
    public DataEntry addEquipment(DataEntry deviceEntry, long equipmentDbid, String equipmentName)
    {
        ((GenericDataEntry) deviceEntry).setAttribute(DiscoveryDataAttribute.State.attr(), UIState.CONFIRMED);

        List<GenericDataEntry> equForDevice = getChildren(deviceEntry);
        for(GenericDataEntry eq : equForDevice)
        {
            eq.setAttribute(DiscoveryDataAttribute.State.attr(), UIState.CONFIRMED);
        }

        equipmentName = equipmentName + " " + equForDevice.size();

        GenericDataEntry entry = createEquipment(equipmentDbid, equipmentName, equipmentName, (GenericDataEntry) deviceEntry);
        // The new equipment copies the device's state, which is CONFIRMED at this point.
        entry.setAttribute(DiscoveryDataAttribute.State.attr(), deviceEntry.getAttribute(DiscoveryDataAttribute.State.attr()));
        return entry;
    }

    /**
     * The relative path is appended to the start entry's path with "/" and resolved as an absolute
     * path from site.
     */
    public DataEntry queryByRelativePath(DataEntry startEntry, String relativePath) throws DataEntryNotFoundException
    {
        return queryByPath(startEntry.getPath() + "/" + relativePath);
    }

    /**
     * A depth-first search over the whole tree compares each entry's path exactly; if nothing
     * matches, DataEntryNotFoundException is thrown.
     */
    public DataEntry queryByPath(String path) throws DataEntryNotFoundException
    {
        DataEntry entry = findEntry(site, path);
        if(entry == null) throw new DataEntryNotFoundException("could not find node " + path);
        return entry;
    }

    /**
     * id must be a Long, or the cast throws ClassCastException.
     */
    public DataEntry queryById(Object id) throws DataEntryNotFoundException
    {
        DataEntry entry = findEntry(site, (Long)id);
        if(entry == null) throw new DataEntryNotFoundException("could not find node " + id);
        return entry;
    }

    /**
     * The search is pre-order and returns the first match. For example, id 40005 resolves to the
     * AAR Router 2 device, which is visited before its equipment child carrying the same id.
     */
    public DataEntry findEntry(DataEntry entry, Long id)
    {
        if(entry.getId().equals(id)) return entry;
        List<DataEntry> children = getChildren(entry);
        for(DataEntry child : children)
        {
            DataEntry found = findEntry(child, id);
            if(found != null) return found;
        }
        return null;
    }

    public DataEntry findEntry(DataEntry entry, String path)
    {
        if(entry.getPath().equals(path)) return entry;
        List<DataEntry> children = getChildren(entry);
        for(DataEntry child : children)
        {
            DataEntry found = findEntry(child, path);
            if(found != null) return found;
        }
        return null;
    }

    /**
     * getChildren returns a fresh list, so removing non-equipment entries through the iterator
     * leaves the tree unchanged. Only children with IsEquipment equal to TRUE are kept.
     */
    public List getVirtualReferences(DataEntry parent)
    {
        List<DataEntry> entries = getChildren(parent);
        for(Iterator iterator = entries.iterator(); iterator.hasNext();)
        {
            DataEntry entry = (DataEntry) iterator.next();
            if(!Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsEquipment.attr()))) iterator.remove();
        }

        return entries;
    }

    /**
     * A null parent stands for the level above the root and yields a list holding only site.
     * Otherwise the result is a new list copied from the children set in insertion order, so
     * callers may change it freely.
     */
    public List getChildren(DataEntry parent)
    {
        if(parent == null) return new ArrayList<DataEntry>(Arrays.asList(site));
        return new ArrayList<DataEntry>((Set) parent.getAttribute(CHILDREN_ATTRIBUTE));
    }

    /**
     * Children are tested one by one with the commons-collections predicate, keeping their order.
     */
    public List getFilteredChildren(DataEntry parent, Predicate filter)
    {
        List<DataEntry> children = getChildren(parent);
        List<DataEntry> filtered = new ArrayList<DataEntry>();
        for(DataEntry child : children)
        {
            if(filter.evaluate(child)) filtered.add(child);
        }
        return filtered;
    }

    /**
     * Virtual entries are resolved through their virtual entry, so equipment reports its device's
     * parent. Other entries return their stored PARENT_ATTRIBUTE, or null for site.
     */
    public DataEntry getParent(DataEntry child)
    {
        if(child.isVirtual()) return getParent(child.getVirtualEntry());
        return (GenericDataEntry) child.getAttribute(PARENT_ATTRIBUTE);
    }

    public boolean hasFilteredChildren(DataEntry parent, Predicate filter)
    {
        return getFilteredChildren(parent, filter).size() > 0;
    }

    /**
     * Only rootIpNetwork and its descendants are reported as added; site and the root MS/TP branch
     * are not.
     */
    public void commit()
    {
        updateAll(rootIpNetwork);
    }

    public void reset()
    {
    }

    /**
     * Each entry is reported before its children, recursing depth-first.
     */
    public void updateAll(DataEntry entry)
    {
        this.listener.nodeAdd((Long)entry.getId());
        List<DataEntry> children = getChildren(entry);
        for(DataEntry child : children)
        {
            updateAll(child);
        }

    }

    /**
     * Registration is not tracked, and registered always answers false.
     */
    public void register(Object key, DataEntry listener, Set attributes, boolean structural)
    {
    }

    public boolean registered(Object key, Object entryId)
    {
        return false;
    }

    public void unregister(Object key, Object entryId)
    {
    }

    public void unregisterAll()
    {
    }

    public void close()
    {
    }

    /**
     * The filter is returned unchanged, with no binding applied.
     */
    public Predicate bindFilter(Predicate filter)
    {
        return filter;
    }

    /**
     * A new attribute is created for the given id on every call.
     */
    public DataAttribute getAttributeConstant(String id)
    {
        return GenericDataAttribute.create(id);
    }
}

/*
 * Answers a request for the equipment or devices that a file of a given type affects, as one
 * Equipment root whose children carry display paths. The request supplies the type and an affects
 * setting. The type picks the helper that computes the affected set from the session's current
 * location, and createValue turns each node or device into a child entry.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.ajax.bean.Equipment;
import com.callazo.green.web.ajax.bean.EquipmentNode;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataEntryNotFoundException;
import com.callazo.green.web.discovery.bacnet.BacnetDiscoveryDataAccessLayer;
import com.callazo.green.web.discovery.bacnet.DiscoveryDataAttribute;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.AffectState;
import com.callazo.green.web.util.DriverUploadFileInfo;
import com.callazo.green.web.util.ProgramUploadFileInfo;
import com.callazo.green.web.util.ScreenFileUploadFileInfo;
import com.callazo.green.web.util.ViewsUploadFileInfo;

import java.util.ArrayList;
import java.util.List;

public class EquipmentInfoRegistrant extends Registrant
{

    public EquipmentInfoRegistrant(WebBrowserSession wbs)
    {
        super(wbs);
    }

    @Override
    public List process(MessagePayload requestPayload)
    {
        List<Equipment> messagePayloads = new ArrayList<>();
        Equipment root = new Equipment();
        List<EquipmentNode> equipmentList = new ArrayList<>();
        try
        {
            // Both attributes are read from the request's content root; a type other than program,
            // view, driver or screenfile matches no branch and yields a root with no children.
            CJFileType type  = CJFileType.getType(requestPayload.getContentRoot().attributeValue("type"));
            AffectState affects = AffectState.getState(requestPayload.getContentRoot().attributeValue("affects"));

            // Programs are handled here; views are handled by the separate view branch below.
            if (type == CJFileType.program)
            {
                // The current location is cast to an equipment node, and the affected set is
                // computed from it together with the affects setting.
                List<CoreEquipmentNode> allEquipList = ProgramUploadFileInfo.getAffected((CoreEquipmentNode)wbs.getCurrentLocation(), affects);

                for (CoreEquipmentNode equipmentNode : allEquipList)
                {

                    try
                    {
                        // Finding the node's device may throw; the catch below then adds an entry
                        // with only the node's own display path, so the node is still listed.
                        equipmentList.add(createValue(equipmentNode, (CoreHWDevice)equipmentNode.findMyDevice()));
                    }
                    catch (CoreNotFoundException e)
                    {

                        EquipmentNode value = new EquipmentNode();
                        value.setDisplaypath(equipmentNode.getDisplayPath());
                        equipmentList.add(value);
                    }

                }
            } else  if (type == CJFileType.view)
            {

                // The affected set holds general nodes, so each one is tested before it is cast to
                // an equipment node.
                List<CoreNode> allAffected = ViewsUploadFileInfo.getAffected(wbs.getCurrentLocation(), affects);

                for (CoreNode node : allAffected)
                {

                    try
                    {
                        // equipment category
                        if (node.isInCategory(2105344))
                        {

                            equipmentList.add(createValue((CoreEquipmentNode)node, (CoreHWDevice)node.findMyDevice()));
                            // Skips the fallback below; nodes outside the category, or whose
                            // device lookup fails, fall through and get an entry with only their
                            // own display path.
                            continue;
                        }

                    }
                    catch (CoreNotFoundException ignored)
                    {

                    }

                    EquipmentNode value = new EquipmentNode();
                    value.setDisplaypath(node.getDisplayPath());
                    equipmentList.add(value);


                }
            } else if (type == CJFileType.driver)
            {
                // Driver and screen file branches work per device: the affected devices are
                // derived from the device of the current location, and each entry is built from
                // the device alone.
                List<CoreHWDevice> deviceList = DriverUploadFileInfo.getAffectedDevices((CoreHWDevice)wbs.getCurrentLocation().findMyDevice(), affects);
                for (CoreHWDevice dev : deviceList)
                {
                    equipmentList.add(createValue(null, dev));
                }
            } else if (type == CJFileType.screenfile)
            {
                List<CoreHWDevice> deviceList = ScreenFileUploadFileInfo.getAffectedDevices((CoreHWDevice)wbs.getCurrentLocation().findMyDevice(), affects);

                for (CoreHWDevice dev : deviceList)
                {
                    equipmentList.add(createValue(null, dev));
                }
            }


        }
        catch (CoreNotFoundException ignored)
        {

        }

        catch (CJException ignored)
        {

        }

        // Reached on success and after either caught exception, so the response always holds one
        // root; after an exception it keeps only the children added before the failure.
        root.setChildren(equipmentList);
        messagePayloads.add(root);
        return messagePayloads;
    }

    /**
     * Builds one child entry; when equipmentNode is null, deviceNode supplies both the session and
     * the database id, otherwise equipmentNode supplies both and deviceNode is not used.
     */
    private EquipmentNode createValue(CoreEquipmentNode equipmentNode, CoreHWDevice deviceNode)
    {
        EquipmentNode nextNode = new EquipmentNode();
        try
        {
            final CoreDataSession cs = equipmentNode != null ? equipmentNode.getSession() : deviceNode.getSession();
            final BacnetDiscoveryDataAccessLayer dataAccess = new BacnetDiscoveryDataAccessLayer(cs);
            DataEntry entry = null;
            if (equipmentNode == null)
                entry = dataAccess.queryById(deviceNode.getDbidObject());
            else
                entry = dataAccess.queryById(equipmentNode.getDbidObject());

            // The display path comes from the discovery data record rather than from the node
            // itself.
            String displayPath = (String)entry.getAttribute(DiscoveryDataAttribute.DisplayPath.attr());
            nextNode.setDisplaypath(displayPath);
        }
        catch (DataEntryNotFoundException e)
        {

            // With no discovery record, the entry falls back to the node's own display path.
            if (equipmentNode == null)
                nextNode.setDisplaypath(deviceNode.getDisplayPath());
            else
                nextNode.setDisplaypath(equipmentNode.getDisplayPath());
        }
        return nextNode;
    }
}

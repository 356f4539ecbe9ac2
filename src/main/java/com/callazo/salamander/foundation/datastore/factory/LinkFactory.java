/*
 * Lists the links of one ICE on a piece of equipment by finding the ICE definition for the
 * equipment name and its major and minor version, then turning each stored link definition into a
 * Link. Each link records its type, the ICE it starts from and the reference name of its target,
 * and the list keeps definition order.
 */
package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LinkDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.project.Link;

import java.util.List;
import java.util.Vector;

public class LinkFactory
{
    public static List<Link> getLinks(String equipmentReferenceName, String version, String iceReferenceName, SALCrossDatabase crossDatabase)
    {
        List<Link> links = new Vector<Link>();

        EquipmentVersion equipmentVersion = new EquipmentVersion(version);
        ICEDef iceDefinition = ICEMapper.findByReferenceNameAndVersion(crossDatabase, iceReferenceName, equipmentReferenceName, equipmentVersion.getMajorVersion(), equipmentVersion.getMinorVersion());
        // An unknown ICE yields an empty link list.
        if (iceDefinition == null)
        {
            return links;
        }
        List<LinkDef> linkDefs = iceDefinition.getLinks();

        for (LinkDef linkDef : linkDefs)
        {
            String linkType = linkDef.getType();
            // Only the target's reference name is kept, so the Link holds a name rather than the
            // target definition.
            String linkToReferenceName = linkDef.getLinkTo().getReferenceName();
            
            // The source is always the ICE reference name passed in, so every link in the returned
            // list shares the same source.
            Link link = new Link(linkType, iceReferenceName, linkToReferenceName);
            links.add(link);
        }

        return links;
    }
}

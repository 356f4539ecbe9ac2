/*
 * Holds one stored link from a "from" ICE to a "to" ICE, tagged with a type string. It keeps only
 * the two ICE ids and looks each ICE up through ICEMapper on every call. The equipment that owns a
 * link is the one reached through the "to" ICE, and deleting the link bumps that equipment's
 * version first. Saving, deleting and copying all go through LinkMapper; a DatabaseException is
 * printed and becomes a false or null result instead of being thrown.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LinkDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LinkMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.Locale;

public class LinkDefInstance implements LinkDef {
    /**
     * Shared handle passed to every mapper call; getLinkFrom and getLinkTo read the ICEs from this
     * database.
     */
    private SALCrossDatabase database;

    private long id;
    /**
     * Plain longs, so an end that was never set reads as 0, not null.
     */
    private long linkFromIceID;
    private long linkToIceID;
    private String type;

    public LinkDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.linkTable.tableSchema.getName();
    }

    public long getLinkFromID() {
        return linkFromIceID;
    }

    /**
     * Set the "from" ICE ID for this Link object.
     *
     * @param linkFromIceID "from" ICE ID to set
     * @see #setLinkFrom(com.callazo.salamander.foundation.datastore.definitions.ICEDef)
     */
    public void setLinkFromID(long linkFromIceID) {
        this.linkFromIceID = linkFromIceID;
    }

    /**
     * Only the id is kept, not the ICE object, so later reads of this end go back to the database.
     */
    public void setLinkFrom(ICEDef fromICE) {
        this.linkFromIceID = fromICE.getID();
    }

    public ICEDef getLinkFrom() {
        return ICEMapper.findByID(database, linkFromIceID);
    }

    public long getLinkToID() {
        return linkToIceID;
    }

    /**
     * Set the "to" ICE ID for this link object.
     *
     * @param linkToIceID "to" ICE ID to set
     * @see #setLinkTo(com.callazo.salamander.foundation.datastore.definitions.ICEDef)
     */
    public void setLinkToID(long linkToIceID) {
        this.linkToIceID = linkToIceID;
    }

    public void setLinkTo(ICEDef toICE) {
        this.linkToIceID = toICE.getID();
    }

    public ICEDef getLinkTo() {
        return ICEMapper.findByID(database, linkToIceID);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Only the "to" end decides the owning equipment; the "from" ICE's equipment plays no part.
     */
    public EquipmentDef getEquipment() {
        return getLinkTo().getEquipment();
    }

    public void incrementEquipmentVersions() {
        getEquipment().incrementVersion();
    }

    public void save() {
        try {
            LinkMapper.save(database, this);
        } catch (DatabaseException e) {
            //TODO Throw a SAL appropriate exception
            e.printStackTrace();
        }
    }

    public boolean delete() {
        try {
            // Resolves the equipment with a null check at each step, so a link whose "to" ICE or
            // equipment cannot be found can still be removed; the version bump comes before the
            // row delete.
            ICEDef linkTo = getLinkTo();
            EquipmentDef equipment = linkTo == null ? null : linkTo.getEquipment();
            if (equipment != null)
                equipment.incrementVersion();

            LinkMapper.delete(database, id);
            return true;
        } catch (DatabaseException e) {
            //TODO Throw a SAL appropriate exception
            e.printStackTrace();
            // Only a DatabaseException leads to false; other runtime exceptions pass to the
            // caller.
            return false;
        }
    }

    /**
     * Copy this link to two other ICE's.
     *
     * @param linkFrom "Link from" ICE
     * @param linkTo   "Link to" ICE
     * @return LinkDef of copy
     */
    public LinkDef copy(ICEDef linkFrom, ICEDef linkTo) {
        try {
            // Only the type is taken from this link; both ends of the copy come from the
            // arguments.
            return LinkMapper.createLinkDef(database, linkFrom, linkTo, getType());
        } catch (DatabaseException e) {
            //TODO Throw a SAL appropriate exception
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each end prints its id, then, if the ICE is found, its quoted English display name and its
     * reference name in parentheses, such as id=4 FROM: ICE ID=2 followed by name and reference,
     * then TO: ICE ID=9 and the type; every call does two ICE lookups.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id=").append(id);

        sb.append(" FROM: ICE ID=").append(linkFromIceID);
        ICEDef linkFrom = getLinkFrom();
        if (linkFrom != null) {
            String fromICEName = SALDefinitionUtility.getCorrectlyQuotedString(linkFrom.getDisplayName(Locale.ENGLISH));
            String fromICEReferenceName = linkFrom.getReferenceName();

            sb.append(' ').append(fromICEName).append(" (").append(fromICEReferenceName).append(')');
        }

        sb.append(" TO: ICE ID=").append(linkToIceID);
        ICEDef linkTo = getLinkTo();
        if (linkTo != null) {
            String toICEName = SALDefinitionUtility.getCorrectlyQuotedString(linkTo.getDisplayName(Locale.ENGLISH));
            String toICEReferenceName = linkTo.getReferenceName();

            sb.append(' ').append(toICEName).append(" (").append(toICEReferenceName).append(')');
        }

        sb.append(" type=").append(SALDefinitionUtility.getCorrectlyQuotedString(type));

        return sb.toString();
    }

    /**
     * Compares stored ids and the type only, so two links between the same ICEs with different ids
     * are unequal; the ICE objects are never loaded.
     */
    public boolean equals(Object o) {
        if (!(o instanceof LinkDef)) return false;

        LinkDef otherObject = (LinkDef) o;

        return ((otherObject.getID() == id) &&
                (otherObject.getLinkFromID() == linkFromIceID) &&
                (otherObject.getLinkToID() == linkToIceID) &&
                (SALDefinitionUtility.areEqual(otherObject.getType(), type)));
    }

}

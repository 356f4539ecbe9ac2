/*
 * Represents one program spec row, with its own ID, the ID of the resource that holds its text for
 * each locale, an identifier, and nullable option and ICE IDs that link it to equipment.
 * Persistence and lookups go through the mapper classes using the shared SALCrossDatabase handle.
 * Text is read from and written to the resource table for a given locale. Changing the text
 * through setText, or deleting the spec, bumps the versions of the linked equipment before the
 * stored data changes.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ProgramSpecMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.ProgramSpecIdentifier;

import java.util.Locale;

import org.dom4j.Element;

@SuppressWarnings({"JavaDoc"})
public class ProgramSpecDefInstance implements ProgramSpecDef {
    // Shared database handle that is passed to every mapper call; it is only set in the
    // constructor.
    private SALCrossDatabase database;
    private long programSpecID;
    private long resource;
    private ProgramSpecIdentifier identifier;
    // Option and ICE IDs are boxed so that null means no link. When both are set, the option takes
    // precedence in incrementEquipmentVersions and getEquipment.
    private Long option;
    private Long ice;

    public ProgramSpecDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    @Override
    public long getID() {
        return programSpecID;
    }

    public void setID(long ID) {
        this.programSpecID = ID;
    }

    @Override
    public String getDBTableName() {
        return database.programSpecTable.tableSchema.getName();
    }

    @Override
    public void save() {
        // A DatabaseException is printed and not rethrown, so a failed save gives the caller no
        // signal.
        try {
            ProgramSpecMapper.save(database, this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean delete() {
        try {
            // Equipment versions are bumped first. The text resource is then removed before the
            // program spec row itself. Steps that ran before a DatabaseException stay done, and
            // the method returns false.
            incrementEquipmentVersions();
            ResourceMapper.delete(database, getResourceID());
            ProgramSpecMapper.delete(database, getID());
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public ProgramSpecDef copy(Locale locale, ICEDef iceDef, OptionDef optionDef) {
        try {
            // The copy reuses this spec's text in the given locale and its identifier, but links
            // it to the supplied ICE and option. Null is returned if creation throws.
            return ProgramSpecMapper.createProgramSpec(database, locale,
                    getText(locale), iceDef, optionDef, getIdentifier());
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Long getOptionID() {
        return option;
    }

    public void setOptionID(Long option) {
        this.option = option;
    }

    @Override
    public OptionDef getOptionDef() {
        return OptionMapper.findByID(database, option);
    }

    @Override
    public void setOption(OptionDef optionDef) {
        this.option = optionDef.getID();
    }

    @Override
    public long getResourceID() {
        return resource;
    }

    // The argument is unboxed into a primitive field, so passing null throws NullPointerException.
    public void setResourceID(Long resource) {
        this.resource = resource;
    }

    @Override
    public ProgramSpecIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public void setIdentifier(ProgramSpecIdentifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public Long getICEID() {
        return ice;
    }

    public void setICEID(Long ice) {
        this.ice = ice;
    }

    @Override
    public void setICE(ICEDef iceDef) {
        this.ice = iceDef.getID();
    }

    @Override
    public ICEDef getICE() {
        return ICEMapper.findByID(database, ice);
    }

    @Override
    public void incrementEquipmentVersions() {
        // The option is checked before the ICE. With neither linked, nothing is incremented.
        if (option != null) {
            getOptionDef().incrementEquipmentVersions();
        } else if (ice != null) {
            getICE().incrementEquipmentVersions();
        }
    }

    @Override
    public EquipmentDef getEquipment() {
        if (option != null) {
            return getOptionDef().getEquipment();
        } else if (ice != null) {
            return getICE().getEquipment();
        }
        return null;
    }

    @Override
    public String getText(Locale locale) {
        // The bytes are decoded with the platform default charset, the same charset that setText
        // uses to encode them.
        byte[] data = ResourceMapper.getResourceData(database, locale, getResourceID());
        return new String(data);
    }

    @Override
    public void setText(Locale locale, String data) {
        // Versions are bumped only when the new text differs from the text currently stored for
        // this locale. The data argument must not be null, or equals throws.
        if (!data.equals(getText(locale))) {
            incrementEquipmentVersions();
        }

        data = StringUtility.stringToNumericEntity(data);
        ResourceMapper.setResourceData(database, locale, getResourceID(), data.getBytes());
    }

    @Override
    public String getTextFormattedForEditor(Locale locale) {
        String rawHtml = this.getText(locale);
        // The regex replacement string \\' produces a literal backslash before each single quote,
        // so it's becomes it\'s.
        return rawHtml.replaceAll("'", "\\\\'");
    }

    @Override
    public Element getTextAsElement(Locale locale) {
        // The stored text is fetched and parsed again on each call; nothing is cached.
        return Dom4JUtility.loadXMLDocumentFromString(getText(locale));
    }
}

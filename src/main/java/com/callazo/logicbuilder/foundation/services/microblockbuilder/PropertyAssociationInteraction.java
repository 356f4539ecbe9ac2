package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import java.util.List;

/**
 * Interface for getting property association information from the user interface.
 */
public interface PropertyAssociationInteraction {

    /**
     * Interface for getting property association editing information from the user interface.
     * @param editInfo Information about this editing session.
     * @param invalidValues A list of values that are invalid for the given group for which you can select a new value.  This information is only valid for property link associations.
     * @return True if the user took an appropriate action.
     */
    boolean promptForValues(EditInfo editInfo, List invalidValues);

    /**
     * Interface used to communicate the editing for a PropertyAssociation.
     */
    public class EditInfo {
        private String value;
        private boolean isForAssociationLink;
        public String attribute;
        public boolean enableField;

        public EditInfo(String value, String attribute, boolean enableField, boolean isForAssociationLink) {
            this.value = value;
            this.attribute = attribute;
            this.enableField = enableField;
            this.isForAssociationLink = isForAssociationLink;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getValue() {
            // Only association links treat an empty string as no value; other edits return the
            // empty string unchanged.
            if (canHaveNullValue() && (value == null || value.equals(""))) return null;
            return value;
        }

        public boolean hasEnableFieldOption() {
            // Both this and canHaveNullValue follow the same flag, so enable option and null value
            // always go together.
            return isForAssociationLink;
        }

        public boolean canHaveNullValue() {
            return isForAssociationLink;
        }
    }
}

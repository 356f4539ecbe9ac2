/*
 * Sets up the SAL connection used by the equipment builder by filling the inherited preferences
 * and pool fields. The pool reads SAL files from the equipment builder's SALs directory, and the
 * nested license names which libraries are supported.
 */
package com.callazo.salamander.common.sal;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.license.LicensePreferences;
import com.callazo.salamander.foundation.connection.FileConnectionPool;
import com.callazo.salamander.foundation.connection.SalConnectionException;

import java.util.List;

public class EquipmentBuilderSalConnection extends SalConnection {

    public EquipmentBuilderSalConnection() throws SalConnectionException {
        salPreferences = new SalPreferencesImpl(new EquipmentBuilderLicense());
        connectionPool = new FileConnectionPool(salPreferences, EquipmentBuilderDirectory.getSalsDirectory());
    }

    public static class EquipmentBuilderLicense implements LicensePreferences {

        /**
         * Reads a comma-separated secured product property and splits it into a list; when the
         * property is missing it throws instead of returning an empty list.
         */
        public List<String> getSupportedLibraries() throws SalConnectionException {
            String supportedProperty = CJProduct.getSecuredProperty("product.config.equipmentbuilder.libraries");
            if (supportedProperty == null)
                throw new SalConnectionException("Couldn't find supported licenses for SAL connections!");
            return StringUtility.convertCommaDelimitedStringToList(supportedProperty);
        }

    }

}

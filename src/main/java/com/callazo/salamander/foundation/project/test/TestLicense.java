/*
 * Supplies license preferences by reading a comma-delimited secured property from the service
 * provider and splitting it into a list of library names.
 */
package com.callazo.salamander.foundation.project.test;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.license.LicensePreferences;
import com.callazo.salamander.foundation.connection.SalConnectionException;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.util.List;

public class TestLicense implements LicensePreferences {
   @Override
   public List<String> getSupportedLibraries() throws SalConnectionException {
      String supportedProperty = SalamanderServiceProvider.instance().provide().getSecuredProperty("product.config.applicationbuilder.libraries");
      // A missing property is reported as a connection failure rather than as an empty list.
      if (supportedProperty == null){
         throw new SalConnectionException("Couldn't find supported licenses for SAL connections!");
      }
      return StringUtility.convertCommaDelimitedStringToList(supportedProperty);
   }
}

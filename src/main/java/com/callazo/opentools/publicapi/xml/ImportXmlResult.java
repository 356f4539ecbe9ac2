package com.callazo.opentools.publicapi.xml;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * What an imported equipment-selection XML file asks for: the equipment type and options, units
 * and locale, the part number, and who requested it with which application.
 */
public interface ImportXmlResult
{
    String getEquipmentType();

    List<String> getOptionList();

    /**
     * True when the file asks for metric units. The locale is reported separately.
     */
    boolean isMetric();

    Locale getLocale();

    String getPartNumber();

    String getRequestingApplicationName();

    String getRequestingApplicationVersion();

    String getRequestingUserName();

    Date getRequestDateTime();

    String getSelectedLonMappingFileName();
}

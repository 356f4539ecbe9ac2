/*
 * Holds the values read from an imported XML request, exposed through the ImportXmlResult getters.
 * A parse script can receive such a result under the variable importXmlResult, and it is built
 * either with every field or with only a success flag.
 */
package com.callazo.salamander.foundation.modelnumber;

import com.callazo.opentools.publicapi.xml.ImportXmlResult;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImportXmlResultImpl implements ImportXmlResult {
    private String equipmentType;
    private List<String> optionList;
    private boolean isMetric;
    private Locale locale;
    private String selectedLonMappingFileName;
    private String partNumber;
    private String requestingApplicationName;
    private String requestingApplicationVersion;
    private String requestingUserName;
    private Date requestDateTime;
    private boolean readSuccessful;

    /**
     * Arguments are positional and do not follow field order: selectedLonMappingFileName comes
     * after requestDateTime here, so callers must pass the values in exactly this sequence.
     */
    public ImportXmlResultImpl(String equipmentType, List<String> optionList, boolean isMetric, Locale locale, String partNumber, String requestingApplicationName, String requestingApplicationVersion, String requestingUserName, Date requestDateTime, String selectedLonMappingFileName, boolean readSuccessful)
    {
        this.equipmentType = equipmentType;
        // The list is kept by reference, so any later change the caller makes to it shows through
        // getOptionList.
        this.optionList = optionList;
        this.isMetric = isMetric;
        this.locale = locale;
        this.selectedLonMappingFileName = selectedLonMappingFileName;
        this.partNumber = partNumber;
        this.requestingApplicationName = requestingApplicationName;
        this.requestingApplicationVersion = requestingApplicationVersion;
        this.requestingUserName = requestingUserName;
        this.requestDateTime = requestDateTime;
        this.readSuccessful = readSuccessful;
    }

    /**
     * Sets only the success flag. The other reference fields stay null and isMetric stays false,
     * so every getter on such a result returns those defaults.
     */
    public ImportXmlResultImpl(boolean readSuccessful)
    {
        this.readSuccessful = readSuccessful;
    }


    @Override
    public String getEquipmentType() {
        return equipmentType;
    }

    @Override
    public List<String> getOptionList() {
        return optionList;
    }

    @Override
    public boolean isMetric() {
        return isMetric;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public String getPartNumber() {
        return partNumber;
    }

    @Override
    public String getRequestingApplicationName() {
        return requestingApplicationName;
    }

    @Override
    public String getRequestingApplicationVersion() {
        return requestingApplicationVersion;
    }

    @Override
    public String getRequestingUserName() {
        return requestingUserName;
    }

    @Override
    public Date getRequestDateTime() {
        return requestDateTime;
    }

    @Override
    public String getSelectedLonMappingFileName() {
        return selectedLonMappingFileName;
    }

    /**
     * Reports the flag given to either constructor. It is the only value the one-argument
     * constructor sets.
     */
    public boolean wasReadSuccessful()
    {
        return readSuccessful;
    }
}

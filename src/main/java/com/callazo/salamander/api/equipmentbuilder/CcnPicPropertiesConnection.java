package com.callazo.salamander.api.equipmentbuilder;

import com.callazo.salamander.api.SalException;
import com.callazo.salamander.api.service.SalamanderEquipmentItem;

import java.util.List;
import java.util.Locale;

/**
 * Access to the CCN properties held in the SAL libraries, for discovery of CCN controllers.
 */
public interface CcnPicPropertiesConnection
{
    /** The properties of every equipment that fits the controller type. */
    List<CcnPicProperties> getCcnProperties(String picType, Locale locale);

    /**
     * Opening and closing report failure as the checked SalException, which the query methods do
     * not declare.
     */
    void openConnection() throws SalException;

    void closeConnection() throws SalException;

    /** Names of the libraries the connection reads. */
    List<String> getDataSources();

    /** The equipment that discovery can generate, from all libraries. */
    List<SalamanderEquipmentItem> getDiscoverableEquipment();
}

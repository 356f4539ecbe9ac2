/*
 * Describes a CCN discovery render: text fields naming the equipment, a locale and unit choice,
 * flags for which outputs to make, and the discovered controller properties.
 * ClientRequest.serialize writes the render type CCN_DISCOVERY and the common directory paths,
 * then writeProperties adds these values, the controller properties last. The string setters and
 * the list setter replace null with an empty value, while the locale is stored as given and only
 * turned into an empty string when written.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.green.common.salamander.ccn.CcnPropertiesUtility;
import com.callazo.green.common.salamander.equipmentbuilder.RenderType;
import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * Asks the equipment builder server for equipment matching discovered CCN controller properties:
 * which outputs to make (.logic, .equipment, EIW), in metric or US units, in a locale.
 */
public class CcnGenericEquipmentRequest extends ClientRequest
{
    private String equipmentDescription = "";
    private String equipmentModel = "";
    private String referenceName = "";
    private String version = "";
    /**
     * Defaults to the JVM's locale at construction, so a request built without setLocale still
     * names one.
     */
    private Locale locale = Locale.getDefault();
    private boolean metric;
    private boolean makeDotLogic;
    private boolean makeDotEquipment;
    private boolean makeEiw;
    /**
     * The setter never leaves this null, and getCcnPropertiesList returns this same list, so
     * callers can add entries before serializing.
     */
    private List<CcnPicProperties> ccnPropertiesList = new ArrayList<CcnPicProperties>();

    public RenderType getRenderType() { return RenderType.CCN_DISCOVERY; }

    public void setEquipmentDescription(String description) { equipmentDescription = nonNull(description); }

    public void setEquipmentModel(String model) { equipmentModel = nonNull(model); }

    public void setReferenceName(String referenceName) { this.referenceName = nonNull(referenceName); }

    public void setVersion(String version) { this.version = nonNull(version); }

    /**
     * Null is accepted here; writeProperties then sends an empty locale string instead of failing.
     */
    public void setLocale(Locale locale) { this.locale = locale; }

    public void setMetric(boolean metric) { this.metric = metric; }

    public void setMakeDotLogic(boolean makeDotLogic) { this.makeDotLogic = makeDotLogic; }

    public void setMakeDotEquipment(boolean makeDotEquipment) { this.makeDotEquipment = makeDotEquipment; }

    public void setMakeEiw(boolean makeEiw) { this.makeEiw = makeEiw; }

    /**
     * The given list is kept, not copied, so later changes the caller makes to it are serialized
     * too.
     */
    public void setCcnPropertiesList(List<CcnPicProperties> list) { ccnPropertiesList = list == null ? new ArrayList<CcnPicProperties>() : list; }

    public List<CcnPicProperties> getCcnPropertiesList() { return ccnPropertiesList; }

    protected void writeProperties(Element root)
    {
        SalamanderUtility.writeProperty(root, "equip-description", equipmentDescription);
        SalamanderUtility.writeProperty(root, "equipment-model", equipmentModel);
        SalamanderUtility.writeProperty(root, "reference-name", referenceName);
        SalamanderUtility.writeProperty(root, "version", version);
        SalamanderUtility.writeProperty(root, "is-metric", metric);
        SalamanderUtility.writeProperty(root, "make-dot-logic", makeDotLogic);
        SalamanderUtility.writeProperty(root, "make-dot-equipment", makeDotEquipment);
        SalamanderUtility.writeProperty(root, "make-eiw", makeEiw);
        SalamanderUtility.writeProperty(root, "locale", locale == null ? "" : locale.toString());
        CcnPropertiesUtility.addCcnProperties(root, ccnPropertiesList);
    }
}

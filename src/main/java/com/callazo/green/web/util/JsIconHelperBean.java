package com.callazo.green.web.util;

import com.callazo.green.commissioningtree.utility.EquipmentUtility;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds JavaScript icon declarations for the icons available to the current location's
 * definition; call setCurrentLocation before either getter.
 */
public class JsIconHelperBean
{
    private static final CJTrace trace = new CJTrace(JsIconHelperBean.class);

    private Map<String, String> iconVarsMap = new LinkedHashMap<String, String>();
    private String value;

    /**
     * If the definition node or its alternate icon attribute is missing, value keeps whatever it
     * held before, which is null on a fresh bean.
     */
    public void setCurrentLocation(final CoreNode location)
    {
        try
        {
            value = location.findMyDefNode().getAttribute(CoreNode.ALT_ICON);
        } catch (CoreNotFoundException e)
        {
            // leave value unset
        }
    }

    /**
     * Each entry becomes one line; for example "fan.gif" with path "/img/fan.gif" yields var fan =
     * new Icon('fan.gif',null,'/img/fan.gif',null,'',16,16);
     */
    public String getIconVars()
    {
        StringBuffer iconVarsBuff = new StringBuffer();

        createIconVars(); // fill iconMap

        /*
           In the following loop a javascript Icon variable is created for each map entry:
           the variable is named after the icon name without its extension,
           and the entry's value is passed as the icon's path.
       */
        for (Map.Entry<String,String> e : iconVarsMap.entrySet())
        {
            // build a JS specific var from the java iconMap
            iconVarsBuff.append("   var ").append(removeExtn(e.getKey())).append(" = new Icon('").append(e.getKey()).append("',null,'").append(e.getValue()).append("',null,'',").append(16).append(",").append(16).append(");\r\n");
        }
        return iconVarsBuff.toString();
    }

    /**
     * Cuts at the last dot only, so "a.b.png" gives "a.b", and a name without a dot is returned
     * unchanged.
     */
    private String removeExtn(final String name)
    {
        int index = name.lastIndexOf('.');
        if (index >= 0)
            return name.substring(0, index);
        else
            return name;
    }

    /**
     * Returns a comma-separated list such as "fan.toIconHelper(),pump.toIconHelper()", matching
     * the variable names that getIconVars declares.
     */
    public String getIconList()
    {
        createIconVars(); // fill iconMap
        StringBuffer iconListBuffer = new StringBuffer();
        for (Map.Entry<String,String> e : iconVarsMap.entrySet())
            iconListBuffer.append((iconListBuffer.length() > 0) ? "," : "").append(removeExtn(e.getKey())).append(".toIconHelper()");
        return iconListBuffer.toString();
    }

    /**
     * The map is filled only once, while it is still empty, so both getters share one lookup; a
     * later location change does not refill it.
     */
    private void createIconVars()
    {
        if (iconVarsMap.size() == 0)
        {
            EquipmentUtility.getEquipmentIconsUrls(value, iconVarsMap);
        }
    }
}

/*
 * Moves the archive from version 6.0 to 7.0 without changing content: only "source/info.xml" is
 * replaced with the version document from UpgradeService, and every other entry is read from the
 * original inputter.
 */
package com.callazo.logicbuilder.foundation.serialize.upgrade;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;

import org.jdom.Document;

public class UpgradeFromVersion6 implements UpgradeFromVersion
{

    public boolean canUpgradeVersion(String version)
    {
        return "6.0".equals(version);
    }

    public DataInputter upgrade(DataInputter dataInputter, String equipmentFileName)
    {
        OverridingDataInputter overridingDataInputter = new OverridingDataInputter(dataInputter);

        //Update version
        Document document = UpgradeService.updateVersion(dataInputter, "7.0");
        UpgradeService.overrideXML(overridingDataInputter, document, "source/info.xml");

        return overridingDataInputter;
    }
}

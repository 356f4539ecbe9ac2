/*
 * Opens an equipment (control program) bundle from a stream or a file using the logic builder
 * interaction. It then finds the equipment XML and logic image entries by a base name. That base
 * name is the info entry's last-saved file name when present, otherwise the name given at
 * construction, with the extension dropped in both cases.
 */
package com.callazo.green.common.foundation.bundle;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.LogicBuilderInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.FileNameUtils;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class EquipmentBundle extends AbstractBundle
{
	/**
	 * Field initializers run before the constructor body, so this is already set when initialize
	 * receives it.
	 */
	private SignedZipStreamInputterInteraction interaction = new LogicBuilderInputterInteraction();
    private String fileName;

	public EquipmentBundle(InputStream inputStream, String fileName) throws Exception
	{
        // Stored without its extension as the fallback base name for getEquipmentEntry.
        this.fileName = FileNameUtils.removeExtension(fileName);
		initialize(inputStream, interaction);
	}

	public EquipmentBundle(File file) throws Exception
	{
		this.file = file;
        fileName = FileNameUtils.removeExtension(file.getName());
		// There is no existence check here, so a missing file makes FileInputStream throw
		// FileNotFoundException.
		FileInputStream fileIn = new FileInputStream(file);
		initialize(fileIn, interaction);
	}

    public EntryInputStreamInfo getEquipmentEntry()
    {
        return getEquipmentEntry(".xml");
    }

    public EntryInputStreamInfo getLogicImageEntry()
    {
        // First look for a .png
        EntryInputStreamInfo info = getEquipmentEntry(".png");
        if (info == null)
        {   // Now look for a .jpg
            info = getEquipmentEntry(".jpg");
        }
        if (info == null)
        {   // Now look for a .gif
            info = getEquipmentEntry(".gif");
        }
        return info;
    }

    private EntryInputStreamInfo getEquipmentEntry(String extension)
    {
        // Example: an info value of AHU.equipment gives AHU.xml; with no info value and a
        // construction name of AHU.equipment, fileName is AHU, which also gives AHU.xml.
        String equipmentName = getInfoValue(RESOURCE_NAME);
        if (equipmentName == null)
            equipmentName = fileName;
        else
            equipmentName = FileNameUtils.removeExtension(equipmentName);
        return getEntry(equipmentName+extension);
    }

	@Override
	protected ProcessIdentity getProcessIdentity()
	{
		return ProcessIdentity.Equipment;
	}

	@Override
	public SourceType getSourceType()
	{
		return SourceType.ControlProgram;
	}

	public DataInputter getDataInputter()
	{
		return dataInputter;
	}
}

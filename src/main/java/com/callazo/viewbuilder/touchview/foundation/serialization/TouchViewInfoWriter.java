package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewVersion;

/**
 * Writes the TouchView file header which includes the file identifier, as well as the file format version.
 *
 *
 */
public class TouchViewInfoWriter 
{

	/**
	 * One SerializedViewInfo instance is filled and written on every write call, so its values
	 * carry over between calls on the same writer.
	 */
	private SerializedViewInfo info;
	private TouchViewVersion touchViewVersion;
	
	
	/**
	 * New TouchViewInfoWriter
	 * @param serializedViewInfo
	 * @param touchViewVersion
	 */
	public TouchViewInfoWriter(SerializedViewInfo serializedViewInfo, TouchViewVersion touchViewVersion) {
		info = serializedViewInfo;
		this.touchViewVersion = touchViewVersion;
	}
	
	/**
	 * Write the header out to the the selected stream.
	 * @param touchview
	 * @param dataOutputter  
	 * @param interaction    Contains a flag indicating if the file has been edited since it was last downloaded 
	 * to the field.
	 */
	public void write(TouchView touchview, DataOutputter dataOutputter, SerializationDirector.SerializeOutInteraction interaction )
	{
		// The view's current name is stored as the last saved filename.
		// TouchViewInfoReader.setTouchViewInfo restores it as the name on load.
		populateSerializedInfo(touchview, touchview.getName(), interaction, info);
		info.writeInfo(dataOutputter);
	}

	private void populateSerializedInfo(TouchView touchview, String fileName, SerializationDirector.SerializeOutInteraction interaction, SerializedViewInfo info) 
	{
		info.setCreatedBy(touchview.createdBy());
		// This records whether the file was edited since it was last downloaded to the field, as
		// reported by the interaction.
		info.lastEditedBy = interaction.getLastEditedByFlag();
		info.setLastSavedFilename(fileName);
		info.setFileFormatVersion(touchview.formatVersion());
		// TouchViewReader checks internalViewType for CUSTOM_TOUCH to choose the custom adapter on
		// load.
		info.internalViewType = touchview.getType().getSerializedViewInfoType();
		// version comes from this writer's TouchViewVersion, while the file format version comes
		// from the view.
		info.version = touchViewVersion.getVersion();
		info.isExcludedFromDownload = touchview.getExcludedFromDownload();
	}

}

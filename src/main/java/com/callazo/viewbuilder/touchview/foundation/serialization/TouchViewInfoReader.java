package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;

import java.io.InputStream;

/**
 * Reads the TouchView file header, which includes the file identifier, as well as the 
 * file format version.  This header does not enable the reader to obtain all information from an abstracted
 * TouchView file.  Complete viewInfo information will come by way of the source.json file. 
 *
 */
public class TouchViewInfoReader {

	/**
	 * This holds header state filled in by read. getSerializedViewInfo and setTouchViewInfo give
	 * whatever the constructor was handed until read has run.
	 */
	private SerializedViewInfo serializedViewInfo;

	/**
	 * @return the serializedViewInfo
	 */
	public SerializedViewInfo getSerializedViewInfo() {
		return serializedViewInfo;
	}
	
	/**
	 * @param serializedViewInfo
	 */
	public TouchViewInfoReader(SerializedViewInfo serializedViewInfo) 
	{
		super();
		this.serializedViewInfo = serializedViewInfo;
	}
	
	/**
	 * Reads TouchView file header information from a touchview file.
	 * @param dataInputter Contains access to data from the zip file.
	 * @throws TouchViewIOException 
	 */
	public void read(DataInputter dataInputter) throws TouchViewIOException {
		// The header is stored in the info.xml entry of the zip.
		InputStream zipInputStream = dataInputter.getInputStream("info.xml").inputStream;
		// Each call refills the same SerializedViewInfo, replacing the values from any earlier
		// file.
		this.serializedViewInfo.readInfo(zipInputStream);
	}
	
	/**
	 * Set the abstracted TouchView properties.
	 * @param touchView 
	 */
	public void setTouchViewInfo( TouchView touchView ) {
		// This must run after read. TouchViewReader calls it after the view is built from source
		// JSON, so name, creator, format version and the download flag are set from info.xml at
		// that point.
		touchView.setName(serializedViewInfo.getLastSavedFilename());
		touchView.createdBy(serializedViewInfo.getCreatedBy());
		touchView.viewInfo().setFormatVersion(serializedViewInfo.getFileFormatVersion());
		touchView.setExcludedFromDownload(serializedViewInfo.isExcludedFromDownload);
	}
	
}

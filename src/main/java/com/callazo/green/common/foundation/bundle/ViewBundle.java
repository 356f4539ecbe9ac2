/*
 * Reads a view bundle with the Views process identity and graphic source type, and reads a view
 * file's last-modified date.
 */
package com.callazo.green.common.foundation.bundle;

import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.FileType;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;

public class ViewBundle extends AbstractBundle
{
	protected ViewBundle()
	{
		super();
	}

	public ViewBundle(InputStream inputStream, SignedZipStreamInputterInteraction interaction) throws Exception
	{
		// A null stream builds no inputter, so the marker comes from the template instance and any
		// later entry, validity or close call finds dataInputter null.
		if (inputStream != null)
			initialize(inputStream, interaction);
		else
		{
			TemplateMarker templateMarker = Manager.createMarker(getProcessIdentity());
			marker = templateMarker.getMarkerInstance(getSourceType());
		}
	}

	public ViewBundle(File file, SignedZipStreamInputterInteraction interaction) throws Exception
	{
		initialize(file, interaction);
	}

	@Override
	protected ProcessIdentity getProcessIdentity()
	{
		return ProcessIdentity.Views;
	}

    public static Calendar getLastModifiedDate(File file)
    {
    	// Returns null for S37 and KPD files without trying to read serialized view info from
    	// them.
    	if (FileType.S37.isThisType(file) || FileType.KPD.isThisType(file))
            return null;
        SerializedViewInfo viewInfo = new SerializedViewInfo();
        //noinspection ResultOfMethodCallIgnored
        viewInfo.readInfo(file);
        return viewInfo.lastModifiedDate;
    }

	@Override
	public SourceType getSourceType()
	{
		return SourceType.Graphic;
	}
}

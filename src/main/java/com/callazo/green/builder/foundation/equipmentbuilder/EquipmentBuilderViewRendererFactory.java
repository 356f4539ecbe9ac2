/*
 * Creates headless view renderers. Constructing the factory first registers a help-context
 * callback, then initializes the product under the name "core", passing whether the license
 * properties file exists and the stored id.
 */
package com.callazo.green.builder.foundation.equipmentbuilder;

import com.callazo.green.common.CJHelp;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.salamander.api.view.ViewRendererAPI;
import com.callazo.salamander.api.view.ViewRendererFactory;

import java.io.File;
import java.io.IOException;

public class EquipmentBuilderViewRendererFactory implements ViewRendererFactory
{
	/**
	 * Static, so every factory instance shares it; it is null until the help-context callback
	 * stores a value.
	 */
	private static String id;

	public EquipmentBuilderViewRendererFactory()
	{
		initialize();
	}

	public ViewRendererAPI createViewRenderer()
	{
		return new HeadlessViewRenderer();
	}

	private void initialize()
	{
		File propertiesFile = new File(CJProductDirectories.getBaseDir(), path());

		CJHelp.initHelpContext(new CJHelp.Context()
		{
			public void setContext(Object value)
			{
				id = (String)value;
			}
		});



		try
		{
			CJProduct.init("core", propertiesFile.exists(), id);
		}
		catch (IOException e)
		{
			// The IOException is only printed, so construction still finishes and the factory
			// keeps working.
			e.printStackTrace();
		}
	}

	private String path()
	{
		return  "resources" + File.separator + "properties" + File.separator + "license.properties";
	}
}

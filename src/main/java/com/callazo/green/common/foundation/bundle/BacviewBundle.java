package com.callazo.green.common.foundation.bundle;

import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.FileType;

import java.io.File;
import java.io.InputStream;

public class BacviewBundle extends ViewBundle
{
    public BacviewBundle(InputStream inputStream, SignedZipStreamInputterInteraction interaction) throws Exception
    {
        super(inputStream, interaction);
    }

    public BacviewBundle(File file, SignedZipStreamInputterInteraction interaction) throws Exception
    {
        if (file != null && file.exists()) 
        {
	    	// S37 and KPD files carry no signed archive, so they are handled as if no file were
	    	// given.
	    	boolean oldSchoolBACviewFile = FileType.S37.isThisType(file) || FileType.KPD.isThisType(file); 

	    	if (oldSchoolBACviewFile)
	    	{
	    		// just use the file, but access no internal protected data because there is none
	    		file = null;
	    	}
        }
        
        // initialization is the same for both cases. S37 or KPD file that we couldn't
        // read the data out of, is still just a File without data. Otherwise it holds data
        initialize(file, interaction);
    }

    @Override
    public SourceType getSourceType()
    {
    	return SourceType.Bacview;
    }
}

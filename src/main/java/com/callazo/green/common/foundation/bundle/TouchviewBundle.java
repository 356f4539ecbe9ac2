/*
 * Touchview view bundle: it is built like any ViewBundle and differs only in reporting
 * SourceType.Touchview for marker creation and loading.
 */
package com.callazo.green.common.foundation.bundle;

import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.SourceType;

import java.io.File;
import java.io.InputStream;

public class TouchviewBundle extends ViewBundle
{
    public TouchviewBundle(InputStream inputStream, SignedZipStreamInputterInteraction interaction) throws Exception
    {
        super(inputStream, interaction);
    }

    public TouchviewBundle(File file, SignedZipStreamInputterInteraction interaction) throws Exception
    {
        super(file, interaction);
    }

    @Override
    public SourceType getSourceType()
    {
    	// Replaces SourceType.Graphic wherever the base class asks for a source type.
    	return SourceType.Touchview;
    }
}

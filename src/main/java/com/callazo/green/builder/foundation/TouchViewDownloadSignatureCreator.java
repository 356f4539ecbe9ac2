package com.callazo.green.builder.foundation;

import java.util.List;

public class TouchViewDownloadSignatureCreator
{
    /**
     * Creates a touchview download signature from the given parameters.
     *
     * @param sourceFile The source file contents of the view
     * @param gqlPaths  The gqlpaths.source associated with the view
     * @param languageValues the map values of the view
     * @param theme      The view theme
     *
     * @return return the download signature for a given view.
     */
    public String create(String sourceFile, List<String> gqlPaths, List<String> languageValues, String theme)
    {
        // The order source, gql paths, language values, theme is part of the signature; changing
        // it changes every signature.
        return new TouchViewDownloadSignatureBuilder()
            .generateSignature(sourceFile)
            .generateSignature(gqlPaths)
            .generateSignature(languageValues)
            .generateSignature(theme)
            .build();
    }
}

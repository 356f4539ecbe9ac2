package com.callazo.green.builder.foundation;

import java.util.List;

/**
 *  Uses an algorithm to create a unique signature that can be used to create a signature to compare to other
 *  downloads of the same view.
 */

class TouchViewDownloadSignatureBuilder
{
    /**
     * Running hash; starts at 0 and is carried across every generateSignature call until reset.
     */
    int downloadSignature = 0;

    /**
     * Generate a unique signature from a list of strings. The order the strings are passed in will have an effect
     * on the result.
     *
     * @param stringsToSignature strings to convert to a unique signature
     * @return the instance of TouchViewDownloadSignatureBuilder
     */
    public TouchViewDownloadSignatureBuilder generateSignature(List<String> stringsToSignature)
    {
        // Strings are folded in list order, so reordering the list changes the signature.
        for (String string : stringsToSignature) { this.generateSignature(string); }
        return this;
    }

    /**
     * Generate a unique signature from a single string. Mutates the downloadSignature.
     *
     * @param stringToSignature string to convert to a unique signature
     * @return the instance of TouchViewDownloadSignatureBuilder
     */
    public TouchViewDownloadSignatureBuilder generateSignature(String stringToSignature)
    {
        // A null string is skipped, and an empty string leaves the value unchanged, so neither can
        // be told apart from a missing value.
        if (stringToSignature != null)
        {
            for (char characterFromString : stringToSignature.toCharArray())
            {
                // Polynomial hash with multiplier 13 and int overflow that wraps silently. For
                // example, "ab" gives 0*13+97=97, then 97*13+98=1359.
                downloadSignature = ((downloadSignature * 13) +  characterFromString);
            }
        }
        return this;
    }

    /**
     * Build the download signature based on the downloadSignature
     *
     * @return a hexadecimal string representation of the download signature, used in TouchView.
     */
    public String build() { return Integer.toString(downloadSignature, 16); }

    /**
     * Reset the download signature as a blank. This keeps track of the total the downloadSignature.
     */
    public void reset() { this.downloadSignature = 0; }
}

package com.callazo.logicbuilder.foundation.pmt;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The LonWorks header of an imported points file: the program id after the label is read whole,
 * as the export writes it.
 */
class LonworksBACnetViewSerializerTest
{
    @Test
    void programIdWithColonsIsReadWhole() throws Exception
    {
        // getText returns the key itself, so the label the serializer looks for is the key text.
        LanguageInfo keys = new LanguageInfo(null, null)
        {
            @Override
            public String getText(String resourceKey) { return resourceKey; }
        };
        LonworksBACnetViewSerializer serializer = new LonworksBACnetViewSerializer(null, null, keys, null);
        // The id contains colons of its own; only the label up to the first colon is removed.
        serializer.setProgramIdentifier("lon_program_identifier:9F:FF:FF:05:01:84:04:01");
        assertEquals("9F:FF:FF:05:01:84:04:01", serializer.tempProgramId);
    }
}

/*
 * Loads Groovy parse-file scripts into a ParserLord and parses a model and serial number through
 * them; each script sees modelNumber and serialNumber and returns a ParseResults.
 */
package com.callazo.salamander.foundation.modelnumber;

import com.callazo.salamander.foundation.project.ParseFile;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Model numbers parsed by Groovy parse files: the newest accepting file wins, a failing script is
 * skipped.
 */
class ParserLordTest
{
    /**
     * Accepts models starting with UA, adds the heating option when the model contains -H, and
     * marks the result metric when the serial ends with M.
     */
    private static final String ACCEPT_UNIT_A =
            "import com.callazo.opentools.publicapi.modelnumber.ParseResults\n" +
            "def r = new ParseResults()\n" +
            "r.setIsValid(modelNumber.startsWith('UA'))\n" +
            "if (modelNumber.contains('-H')) r.addOption('heating')\n" +
            "r.setMetric(serialNumber.endsWith('M'))\n" +
            "r\n";

    private static ParseFile file(String type, String version, String script)
    {
        return new ParseFile(type, version, script.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void newestAcceptingParseFileWins()
    {
        ParserLord lord = new ParserLord();
        // The two unit files differ only by version, and 1.10 must count as newer than 1.2, which
        // a plain text comparison would reverse; the broken file has the highest version but
        // throws, and the other file rejects UA models.
        lord.add(List.of(
                file("unit", "1.2", ACCEPT_UNIT_A),
                file("broken", "9.9", "throw new IllegalStateException('bad script')"),
                file("unit", "1.10", ACCEPT_UNIT_A),
                file("other", "5.0", ACCEPT_UNIT_A.replace("'UA'", "'ZZ'"))));

        ParserInfo info = lord.parseModelNumber("UA120-H", "0042M");

        assertEquals("1.10", info.getParseFile().getEquipmentVersion());
        // UA120-H contains -H and 0042M ends with M, so both the option and the metric flag come
        // from the winning script.
        assertTrue(info.getParseResults().getOptions().contains("heating"));
        assertTrue(info.getParseResults().isMetric());
        assertNull(lord.parseModelNumber("XB300", "1"), "no parse file accepts this model");
    }
}

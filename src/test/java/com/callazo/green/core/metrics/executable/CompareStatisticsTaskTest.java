/*
 * Writes two JSON strings to files in a temporary folder and hands them to CompareStatisticsTask,
 * whose compare returns a list of difference messages in which empty means a match. The tests
 * cover an export that cannot be parsed and a section that only the import has.
 */
package com.callazo.green.core.metrics.executable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Comparing a migration's exported and imported stats files: an empty result means they match. */
class CompareStatisticsTaskTest
{
    @TempDir
    File dir;

    private List<String> compare(String exported, String imported) throws IOException
    {
        File export = new File(dir, "exported-2024-01-05.json");
        File imports = new File(dir, "imported-2024-01-05.json");
        Files.writeString(export.toPath(), exported);
        Files.writeString(imports.toPath(), imported);
        return new CompareStatisticsTask(export, imports).compare();
    }

    @Test
    void aStatsFileThatCannotBeReadIsNotTakenForAMatch() throws Exception
    {
        // The export string lacks its final closing brace, so the expected result is a single
        // exception message rather than an empty list.
        List<String> differences = compare("{\"system\":{\"nodes\":10}", "{\"system\":{\"nodes\":10}}");
        assertEquals(1, differences.size(), differences.toString());
        assertTrue(differences.get(0).startsWith("Exception accessing stat files. Msg: "), differences.get(0));
    }

    @Test
    void aSectionMissingFromTheExportFileIsReported() throws Exception
    {
        // The import adds a trends section; the shared system section with equal nodes yields
        // nothing, so this warning is the whole result.
        assertEquals(List.of("Warning: trends is not found in export stats file."),
                compare("{\"system\":{\"nodes\":10}}", "{\"system\":{\"nodes\":10},\"trends\":{\"total-trend-sources\":\"3\"}}"));
    }
}

/*
 * Rewrites a JSP page so that its first reference to includes/properties_include.jsp points at
 * includes/static_properties_include.jsp instead. The page is read line by line, rejoined with
 * CRLF, edited in memory, written to a temporary file and copied back over the original. Pages
 * without the reference are left untouched, and missing files and I/O errors are ignored.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJFileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DriverJSPFilter
{
    private final String SEARCH_STRING = "includes/properties_include.jsp";
    private final String REPLACE_STRING = "includes/static_properties_include.jsp";

    public DriverJSPFilter()
    {

    }

    /**
     * Runs the filter on one fixed page path.
     */
    public static void main(String[] args)
    {
        DriverJSPFilter filter = new DriverJSPFilter();

        File file = new File("c:/webctrl2_0/webroot/testsystem/properties/lvl5/drv_lge_1-70-022_drvlgepars_template.jsp");

        filter.filter(file);
    }
    public void filter(File jspPage)
    {
        StringBuffer content = new StringBuffer();

        try
        {
            FileReader fileReader = new FileReader(jspPage);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            String line = bufferedReader.readLine();

            while (line != null)
            {
                content.append(line);
                // Every line gets CRLF whatever the original endings were, so a rewritten page
                // always has CRLF line endings.
                content.append("\r\n");
                line = bufferedReader.readLine();
            }

            bufferedReader.close();
            fileReader.close();

            int index = content.indexOf(SEARCH_STRING);

            if (index > 0)
            {
                // Only the first occurrence is replaced; later references stay as they are.
                content.replace(index, index + SEARCH_STRING.length(), REPLACE_STRING);

                File output = File.createTempFile("filtered", "_deleteme");

                FileWriter fileWriter = new FileWriter(output);

                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

                bufferedWriter.write(content.toString());

                bufferedWriter.close();
                fileWriter.close();

                // The edited content goes to a temporary file first and is copied over the page,
                // and then the temporary file is removed.
                CJFileUtils.fileCopy(output, jspPage, true, false);

                output.delete();
            }
        }
        catch (FileNotFoundException e)
        {
            // file does not exist for some reason
        }
        catch (IOException e)
        {
            // for now do nothing (cannot complain, in legacy support)
        }
    }
}

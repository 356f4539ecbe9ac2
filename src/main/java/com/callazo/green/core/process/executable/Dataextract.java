/*
 * Implements a hidden command that runs XmlDataExtractor against the current node using a rules
 * document and writes the result to stdout. The result is either transformed by an XSL stylesheet
 * or printed as indented XML. Both file names are resolved inside Core.getSystemDirectory() and
 * pass assertDescendencyAndExtension before use.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.tools.XmlDataExtractor;

import java.io.File;
import java.io.FileInputStream;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Dataextract extends CoreBuiltinBase {
    private static final CJTrace trace = new CJTrace(Dataextract.class);
	
	public final static CoreProcInfo info = new CoreProcInfo();
	static {
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
		info.userPriv = 250;
		info.description
		= "Extracts data specified in the rules xml to stdout.  Specify an XSL if you want the output transformed.\r\n" +
          "Files should be located in the system directory else specify a path.";
		info.usage =
			  "dataextract <rules.xml> [<style.xsl>] ...... exports data based on input file rules" + "\r\n";
	}
	public static final CoreProcInfo getProcInfo() {
		return info;
	}
	
	@Override
	public int builtinMain() {
        try {
            // Both names are lowercased, and the lowercased names are what get opened; a missing
            // stylesheet argument becomes an empty string, which selects plain XML output.
            String inputfile = nextStringArg("").toLowerCase();
            String stylename = nextStringArg("").toLowerCase();

           if (inputfile.equals("")) {
                stderr.println("Error: You must specify a rules filename.");
                return 2;
            }
            // The rules name is joined to the system directory, and the check that follows must
            // pass before the file is opened.
            File inputrules = new File(Core.getSystemDirectory(), inputfile);
            assertDescendencyAndExtension(Core.getSystemDirectory(), ".xml", inputrules);

            Document rulesDoc = XmlDataExtractor.loadDocument(new FileInputStream(inputrules));
            Document resultDoc = new XmlDataExtractor().extractData(currentNode, rulesDoc, true, true, false);
            // A null document from the extractor is reported as no results with status 2.
            if(resultDoc == null)
            {
                stderr.println("Error: No results found.");
                return 2;
            }
            if(stylename.length() > 0) // has style name so transform results
            {
                // The stylesheet goes through the same directory check, with .xsl as the required
                // extension.
                File styleSheet = new File(Core.getSystemDirectory(), stylename);
                assertDescendencyAndExtension(Core.getSystemDirectory(), ".xsl", styleSheet);
                XMLHelper.transform(resultDoc, stdout, styleSheet);
                stdout.println();
            }
            else
            {
                // Compact format with a three-space indent, expanded empty elements such as
                // <a></a>, no XML declaration and normalized whitespace gives readable output
                // without a declaration line.
                Format fmt = Format.getCompactFormat();
                fmt.setIndent("   ");
                fmt.setExpandEmptyElements(true);
                fmt.setOmitDeclaration(true);
                fmt.setTextMode(Format.TextMode.NORMALIZE);// remove extra whitespace
                XMLOutputter outputter = new XMLOutputter(fmt);
                outputter.output(resultDoc, stdout);
            }
            return 0;
        } catch (Exception e) {
            stdout.println("Error: " + e );
            return 2;
        }
    }
}

/*
 * Turns JSP source into a JDOM document in three steps. First, each line passes through a filter
 * chain and blank results are dropped. Next, the text is wrapped in an html root that declares the
 * gql and jsp namespaces when no such root is found. Last, JTidy parses the result into a W3C DOM,
 * which DOMBuilder converts to JDOM. The Tidy parser is static, so all builders share one parser
 * and its configuration.
 */
package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.pageconversions.graphics.filters.FileContentFilterChain;
import com.callazo.green.common.pageconversions.graphics.filters.IFileContentFilterChain;
import com.callazo.green.common.pageconversions.graphics.filters.IFileContentTransformationContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.jdom.Document;
import org.jdom.input.DOMBuilder;
import org.w3c.tidy.Tidy;

public class JspDOMBuilder {

    private static final Tidy tidy = new Tidy();

    static {
        // Configuration comes from xsl/lvl5/jsp2cjv/tidy_config.txt under the product's XML files
        // directory and is loaded once, when the class is initialized.
        tidy.setConfigurationFromFile((new File(CJProductDirectories.getXmlfilesDir(), new StringBuffer("xsl")
                .append(File.separator).append("lvl5").append(File.separator).append("jsp2cjv").append(File.separator)
                .append("tidy_config.txt").toString())).getAbsolutePath());
    }

    private IFileContentFilterChain chain;

    public JspDOMBuilder() {
        this(new FileContentFilterChain());
    }

    /**
     * Package-private so that a different filter chain can be supplied.
     */
    JspDOMBuilder(IFileContentFilterChain chain) {
        this.chain = chain;
    }

    void handlePreTransform(IFileContentTransformationContext context, InputStream in, OutputStream out)
            throws CJException {
        BufferedReader reader = null;
        PrintWriter writer = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            writer = new PrintWriter(new OutputStreamWriter(out));
            String s = null;
            while ((s = reader.readLine()) != null) {
                StringBuffer buffer = new StringBuffer(s);
                // The chain edits the buffer in place and receives the shared context; it is reset
                // after each line so per-line filter state does not carry over to the next line.
                chain.doFilter(buffer, context);
                // Lines that filter down to whitespace only are left out entirely.
                if (buffer.toString().trim().length() > 0) {
                    writer.println(buffer);
                }
                chain.reset();
            }
        } catch (IOException e) {
            // Wraps read failures so callers only ever see CJException from this method.
            throw new CJException(e.getMessage(), e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e2) {
                //do nothing
            }
        }
    }

    public Document createDom(IFileContentTransformationContext context, InputStream in) {
        ByteArrayOutputStream preProcessedFileOut = new ByteArrayOutputStream();
        ByteArrayOutputStream tidyOut = new ByteArrayOutputStream();
        try {
            handlePreTransform(context, in, preProcessedFileOut);
            // Decoded with the platform default charset, the same one the reader and writer above
            // use.
            String fileOutString = new String(preProcessedFileOut.toByteArray());
            // The test is case-sensitive: only an uppercase "<HTML" counts, so input with a
            // lowercase html tag is wrapped as well.
            if (fileOutString.indexOf("<HTML") == -1) {
                fileOutString = "<html " +
                        "xmlns:gql=\"http://www.product.example/jsp/gql\" " +
                        "xmlns:jsp=\"http://java.sun.com/JSP/Page\">" + fileOutString;
            }
            // Checked separately from the opening tag, so input with an opening tag but no
            // uppercase closing tag gets "</html>" appended.
            if (fileOutString.indexOf("</HTML") == -1) {
                fileOutString += "</html>";
            }
            ByteArrayInputStream tidyIn = new ByteArrayInputStream(fileOutString.getBytes());
            DOMBuilder builder = new DOMBuilder();
            org.w3c.dom.Document w3cDoc = tidy.parseDOM(tidyIn, tidyOut);
            return builder.build(w3cDoc);
        } catch (CJException e) {
            e.printStackTrace();
        }
        // Reached only after a CJException has been printed; it surfaces that failure as an
        // unchecked IllegalArgumentException.
        throw new IllegalArgumentException("invalid input");
    }
}

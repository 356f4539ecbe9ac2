/*
 * Converts a FrontPage JSP graphic in two stages. createDom runs the file through JspDOMBuilder
 * and stores the resulting JDOM document in resultDoc. processDocument then hands that document
 * and the ProcessMemory to a RuleManager. A CJException during building, or a missing file, is
 * rethrown as CJFatalGraphicsConversionException with the original cause kept.
 */
package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.CJException;
import com.callazo.green.common.pageconversions.graphics.filters.FileContentTransformationContext;
import com.callazo.green.common.pageconversions.graphics.filters.IFileContentTransformationContext;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.RuleManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;

public class FpJspToCjvConverter extends PageConverter {

    public FpJspToCjvConverter(File source, Locale defaultLocale) throws CJFatalGraphicsConversionException {
        this.source = source;
        // The InterOp converter passes "legacy" here instead of "front-page".
        memory = new ProcessMemory("front-page", defaultLocale, source);
    }

    protected void createDom() throws CJFatalGraphicsConversionException {
        try {
            IFileContentTransformationContext context = new FileContentTransformationContext();
            resultDoc = new JspDOMBuilder().createDom(context, new FileInputStream(source));
            // Validation runs only after the whole file has been filtered and parsed, so it checks
            // the context that the filter chain was given while the lines were read.
            context.validate();
        } catch (CJException e) {
            throw new CJFatalGraphicsConversionException(e.getMessage(), e);
        } catch (FileNotFoundException e) {
            throw new CJFatalGraphicsConversionException("Missing source .jsp file", e);
        }
    }

    protected void processDocument() throws CJFatalGraphicsConversionException {
        IRuleManager manager;
        manager = new RuleManager();
        // Depends on createDom having already set resultDoc.
        manager.handle(resultDoc, memory);
    }

}

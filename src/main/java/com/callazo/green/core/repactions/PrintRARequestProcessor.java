/*
 * Runs the print alarm action. getConfigTextHelper turns the action's font parameters into
 * "name|style|size" text stored on the record, and execute later reads that text back through
 * ConfigExtractor and prints the record's output text with PrintGraphics. Execute reports progress
 * through updateStatus, setting the running status first, then the failure, abort or completion
 * status. After reporting a failure or abort it throws RAFailedException or RAAbortedException.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;

import java.awt.Font;
import java.util.StringTokenizer;

/**
 * The "print" alarm action: prints the action's report text on the server's default printer,
 * in the font (name, style, size) set in the action's parameters.
 */
public class PrintRARequestProcessor extends RARequestProcessorBase
{
    private static final CJTrace trace = new CJTrace(PrintRARequestProcessor.class);
    public static final String NAME = "PrintRA";

    private static final String DEFAULT_FONT = "Helvetica";
    private static final int DEFAULT_SIZE = 10;

    public PrintRARequestProcessor(RAServiceRequestQ queue)
    {
        super(queue);
    }

    public int getType()
    {
        return RATYPE_PRINT;
    }

    /** Configuration "font|style|size" read back from the record. */
    public static class ConfigExtractor
    {
        private String fontName = DEFAULT_FONT;
        private int fontStyle = Font.PLAIN;
        private int fontSize = DEFAULT_SIZE;

        public ConfigExtractor(String configText)
        {
            // StringTokenizer skips empty fields, so positions only line up because
            // formatConfigText writes EMPTY for each blank one; a null text keeps all three
            // defaults.
            StringTokenizer tokens = new StringTokenizer(configText == null ? "" : configText, "|");
            if (tokens.hasMoreTokens())
            {
                String f = tokens.nextToken();
                // EMPTY here keeps Helvetica; EMPTY as the style falls through toFontStyle to
                // plain, and EMPTY as the size fails parseInt and keeps 10.
                if (f.length() > 0 && !f.equals("EMPTY"))
                    fontName = f;
            }
            if (tokens.hasMoreTokens())
                fontStyle = toFontStyle(tokens.nextToken());
            if (tokens.hasMoreTokens())
            {
                try
                {
                    // For example, "Arial|Bold Italic|12" gives Arial, bold plus italic, size 12;
                    // a size of 0 or below keeps the default.
                    int size = Integer.parseInt(tokens.nextToken().trim());
                    if (size > 0)
                        fontSize = size;
                }
                catch (NumberFormatException e)
                {
                    // the default size stays
                }
            }
        }

        public String getFontName()
        {
            return fontName;
        }

        public int getFontStyle()
        {
            return fontStyle;
        }

        public int getFontSize()
        {
            return fontSize;
        }
    }

    /** "Bold", "Italic", "Bold Italic" (any case) to the AWT style; anything else is plain. */
    static int toFontStyle(String style)
    {
        String s = style == null ? "" : style.toLowerCase();
        int result = Font.PLAIN;
        // The checks are independent substring tests, so "Bold Italic" sets both bits (Font.BOLD |
        // Font.ITALIC), and "italic bold" does too.
        if (s.contains("bold"))
            result |= Font.BOLD;
        if (s.contains("italic"))
            result |= Font.ITALIC;
        return result;
    }

    public String getConfigTextHelper(CoreNode notificationNode, EventAdapter adapter, CoreEventRecord eventRecord, CoreNode eventValues)
    {
        CoreNode node = notificationNode.getExpectedChild("parameters");
        return formatConfigText(getString(node, "font_name"), getString(node, "font_style"), getString(node, "font_size"));
    }

    public static String formatConfigText(String fontName, String fontStyle, String fontSize)
    {
        return (fontName == null || fontName.length() == 0 ? "EMPTY" : fontName) + "|"
               + (fontStyle == null || fontStyle.length() == 0 ? "EMPTY" : fontStyle) + "|"
               + (fontSize == null || fontSize.length() == 0 ? "EMPTY" : fontSize);
    }

    public void execute(RAServiceRequest request) throws CJException
    {
        // The running status is set before the record is checked, so even a null record or an
        // abort passes through running first.
        updateStatus(request, 2, "Print alarm action is executing.");
        CoreRARecord record = (CoreRARecord) request.getArgs();
        if (record == null)
        {
            String msg = "Service request record object is null.";
            updateStatus(request, 4, msg);
            throw new RAFailedException(msg);
        }
        // The abort check happens only once, before printing starts; an abort during
        // doGraphicsPrinting is not seen here.
        if (isAborted())
        {
            String msg = "Print alarm action aborted by user.";
            updateStatus(request, 5, msg);
            throw new RAAbortedException(msg);
        }

        ConfigExtractor extractor = new ConfigExtractor(record.getConfigText());
        PrintGraphics printer = new PrintGraphics();
        printer.setFont(extractor.getFontName(), extractor.getFontStyle(), extractor.getFontSize());
        printer.setMsg(record.getOutputText());
        try
        {
            printer.doGraphicsPrinting();
        }
        catch (Exception e)
        {
            String msg = "Failed to print alarm action text: " + e.getMessage();
            if (trace.general)
                trace.error(msg, e);
            updateStatus(request, 4, msg);
            throw new RAFailedException(msg, e);
        }
        updateStatus(request, 3, "Print alarm action completed successfully.");
    }
}

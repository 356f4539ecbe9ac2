/*
 * Base class for command option sets. Subclasses fill options and commandName in their
 * constructors. parseCmdLine then parses the arguments, keeps the error message or the parsed
 * line, and prints usage on failure. Afterwards getOptionValue and hasOption read from the parsed
 * line.
 */
package com.callazo.green.config.commandline.optiondefs;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class BaseOpts {

    protected final Options options;
    protected String parseErrorMessage = null;
    protected CommandLine line = null;
    protected String commandName = null;


    public BaseOpts() {
        options = new Options();
    }


    public boolean parseCmdLine(String[] args) {
        CommandLineParser parser = new GnuParser();
        parseErrorMessage = null;

        try {
            // The first element is skipped, so args must hold at least one element; an empty array
            // makes copyOfRange throw.
            line = parser.parse(options, Arrays.copyOfRange(args, 1, args.length));
        } catch (ParseException exp) {
            // A missing required option or any other parse error ends up here.
            parseErrorMessage=exp.getMessage();
        }

        if (getParseErrorMessage() != null) {
            System.out.println(getUsage());
            return false;
        }

        return true;
    }

    public String getUsage() {
        HelpFormatter formatter = new HelpFormatter();
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);

        // When the last parse failed, its error is printed above the help text.
        if (getParseErrorMessage() != null) {
            writer.println(getParseErrorMessage());
        }

        // commandName is used as the usage syntax line; the width is 132, the left pad 10 and the
        // description pad 3.
        formatter.printHelp(writer, 132, commandName, null, options, 10, 3, null);

        return out.toString();
    }

    public String getParseErrorMessage(){
        return parseErrorMessage;
    }

    public String getOptionValue(String option) {
        // Returns null both before a successful parse and when the option was not supplied.
        return (line != null && line.hasOption( option )) ? line.getOptionValue( option ) : null ;
    }

    public boolean hasOption(String option){
        return (line != null && line.hasOption(option));
    }
}

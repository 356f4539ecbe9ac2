/*
 * Picks the parse script that best handles an input. For a model and serial number, or for an
 * imported XML result, each stored script is run through ParseFileRunner, and those whose results
 * report valid are kept. Among those, the one with the greatest equipment version wins. A script
 * that throws is logged and skipped, so one broken script does not stop the search. The result is
 * null when no script gives a valid result.
 */
package com.callazo.salamander.foundation.modelnumber;

import com.callazo.opentools.publicapi.modelnumber.ParseResults;
import com.callazo.opentools.publicapi.xml.ImportXmlResult;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.connection.FileConnectionPool;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.ParseFile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ParserLord {

    /**
     * Grows with each add call until clear is called. Duplicates are kept and would each be run.
     */
    private List<ParseFile> parseFiles = new ArrayList<>();


    /**
     * The two factories differ only in the source of the scripts. The source list's elements are
     * copied into this object's own list, so the list itself is not shared.
     */
    public static ParserLord createParserLord(FileConnectionPool connectionPool){
        List<ParseFile> parseFiles = connectionPool.getParseFiles();
        ParserLord parserLord = new ParserLord();
        parserLord.add(parseFiles);
        return parserLord;
    }

    public static ParserLord createParserLord(SalConnection connection){
        List<ParseFile> parseFiles = connection.getParseFiles();
        ParserLord parserLord = new ParserLord();
        parserLord.add(parseFiles);
        return parserLord;
    }

    public void clear(){
        parseFiles.clear();
    }

    public void add(List<ParseFile> parseFiles){
        this.parseFiles.addAll(parseFiles);
    }

    public ParserInfo parseModelNumber(String model, String serial){

        List<ParserInfo> validParserList = getValidParsers(model, serial);
        return getBestMatch(validParserList);
    }

    public ParserInfo parseXmlOptions(ImportXmlResult importXmlResult){

        List<ParserInfo> validParserInfoList = getValidParsers(importXmlResult);
        return getBestMatch(validParserInfoList);

    }

    private List<ParserInfo> getValidParsers(String model, String serial){

        List<ParserInfo> validParserList = new ArrayList<ParserInfo>();
        ParseResults myResults;
        for(ParseFile parseFile : parseFiles){
            // A new stream is built for each script because ParseFileRunner closes the stream it
            // receives.
            InputStream inputStream = new ByteArrayInputStream(parseFile.getScriptAsBytes());
            try {
                myResults = ParseFileRunner.run(inputStream, model, serial);
                if(myResults.isValid()) {
                    validParserList.add(new ParserInfo(parseFile, myResults));
                }
            } catch (Exception e) {
                // Any failure, such as a compile error, a non-ParseResults return, or a null
                // result calling isValid, only prints a trace, and the script counts as not
                // matching.
                e.printStackTrace();
            }
        }
        return validParserList;

    }

    private List<ParserInfo> getValidParsers(ImportXmlResult importXmlResult){
        List<ParserInfo> validParserList = new ArrayList<ParserInfo>();
        ParseResults myResults;
        for(ParseFile parseFile : parseFiles){
            InputStream inputStream = new ByteArrayInputStream(parseFile.getScriptAsBytes());
            try {
                myResults = ParseFileRunner.run(inputStream, importXmlResult);
                if(myResults.isValid()) {
                    validParserList.add(new ParserInfo(parseFile, myResults));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return validParserList;

    }

    /**
     * Keeps the first entry and replaces it only when a later entry's version compares strictly
     * greater, so ties go to the earlier script in list order. For example, if entries two and
     * three compare equal and above entry one, entry two is returned.
     */
    private ParserInfo getBestMatch(List<ParserInfo> validParserList){

        // Try to find the latest valid version
        ParserInfo bestMatch = null;
        for(ParserInfo parserInfo : validParserList){
            if(bestMatch == null){
                bestMatch = parserInfo;
            }
            else{
                EquipmentVersion parserVersionHandler = new EquipmentVersion(parserInfo.getParseFile().getEquipmentVersion());
                EquipmentVersion bestMatchVersionHandler = new EquipmentVersion(bestMatch.getParseFile().getEquipmentVersion());
                if(parserVersionHandler.compareTo(bestMatchVersionHandler) > 0){
                    bestMatch = parserInfo;
                }
            }
        }
        return bestMatch;
    }

}

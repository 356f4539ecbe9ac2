/*
 * Pairs a parse script with the ParseResults it produced, so ParserLord can compare candidates by
 * the script's equipment version and return the winner together with its result.
 */
package com.callazo.salamander.foundation.modelnumber;

import com.callazo.opentools.publicapi.modelnumber.ParseResults;
import com.callazo.salamander.foundation.project.ParseFile;

public class ParserInfo {
    private ParseFile parseFile;
    private ParseResults parseResults;

    public ParserInfo(ParseFile parseFile, ParseResults parseResults)
    {
        this.parseFile = parseFile;
        this.parseResults = parseResults;
    }


    public ParseFile getParseFile(){
        return parseFile;
    }

    public ParseResults getParseResults(){
        return parseResults;
    }
}

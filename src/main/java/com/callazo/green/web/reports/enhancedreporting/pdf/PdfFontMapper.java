/*
 * Builds an iText Font from CSS-like properties, filling missing ones from a default font, and
 * forces a locale-specific family and encoding for Chinese, Korean and Thai. The font is made once
 * in the constructor and kept; the width methods measure text with it. The header-width methods
 * split text at whitespace into at most three lines and list several ways of spreading the words
 * over those lines. They measure each line and return the smallest widest-line width found.
 */
package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.markup.MarkupParser;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

public class PdfFontMapper {
    public static final String DEFAULT_THAI_FONT = "resources\\fonts\\angsana.ttf";
    public static final String DEFAULT_KOREAN_FONT = "HYGoThic-Medium";
    public static final String DEFAULT_TRAD_CHINESE_FONT = "MSung-Light";
    public static final String DEFAULT_SIMP_CHINESE_FONT = "STSong-Light";
    public static final int DEFAULT_HEADER_LINE_COUNT = 3;


    private Properties fontProperties;
    private Font newFont = null;
    private Font defaultFont = null;
    private Locale locale;

    /**
     * The default font comes from a second mapper built from defFontProperties with the
     * two-argument constructor, so that mapper's own missing properties fall back to a plain new
     * Font().
     */
    public PdfFontMapper(Properties defFontProperties, Properties fontProperties, Locale locale) {
        PdfFontMapper defFontMapper = new PdfFontMapper(defFontProperties, locale);
        this.fontProperties = fontProperties;
        this.defaultFont = defFontMapper.getFont();
        this.locale =locale;
        newFont = createFont();
    }

    public PdfFontMapper (Font defFont, Properties fontProperties, Locale locale) {
        this.fontProperties = fontProperties;
        this.defaultFont=defFont;
        this.locale=locale;
        newFont = createFont();
    }

    public PdfFontMapper(Properties fontProperties, Locale locale)
    {
        this.fontProperties = fontProperties;
        this.locale=locale;
        newFont = createFont();
    }

    public Font getFont() {
        return newFont;
    }

    private Font createFont() {
        if (this.defaultFont == null)
            defaultFont = new Font();

        String encoding = FontFactory.defaultEncoding;
        boolean embedding = false;

        String family = fontProperties.getProperty("font-family");
        String sizeString = fontProperties.getProperty("font-size");
        String colorString = fontProperties.getProperty("color");
        String styleString = fontProperties.getProperty("font-style");
        // The style string joins font-style and font-weight with ";". It stays null only when
        // both are missing, so the null check below then uses the default style.
        String weightString = fontProperties.getProperty("font-weight");
        // Example: font-style "italic" and font-weight "bold" give "italic;bold", which
        // getStyleValue turns into bold italic.
        if (weightString != null)
            styleString = (styleString == null) ? weightString : styleString +";"+weightString;

        if (family == null)
            family = defaultFont.getFamilyname();

      // extract values for locales that needs a special font code
       if(!family.equalsIgnoreCase("Wingdings"))
       {
            if (locale.getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())){                 
                if(locale.getCountry().equals(Locale.TRADITIONAL_CHINESE.getCountry())){
                    family=PdfFontMapper.DEFAULT_TRAD_CHINESE_FONT;
                    encoding="UniCNS-UCS2-H";
                }   
                else                
                {
                    family=PdfFontMapper.DEFAULT_SIMP_CHINESE_FONT;
                    encoding="UniGB-UCS2-H";
                }
            }
            else if (locale.getLanguage().equals(Locale.KOREAN.getLanguage()))
            {               
                family=PdfFontMapper.DEFAULT_KOREAN_FONT;
                encoding="UniKS-UCS2-H";
            }
            else if (locale.getLanguage().equals("th"))
            {
                family=PdfFontMapper.DEFAULT_THAI_FONT;
                encoding="Identity-H";
                embedding=true;
            }
        }
        float size;
        if (sizeString == null)
            size = defaultFont.size();
        else{
            // Strips a "pt" unit, so "12.5pt" becomes 12.5. A "pt" at index 0 is not stripped, and
            // any other unit or non-numeric text makes parseFloat throw NumberFormatException.
            int ptLoc = sizeString.indexOf("pt");
            if (ptLoc > 0) sizeString = sizeString.substring(0,ptLoc);
            size = Float.parseFloat(sizeString);
        }

        Color color;
        if (colorString == null)
            color = defaultFont.color();
        else
            color = MarkupParser.decodeColor(colorString);

        int style;
        if (styleString == null)
            style = defaultFont.style();
        else
            style = Font.getStyleValue(styleString);

        Font returnedFont = FontFactory.getFont(family, encoding, FontFactory.defaultEmbedding, size, style, color);
        return returnedFont;
    }

    public float getTextWidthPoint(String someText){

        return getFont().getBaseFont().getWidthPointKerned(someText, getFont().size());
    }

    public float getMinimalWrappedWidthPoint(String somePossiblyDelimetedText){
        List<List<String>[]> headerSets=getHeaderSets(somePossiblyDelimetedText, DEFAULT_HEADER_LINE_COUNT);
        return getMinimalRequiredWidthFromSet(headerSets);
    }
    public float getMinimalWrappedWidthInches(String somePossiblyDelimetedText){
        List<List<String>[]> headerSets=getHeaderSets(somePossiblyDelimetedText, DEFAULT_HEADER_LINE_COUNT);
        // Adds 6 points of padding per side, scales by 1.08 and divides by 72 points per inch: a
        // 60-point line gives (60 + 12) * 1.08 / 72 = 1.08 inches.
        return (getMinimalRequiredWidthFromSet(headerSets) + 6f + 6f)*1.08f/72f;
    }
    public float getTextWidthInches(String someText){
        /*Add 6 points of padding on each side*/
        return (getTextWidthPoint(someText) + 6f + 6f)*1.08f/72f;
    }

    /**
     * Splits at whitespace into min(tokens, maxLines) lines: every line but the last holds one
     * word and the last holds the rest. With maxLines 3, "A B C D E" gives [A] [B] [C D E], and
     * empty text gives an empty array.
     */
    public  List<String>[] getInitialHeaderConfiguration(String lineOfBreakableText, int maxLines){
        StringTokenizer strTok = new StringTokenizer(lineOfBreakableText);
        List<String> tokenList = new ArrayList<String>();
        while (strTok.hasMoreTokens())
                tokenList.add(strTok.nextToken());

        List<String>[] initialSet=new List[Math.min(tokenList.size(),maxLines)];
        for(int i=0;i<initialSet.length;i++){
            List<String> lineContentsList= new ArrayList<String>();
            if(i<initialSet.length-1){
                lineContentsList.add(tokenList.get(i));
            }
            else{
                for(int j=i;j<tokenList.size(); j++){
                    lineContentsList.add(tokenList.get(j));
                }
            }
            initialSet[i] = lineContentsList;
        }
        return initialSet;
    }

    /**
     * Records the initial arrangement, then runs tokenCount - maxLines + 1 passes; with fewer
     * words than lines, no pass runs. Each pass records every state it reaches. For "A B C D E"
     * with 3 lines the sets are [A][B][C D E], [A][B C][D E], [A][B C D][E], [A B][C][D E], [A
     * B][C D][E] and [A B C][D][E].
     */
    public  List<List<String>[]> getHeaderSets(String lineOfBreakableText, int maxLines){
        List<List<String>[]> retVal= new ArrayList<List<String>[]>();
        List<String>[] initialHeaderSet=getInitialHeaderConfiguration(lineOfBreakableText, maxLines);
        StringTokenizer strTok = new StringTokenizer(lineOfBreakableText);
        int tokenCount = strTok.countTokens();
        retVal.add(initialHeaderSet);
        List<String>[] prevSet=initialHeaderSet;
        List<String>[] prevInitialSet = initialHeaderSet;
        for(int pass=0; pass< ((tokenCount-maxLines)+1);pass++){
            // Later passes start from the previous pass's starting set, not the last recorded set,
            // and move the first word of each line into the line above, working from the bottom
            // up.
            if(pass>0) { // since the initial set already has one value in first position
                List<String>[] nextInitialSet=cloneSet(prevInitialSet);
                for (int index=nextInitialSet.length-1; index >0;index--){
                    nextInitialSet[index-1].add(nextInitialSet[index].remove(0));
                }
                retVal.add(nextInitialSet);
                prevSet = nextInitialSet; //set a new starting state
                prevInitialSet = nextInitialSet;
            }

            int shiftFrom =0;
            while(shiftFrom != -1){
                List<String>[] nextSet=cloneSet(prevSet);
                shiftFrom = -1;
                for(int i=2; i< nextSet.length;i++){
                    if(nextSet[i].size() > 1){
                        shiftFrom = i;
                    }
                }
                if(shiftFrom != -1){
                    nextSet[shiftFrom-1].add(nextSet[shiftFrom].remove(0));
                    retVal.add(nextSet);
                }
                prevSet = nextSet;
            }
        }
        return retVal;
    }

    /**
     * Takes each arrangement's widest line and returns the narrowest of those; for empty text the
     * only arrangement has no lines, giving 0.
     */
    private float getMinimalRequiredWidthFromSet(List<List<String>[]> headerSets){
        float minimalWidth=Float.MAX_VALUE;
        for(Iterator<List<String>[]> iterator=headerSets.iterator(); iterator.hasNext();){
            float maxSubHeader=0;
            List<String>[] headerSubSets=iterator.next();
            for(int i=0; i<headerSubSets.length ;i++){
                List<String> headerSubSet =headerSubSets[i];
                String partialHeaderString = concat(headerSubSet, 0, headerSubSet.size()-1);
                float subHeaderWidth = this.getTextWidthPoint(partialHeaderString);
                if(subHeaderWidth > maxSubHeader){
                    maxSubHeader = subHeaderWidth;
                }
            }
            if(maxSubHeader < minimalWidth){
                minimalWidth = maxSubHeader;
            }
        }
        return minimalWidth;
    }

    private  String concat(List<String> strArray, int start, int end){
        String retVal = "";
        for(int i=start; i<=end; i++){
            // Joins items start to end inclusive with single spaces; an empty line, where end is
            // -1, yields "".
            retVal += (strArray.get(i) + (i < end ? " " : ""));
        }
        return retVal;
    }
    private List<String>[] cloneSet(List<String>[] srcSet){
        List<String>[] newSet = new List[srcSet.length];
        for(int i=0; i< srcSet.length;i++){
            // Copies each line list so moves made on the clone leave sets already recorded
            // unchanged; each line must be an ArrayList for the cast.
            newSet[i]=(List<String>) ((ArrayList<String>)srcSet[i]).clone();
        }
       return newSet;
    }
}

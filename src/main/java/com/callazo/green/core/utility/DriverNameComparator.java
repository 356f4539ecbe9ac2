/*
 * Orders driver names first by which configured pattern they match, then by a locale-aware
 * comparison that respects embedded numbers. The pattern string is split on | into
 * case-insensitive regexes whose order sets the rank. Names matching the same pattern, or none,
 * fall back to the number-aware result.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StringWithNumbersComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class DriverNameComparator implements Comparator<String>
{
    private StringWithNumbersComparator stringWithNumbersComparator;
    private DriverNameComparatorHelper helper;

    public DriverNameComparator(String pattern)
    {
        stringWithNumbersComparator  = new StringWithNumbersComparator(LanguageManager.getSystemLocale());
        helper = new DriverNameComparatorHelper(pattern);
    }

    @Override
    public int compare(String o1, String o2)
    {
        // The number-aware result is computed for every pair but used only when both names have
        // the same pattern index.
        return helper.compare(o1, o2, stringWithNumbersComparator.compare(o1, o2));
    }


    private class DriverNameComparatorHelper
    {
        private List<Pattern> patterns;

        DriverNameComparatorHelper(String pattern)
        {
            init(pattern);
        }

        private void init(String pattern)
        {
            patterns = new ArrayList<>();
            if (pattern.contains("|"))
            {
                String[] parts = pattern.split("\\|");
                for (String part : parts)
                {
                    // Each \* sequence in the text from CJIO.regex becomes .*, which matches any
                    // run of characters; matches() later requires the whole name to fit.
                    String regex = CJIO.regex(part).replaceAll("\\\\\\*", ".*");
                    patterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
                }
            }
            else
            {
                String regex = CJIO.regex(pattern).replaceAll("\\\\\\*", ".*");
                patterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
            }
        }

        private int compare(String v1, String v2, int originalResult)
        {
            int v1Index = getPatternIndex(v1);
            int v2Index = getPatternIndex(v2);

            if (v1Index == v2Index)
                return originalResult;
            // Example with patterns abc* and xyz*: xyz1 gets index 1 and abc9 gets 0, so abc9
            // sorts first whatever the numeric result.
            return v1Index < v2Index ? -1 : 1;
        }

        private int getPatternIndex(String value)
        {
            // A name matching no pattern gets -1, which sorts before every matched name; when
            // several patterns match, the first one counts.
            int index = -1;
            for (int i = 0; i < patterns.size(); i++)
            {
                Pattern pattern = patterns.get(i);
                if (pattern.matcher(value).matches())
                    return i;
            }
            return index;
        }
    }
}

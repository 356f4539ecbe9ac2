package com.callazo.green.web.jsp;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ExpressionParser;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class allows for producing an OutputEngineer object from a
 * template string containing property placeholders. Once instantiated obtain a
 * string representation of the meta data provided to the template by
 * calling <code>generateOutput()</code>.
 *
 */
public class OutputEngineer
{
   private static final CJTrace trace = new CJTrace(OutputEngineer.class);
   private boolean isFunction = false;
   
   /**
    * An ArrayList whose iteration order represents the string output
    */
   private ArrayList staticOutputList;
   
   /**
    * An ArrayList whose iteration order represents the string output's property
    */
   private ArrayList propertyInfoList;
   
   /**
    * A regular expression that will match anything including any
    * possible "\" character that does not escape a "$" character
    */
   private String includeEscapedDollars = "((\\\\\\\\)|(\\\\\\$)|[^\\$])";
   
   /**
    * A regular expression that will match anything that represents a
    * property.  The returned value can be passed into the
    * ExpressionParser constructor.
    */
   private final String PROPERTY_REXP = "[\\$]([\"]?)[a-zA-Z_][a-zA-Z0-9_]*\\1(:" + includeEscapedDollars + "*)?[\\$]|" +
                                           includeEscapedDollars + "+";
                                                         
   /**
    * A pre-compiled property name regular expression that will match a
    * name of a property:
    * Ex. "$aBc_$", "$"aBc"$", "$jAC_:some default value$", etc.
    * IMPORTANT: A name cannot contain a ":" !!
    */
   private final Pattern propertyNameRegEx = ExpressionParser.regexProgramFactory(PROPERTY_REXP);

   /**
    * Splits the template into alternating static text and property tokens and resolves each
    * property name to its position in propNames. Throws for a null template, any characters the
    * pattern cannot match, an empty name or a name not found in propNames.
    */
   public OutputEngineer(String rawFormat, String[] propNames)
   throws OutputEngineeringException
   {
      if (rawFormat == null)
      {
         if (trace.on) trace.error("Output generation failed. Format string cannot be null");
         throw new OutputEngineeringException(3011);
      }
      
      // Initialize element that will parse the property formats and the
      // non-property format elements
      ExpressionParser parser = new ExpressionParser(rawFormat, propertyNameRegEx);
      List propNamesList = Arrays.asList(propNames);
      // Every character must belong to some token; a lone unescaped "$" leaves characters
      // unmatched, so the template is rejected instead of being rendered partly.
      if (parser.getMissedCharacterCount() > 0)
      {
         if (trace.on) trace.error("Output generation failed. Could not parse expression \"" + rawFormat + "\"");
         throw new OutputEngineeringException(3012, new String[] {rawFormat});
      }
      
      int tokenSize = parser.getMatchedTokens().size();
      // Static and property tokens alternate, so each list holds about half the tokens, plus one
      // for the padding entry.
      staticOutputList = new ArrayList(tokenSize / 2 + 1);
      propertyInfoList = new ArrayList(tokenSize / 2 + 1);
      String token;
      int i = 0;
      while (parser.hasNext())
      {
         token = (String)parser.next();
         if (token.startsWith("$"))
         {
            // A property with no static text before it (at the start or right after another
            // property) gets an empty static entry so that static entry i always comes before property i.
            if (staticOutputList.size() == propertyInfoList.size()) staticOutputList.add("");
            propertyInfoList.add(new PropertyFormatInfo(token, propNamesList));
            // A template that ends with a property gets an empty trailing static entry. For
            // "$a$-$b$" the static list is "", "-", "" and the property list is a, b.
            if (i == tokenSize - 1) staticOutputList.add("");  //output lists must always either begin AND end with static output, or end with property
         }
         else
         {
            staticOutputList.add(token);
         }
         
         ++i;
      }
   }

   public void setIsFunction(boolean value)
   {
      isFunction = value;
   }
   
   /**
    * In function mode, trailing properties that have no value are left out of the output;
    * otherwise every property is written.
    */
   public void generateOutput(String[] propVals, Writer writer)
   throws IOException, OutputEngineeringException
   {
      if (isFunction)
         generateFunctionOutput(propVals, writer);
      else
         generateOutput(propVals, writer, staticOutputList.size(), false);
   }

   /**
    * Convenience form that collects the output into a string.
    */
   public String generateOutput(String[] propVals)
   throws IOException, OutputEngineeringException
   {
      CharArrayWriter writer = new CharArrayWriter();
      generateOutput(propVals, writer);
      return writer.toString();
   }

   /**
    * Writes static i and then property i for each i below stopIndex. The static list can be one
    * longer than the property list, so the last static entry is written with no property after it.
    */
   private void generateOutput(String[] propVals, Writer writer, int stopIndex, boolean forceIncludeFinalText)
   throws IOException, OutputEngineeringException
   {
      int i;
      for (i = 0; i < stopIndex; ++i)
      {
         // Always increment 'static' then 'property' index
         writer.write((String)staticOutputList.get(i));
         if (i < propertyInfoList.size())
         {
            PropertyFormatInfo pfInfo = (PropertyFormatInfo)propertyInfoList.get(i);
            // A property index comes from propNames, so it can be out of range only when propVals
            // is shorter than propNames.
            if (pfInfo.getIndex() >= propVals.length)
            {
               if (trace.on) trace.error("Output generation failed. Invalid property index #" + pfInfo.getIndex() + " found");
               throw new OutputEngineeringException(3013, new String[] {(new Integer(pfInfo.getIndex())).toString()});
            }
            String value = propVals[pfInfo.getIndex()];
            if (value == null)
            {
               value = pfInfo.getDefaultValue();
            }
            
            if (value == null)
            {
               // there is no default value or user-set value
               writer.write("null");
            }
            else
            {
               // A quoted property is escaped with CJIO.js and wrapped in double quotes, so the
               // value is emitted as a script string literal.
               if (pfInfo.isQuoted())
               {
                  writer.write("\"");
                  writer.write(CJIO.js(value));
                  writer.write("\"");
               }
               else
                  writer.write(value);
            }
         }
      }

      // When output stops early, the closing static text is still written. For example, a function
      // call's closing ")" must appear even after its trailing arguments are dropped.
      if (forceIncludeFinalText && i != staticOutputList.size())
         writer.write((String)staticOutputList.get(staticOutputList.size() - 1));
   }
   
   /**
    * Trims trailing valueless properties. For "f($a$,$b$,$c$)" with only a set, the output is "f("
    * + a + ")". Unlike generateOutput, this indexes propVals without a bounds check.
    */
   private void generateFunctionOutput(String[] propVals, Writer writer)
   throws IOException, OutputEngineeringException
   {
      int lastIndexVal = propertyInfoList.size() - 1;
      int i = propertyInfoList.size();
      
      // Find the last property that has a value; -1 if none has one
      while (i > 0)
      {
         int index = ((PropertyFormatInfo)propertyInfoList.get(--i)).getIndex();
         if (propVals[index] != null) break;
         // The loop stops at i == 0 even when property 0 has no value, so -1 marks the case where
         // no property has a value.
         if (i == 0) i = -1;
      }
      
      if (i < 0)
      {
         // With no values, only the opening and closing static text is written, for example "f()".
         writer.write((String)staticOutputList.get(0));
         writer.write((String)staticOutputList.get(staticOutputList.size() - 1));
      }
      else if (i >= lastIndexVal)
      {
         generateOutput(propVals, writer, staticOutputList.size(), false);
      }
      else
      {
         generateOutput(propVals, writer, i + 1, true);
      }
   }
   
   /**
    * Holds the parsed form of one "$name$", "$"name"$" or "$name:default$" token.
    */
   private class PropertyFormatInfo
   {
      private int index;
      private String defaultValue;
      private boolean quoted;
      
      public PropertyFormatInfo(String propertyExpression, List propNames)
      throws OutputEngineeringException
      {
         // If propertyExpression = "$ABc:Default$", then
         // isQuoted() == false
         // getIndex() = result of propNames.indexOf("ABc")
         // getDefaultValue() = "Default"
         
         // If propertyExpression = "$"ABc":Default$",
         // isQuoted() == true
         // getIndex() = result of propNames.indexOf("ABc")
         // getDefaultValue() = "Default"

         int marker = propertyExpression.indexOf(':');
         String name = null;
         int trim = 1;
         // Character 1 is either the optional quote or the first letter of the name; the pattern
         // guarantees the token starts with "$".
         quoted = (propertyExpression.charAt(1) == '"');
         if (quoted) trim = 2;
         if (marker >= 0)
         {
            // Stripping "$" and, when quoted, the opening quote gives the substring trim to
            // marker-trim+1. This drops the closing quote before ":" but also drops one more
            // character of the name, so "$"ab":d$" yields "a".
            name = propertyExpression.substring(trim, marker - trim + 1); // don't return $ or :
            defaultValue = propertyExpression.substring(marker + 1, propertyExpression.length() - 1); // don't return $
         }
         else
         {
            name = propertyExpression.substring(trim, propertyExpression.length() - trim); // don't return $
         }
         
         // The pattern requires at least one name character, so this test catches names that were
         // trimmed away.
         if (name.length() == 0)
         {
            if (trace.on) trace.error("Output generation failed. Must specify a name for a property");
            throw new OutputEngineeringException(3014);
         }
         
         index = propNames.indexOf(name);
         if (index < 0)
         {
            if (trace.on) trace.error("Output generation failed. Invalid property " + propertyExpression + " found");
            throw new OutputEngineeringException(3015, new String[] {propertyExpression});
         }
      }
      
      public PropertyFormatInfo(int index, String defaultValue, boolean quoted)
      {
         this.index        = index;
         this.defaultValue = defaultValue;
         this.quoted       = quoted;
      }
      
      public int getIndex()
      {
         return index;
      }
      
      public String getDefaultValue()
      {
         return defaultValue;
      }
      
      public boolean isQuoted()
      {
         return quoted;
      }
   }
}

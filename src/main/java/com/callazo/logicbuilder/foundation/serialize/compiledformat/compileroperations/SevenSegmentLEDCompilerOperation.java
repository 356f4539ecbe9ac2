/*
 * Reports whether one segment of one seven-segment digit is lit. It reads a value that lists the
 * lit segment letters of each digit, with digits separated by dashes and counted from the right,
 * so place 1 is the last group. The hint names the place and the letter, as "2-b". process splits
 * the hint, asks getPortion for that digit's letters and checks whether the letter occurs in them.
 * validate checks the hint's form and range but never evaluates the property value.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This takes data representing 7 Segment LED's and gives back a true/false on whether a particular segment is enabled
 * on a particular LED. Details are in the getInstructions method.
 */
public class SevenSegmentLEDCompilerOperation implements CompilerOperation {
  public SevenSegmentLEDCompilerOperation(Map<String, CompilerOperation> nameToOperationMap) {
    nameToOperationMap.put(getID(), this);
  }

  public String getID() {
    return "seven-segment-led";
  }

  /**
   * Splits the hint at its first dash into place and segment letter; a hint with no dash makes
   * substring throw, which validate rules out. For value "fedcg-fedcg", hint "1-c" gets "fedcg"
   * from getPortion and finds "c", giving "true", while hint "2-a" gives "false".
   */
  public String process(Microblock microblock, CompiledProperty property, String value, ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord) {
    String hint = property.getHint();
    int index = hint.indexOf('-');
    String sPlace = hint.substring(0, index);
    String chunk = hint.substring(index + 1);

    int place = Integer.parseInt(sPlace);

    String portion;
    portion = getPortion(value, place);

    // An empty digit reads as unlit. It arises from adjacent dashes, from a place beyond the
    // leftmost digit, or from an empty value.
    if (portion.equals(""))
      return Boolean.FALSE.toString();

    boolean bool =  portion.indexOf(chunk) != -1;

    return Boolean.toString(bool);
  }

  public boolean nullIsLegalProcessReturnValue() {
    return false;
  }

  /**
   * Returns the group at the given place counted from the right, or "" if there is none. Scanning
   * leftwards, count is the number of dashes passed and mark is the exclusive end of the group
   * being read; when count reaches place, the group runs from the dash to mark. For "fedcg--fedcg"
   * and place 2, the dash at index 6 sets mark to 6, and the dash at index 5 returns substring(6,
   * 6), which is "". For place 3 the scan ends with count 2 and mark 5, so the fallback below
   * returns "fedcg".
   */
  private String getPortion(String arg, int place) {
    int mark = arg.length();
    String result = null;
    int count = 0;
    for (int i = arg.length() - 1; i >= 0 && result == null; i--) {
      char c = arg.charAt(i);
      switch (c) {
        case '-':
          count++;
          if (count == place) {
            result = arg.substring(i + 1, mark);
          } else {
            mark = i;
          }
          break;
      }
    }

    if (result != null)
      return result;

    // The leftmost portion has no dash in front of it, so take everything up to the last mark if it isn't empty
    if (count == place - 1 && mark != 0)
      return arg.substring(0, mark);

    // Fewer than place - 1 dashes means the digit does not exist, as with "fedcg" and place 2.
    return "";
  }

  public String toString() {
    return "Seven Segment LED";
  }

  public String validate(Evaluator evaluator, Path path, String hint, List<CompiledProperty.OperationProperty> operationProperties, ValueSetIdentifier vsi, Locale locale, String gqlExpression) {
    if (operationProperties != null && !operationProperties.isEmpty())
      return "Compiler operation properties are not used";

    if (hint == null || hint.equals(""))
      return "Hint is required!";

    int index = hint.indexOf('-');

    // first verify that it fits the format
    if (index == -1)
      return "Hint must be in the form 'x-a' where x is a 'place' (tens, ones, hundreds) and a is the segment id";


    String sIndex = null;
    String portion = null;
    int place = 0;
    try {
      sIndex = hint.substring(0, index);
      portion = hint.substring(index + 1);

      place = Integer.parseInt(sIndex);
    } catch (NumberFormatException e) {
      return "hint is not valid.";
    }

    // Only places 1 to 3 pass. An empty place such as "-b" has already failed at parseInt with
    // "hint is not valid.".
    if (place < 1 || place > 3)
      return "The first part of the hint can only be 1, 2, or 3.";

    char c;
    if (portion == null || portion.equals("") || portion.length() > 1)
        return "You must specify a single letter after the dash!";
    else {
      c = portion.charAt(0);

      // The letter check is case-sensitive, so "2-B" is rejected; process matches with indexOf,
      // which is also case-sensitive.
      String chars = "abcdefg";
      if (chars.indexOf(c) == -1)
        return "the letter must be one of the following: '" + chars + "'";
    }

    return null;
  }

  public String getInstructions() {
		  return "This is mainly used for the RSF microblock. In this microblock, " +
		  "you can specify text to appear on 2 seven segment LEDs. To make it more flexible we just output which " +
		  "segments are turned on and off. This means we have to be able to convert text to segments.\n" +
		  "\n" +
		  "   We won't actually converting text to segments. Instead, we'll let you do that. What I mean is that we store " +
		  "the segments that are enabled. If you want to add more choices. go to choices.xml and add something to \"rsf_large-text\". " +
		  "  So how do we store the segments that are enabled. Well, read on:\n" +
		  "\n" +
		  " (for simlification I will use \"digit\" to refer to an entire seven segment LED. " +
		  "I'm using the idea that these LED's are often used to refer to number. I don't say character because I'm " +
		  "using actual java characters in other places and thought that would be confusing).\n" +
		  "\n" +
		  "\n" +
		  " There is a standard in the electronics industry for 7 segment LEDs: They are lettered (not numbered) like this: " +
		  "(note: the font here makes this look ugly. Image it with a non-proportional font)\n" +
		  "\n" +
		  "                --- A ---\n" +
		  "                |       |\n" +
		  "                F       B\n" +
		  "                |       |\n" +
		  "                +-- G --+\n" +
		  "                |       |\n" +
		  "                E       C\n" +
		  "                |       |\n" +
		  "                --- D ---\n" +
		  "\n" +
		  "\n" +
		  "   So we store the segments that are enabled in a string. To enable a segment, just add its letter to the string " +
		  "(order is not important). So to make a lower case \"b\" you would have \"fedcg\".\n" +
		  "   Well, that's easy you say. But aren't there multiples of these digits on the RSF? Yes, you're right there are. " +
		  "However, we still store them in a single field. We just separate the fields by dashes. So \"bb\" would be \"fedcg-fedcg\".\n" +
		  "\n" +
		  "\n" +
		  "   This operation requires a hint. That hint contains two pieces of data (again separated by a dash). The first defines " +
		  "the 'place' (such as 1's place, 10's place, 100's place) that we're looking for. But we use 1, 2, 3, etc " +
		  "instead of 1's 10's, 100's. Currently, only 1, 2, and 3 are valid (and 3 is only valid for segments (B and C) or (F and E) " +
		  "take your pick. The second part of the hint idenfities which of the segments you're looking for. So its either a, b, c, d, e, f, or g. " +
		  "At the moment these are case-sensitive (why? you only set this up once and should get immediate feedback if you screw it up. " +
		  "Plus, its one less thing to do during compilation). So the hint would be \"2-b\" if you want to know if the 10's place " +
		  "digit has its 'b' segment enabled.\n" +
		  "\n" +
		  " If you want to skip a digit. When defining them, you can just butt dashes together. So if we had 3 digits and you " +
		  "wanted \"b b\" (with the space), you would have \"fedcg--fedcg\"";
		  }
}

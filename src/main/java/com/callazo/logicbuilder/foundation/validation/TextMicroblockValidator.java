/*
 * Checks that begin and end text markers in a microblock sequence pair up like brackets. validate
 * walks the microblocks in edit order and pushes each begin marker on a stack. For each end marker
 * it pops one and compares it with the end tag that begin expects. Unmatched ends and leftover
 * begins each become a warning-level TextMicroblockMismatchError.
 */
package com.callazo.logicbuilder.foundation.validation;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MicroblockPropertyErrorHolder;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class TextMicroblockValidator
{

  public List<ErrorHolder> validate(LogicBlock logicBlock, List<Microblock> editOrder, ValueSetIdentifier valueSetId)
  {
    if (editOrder.isEmpty())
    {
      // The empty list returned here is immutable, unlike the list returned for non-empty input.
      return Collections.emptyList();
    }

    Stack<Beginning> beginnings = new Stack<Beginning>();
    // The tag value is read from this path for every microblock.
    Path path = new PathInstance(TEXT_TYPE_PATH, "value");
    List<ErrorHolder> errorHolders = new ArrayList<ErrorHolder>();

    for (Microblock microblock : editOrder)
    {
      String value = microblock.getPropertyValue(path, valueSetId);
      String definitionName = microblock.getDefinitionName();
      // Only microblocks whose definition name contains TEXT_DEFINITION and whose value is a known
      // tag count; a null value fails isTextTag.
      if(isTextMicroblock(definitionName)&&TextTag.isTextTag(value))
      {
        TextTag textTag = TextTag.getTextTag(value);
        if(textTag.isBegin)
        {
          beginnings.push(new Beginning(textTag, microblock));
        }
        else
        {
          Beginning beginning;
          try
          {
            // Popping an empty Stack throws EmptyStackException, which is caught and treated as no
            // begin.
            beginning = beginnings.pop();
          }
          catch (Exception e)
          {
            beginning = null;
          }
          // A mismatch reports the end and pushes the begin back. For example, with
          // ExpandableBeginOpen then TableEnd, the end is flagged and ExpandableBeginOpen later
          // gets its own warning, so one mismatch yields two.
          if(beginning==null ||!beginning.beginTag.match.equals(textTag.value))
          {
            errorHolders.add(new TextMicroblockMismatchError(microblock, new MultiblockHeritageStack(logicBlock), "no_matching_begin_microblock", ErrorType.EndTextWithoutBegin));
            if(beginning!=null)
            {
              beginnings.push(beginning);
            }
          }
        }
      }
    }

    if(!beginnings.isEmpty())
    {
      // Stack iteration runs from the oldest begin to the newest.
      for(Beginning beginning:beginnings)
      {
        errorHolders.add(new TextMicroblockMismatchError(beginning.microblock, new MultiblockHeritageStack(logicBlock), "no_matching_end_microblock", ErrorType.BeginTextWithoutEnd));
      }
    }

    return errorHolders;
  }

  private boolean isTextMicroblock(final String definitionName)
  {
    return definitionName != null && definitionName.contains(TEXT_DEFINITION);
  }

  class Beginning
  {
    TextTag beginTag;
    Microblock microblock;

    Beginning(TextTag beginTag, Microblock microblock)
    {
      this.beginTag = beginTag;
      this.microblock = microblock;
    }
  }

  enum TextTag
  {
    /**
     * Each begin's second value is the value of the end that closes it; ends have no match.
     */
    ExpandableBeginClosed("3","5", true),
    ExpandableBeginOpen("4","5", true),
    ExpandableEnd("5", null, false),
    TableBegin("6","7", true),
    TableEnd("7", null, false),
    ConditionalHideBegin("8","9", true),
    ConditionalHideEnd("9", null, false),
    ImportantBegin("10","11", true),
    ImportantEnd("11", null, false);


    String value;
    String match;
    boolean isBegin;

    TextTag(final String value, String match, final boolean isBegin)
    {
      this.value = value;
      this.match = match;
      this.isBegin = isBegin;
    }

    static TextTag getTextTag(String value)
    {
      for(TextTag textTag:TextTag.values())
      {
        if(textTag.value.equals(value))
        {
          return textTag;
        }

      }
      return null;
    }

    /**
     * Compares with the stored value first, so a null argument yields false rather than an
     * exception.
     */
    static boolean isTextTag(String value)
    {
      for(TextTag textTag:TextTag.values())
      {
        if(textTag.value.equals(value))
        {
          return true;
        }
      }
      return false;
    }
  }

  enum ErrorType implements com.callazo.logicbuilder.foundation.ErrorHolder.ErrorType
  {
    BeginTextWithoutEnd,
    EndTextWithoutBegin
  }

  public class TextMicroblockMismatchError extends MicroblockPropertyErrorHolder
  {
    public TextMicroblockMismatchError(Microblock invalidMicroblock, MultiblockHeritageStack namingTrail, String message, ErrorHolder.ErrorType errorType)
    {
      // Every mismatch is a warning, attributed to the single offending microblock.
      super(message, ErrorLevel.WARNING,errorType);
      addSource(invalidMicroblock, namingTrail);
    }

    public String getMessage(Locale locale)
    {
      // Uses the message as a text key in the locale's texts, passing the offending microblock
      // source as the only argument.
      return getLanguageInfo(locale).getText(this.message, new Object[]{getFirstSource()});
    }
  }

  public static final String TEXT_TYPE_PATH = "DIR[@reference-name='logic-builder']/ENUM[@reference-name='type']";
  public static final String TEXT_DEFINITION = "m$text";

}

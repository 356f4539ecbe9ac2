/*
 * A null history element is allowed and leaves the History untouched. Otherwise the enabled flag
 * is set and each entry child becomes one addEntry call, in document order. Each entry's params
 * come from attributes param1, param2 and so on.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.History;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

/**
 * Reads history from an XML file into an instance of History.
 */
public class HistoryReader implements Command, PDDConstants
{
  /**
   * Instance variables
   */
  private Element historyElement;
  private History historyInstance;

  /**
   * Constructor
   */
  public HistoryReader(Element historyElement, History historyInstance)
  {
    this.historyElement = historyElement;
    this.historyInstance = historyInstance;
  }

  //------------------------------------------------------------------------------------------------------------
  //
  // Command interface
  //
  //------------------------------------------------------------------------------------------------------------

  public String getErrorMessage()
  {
    return null;
  }

  public String getName()
  {
    return null;
  }

  public String getTitle()
  {
    return null;
  }

  /**
   * Execute the command.
   */
  public void execute() throws Exception
  {
    if (historyElement != null)
    {
      boolean isEnabled = Dom4JUtility.attributeValueAsBoolean(historyElement, "enabled");
      historyInstance.setEnabled(isEnabled);

      List entryElements = historyElement.elements("entry");
      for (Iterator iterator = entryElements.iterator(); iterator.hasNext();)
      {
        Element entryElement = (Element) iterator.next();

        String dateAsString = entryElement.attributeValue("date");
        // date must be a long number; a missing or non-numeric value makes Long.parseLong throw,
        // which ends reading at that entry while earlier entries stay added.
        long dateAsEpoch = Long.parseLong(dateAsString);
        String userName = entryElement.attributeValue("user");
        String msgRef = entryElement.attributeValue("msg_ref");
        String pageSource = entryElement.attributeValue("page");

        List paramList = new Vector();
        // Params are numbered from 1 and read until the first missing index, so a gap ends the
        // list. With param1, param2 and param4 present, only the first two are kept.
        int paramNum = 1;
        String param = entryElement.attributeValue("param" + paramNum);
        while (param != null)
        {
          paramList.add(param);
          param = entryElement.attributeValue("param" + ++paramNum);
        }

        // addEntry takes the page source before msg_ref, the reverse of the order in which they
        // were read.
        historyInstance.addEntry(dateAsEpoch, userName, pageSource, msgRef, paramList);
      }
    }
  }
}

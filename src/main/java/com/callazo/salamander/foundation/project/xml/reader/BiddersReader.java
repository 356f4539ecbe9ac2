/*
 * Copies each bidder child of a bidders element into a Bidders object, one addBidder call per
 * child in document order. Construct it with the element and the target, then call execute; the
 * Command getters all return null.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;

import org.dom4j.Element;

public class BiddersReader implements Command, PDDConstants
{
  /**
   * Instance variables
   */
  private Element biddersElement;
  private Bidders biddersInstance;

  public BiddersReader(Element biddersElement, Bidders biddersInstance)
  {
    this.biddersElement = biddersElement;
    this.biddersInstance = biddersInstance;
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

  public void execute() throws Exception
  {
    Iterator iterator;

    iterator = biddersElement.elementIterator("bidder");
    while (iterator.hasNext())
    {
      Element bidderElement = (Element) iterator.next();

      // dom4j returns null for an absent attribute, and that null is passed on to addBidder
      // unchanged.
      String supplier = bidderElement.attributeValue("supplier");
      String manufacturer = bidderElement.attributeValue("manufacturer");
      String product = bidderElement.attributeValue("product");

      biddersInstance.addBidder(supplier, manufacturer, product);
    }
  }
}

/*
 * Fills a BuildingCodes object either from code elements in XML or, when the useDefaults flag is
 * set, from a fixed built-in list. In the XML path each code element becomes a BuildingCode
 * carrying its section_reference children as CodeReference objects. After that, the BACnet
 * standard is appended if no code with its exact description was read. The default list adds NEC,
 * IBC with four section references, IMC and BACnet, all selected and not editable. Call execute
 * once after construction; the Command getters return null.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.BuildingCode;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.project.CodeReference;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;

import org.dom4j.Element;

public class BuildingCodesReader implements Command, PDDConstants
{
  /**
   * Instance variables
   */
  private Element codesElement;
  private BuildingCodes codesInstance;
  /**
   * When true, execute never reads codesElement and builds only the built-in list.
   */
  private boolean useDefaults;

  /**
   * Constructor
   */
  public BuildingCodesReader(Element codesElement, BuildingCodes codesInstance, boolean useDefaults)
  {
    this.codesElement = codesElement;
    this.codesInstance = codesInstance;
    this.useDefaults = useDefaults;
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
    Iterator iterator;

    if (useDefaults)
    {
      useDefaults();
    }
    else
    {
      iterator = codesElement.elementIterator("code");
      while (iterator.hasNext())
      {
        Element codeElement = (Element) iterator.next();

        BuildingCode code = new BuildingCode();
        code.setDescription(codeElement.attributeValue("description"));
        // StringUtility.stringToBoolean decides how a missing or unusual is_selected or
        // is_editable value maps to a boolean.
        code.setSelected(StringUtility.stringToBoolean(codeElement.attributeValue("is_selected")));
        code.setEditable(StringUtility.stringToBoolean(codeElement.attributeValue("is_editable")));

        // Section references are read in document order and attached to the code before the code
        // is handed to codesInstance.
        Iterator referenceIterator = codeElement.elementIterator("section_reference");
        while (referenceIterator.hasNext())
        {
          Element referenceElement = (Element) referenceIterator.next();

          CodeReference reference = new CodeReference();
          reference.setDescription(referenceElement.attributeValue("description"));
          reference.setSelected(StringUtility.stringToBoolean(referenceElement.attributeValue("is_selected")));
          reference.setEditable(StringUtility.stringToBoolean(referenceElement.attributeValue("is_editable")));

          code.addReference(reference);
        }

        codesInstance.addBuildingCode(code);
      }

      // Ensure that the bacnet code exists
      if (codesInstance.getBuildingCode("ANSI/ASHRAE Standard 135, BACnet - A Data Communication Protocol for Building Automation and Control Systems") == null)
      {
        // The lookup above uses the same description text that addBacnetBuildingCode writes, so
        // the two strings must stay identical for a file that already lists BACnet to be left
        // alone.
        addBacnetBuildingCode();
      }
    }
  }

  /**
   * Use default building codes.
   */
  private void useDefaults()
  {
    // Builds the defaults in a fixed order (NEC, IBC, IMC, then BACnet), each selected and not
    // editable, without consulting the XML.
    BuildingCode code;

    // National Electric Code (NEC)
    code = new BuildingCode();
    code.setDescription("National Electric Code (NEC)");
    code.setSelected(true);
    code.setEditable(false);
    codesInstance.addBuildingCode(code);

    // International Building Code (IBC)
    BuildingCode ibc = new BuildingCode();
    ibc.setDescription("International Building Code (IBC)");
    ibc.setSelected(true);
    ibc.setEditable(false);
    // IBC is the only default entry with section references; all four are attached before the code
    // is added.
    CodeReference reference1 = new CodeReference();
    reference1.setDescription("Section 719 Ducts and Air Transfer Openings");
    reference1.setSelected(true);
    reference1.setEditable(false);
    ibc.addReference(reference1);

    CodeReference reference2 = new CodeReference();
    reference2.setDescription("Section 907 Fire Alarm and Detection Systems");
    reference2.setSelected(true);
    reference2.setEditable(false);
    ibc.addReference(reference2);

    CodeReference reference3 = new CodeReference();
    reference3.setDescription("Section 909 Smoke Control Systems");
    reference3.setSelected(true);
    reference3.setEditable(false);
    ibc.addReference(reference3);

    CodeReference reference4 = new CodeReference();
    reference4.setDescription("Chapter 28 Mechanical");
    reference4.setSelected(true);
    reference4.setEditable(false);
    ibc.addReference(reference4);
    codesInstance.addBuildingCode(ibc);

    // International Mechanical Code (IMC)
    code = new BuildingCode();
    code.setDescription("International Mechanical Code (IMC)");
    code.setSelected(true);
    code.setEditable(false);
    codesInstance.addBuildingCode(code);

    // BACnet
    addBacnetBuildingCode();

  }

  /**
   * Add BACnet building codes.
   */
  private void addBacnetBuildingCode()
  {
    // BACnet building code
    BuildingCode bacnet = new BuildingCode();
    // This description is also the key the XML path looks up to decide whether BACnet is missing.
    bacnet.setDescription("ANSI/ASHRAE Standard 135, BACnet - A Data Communication Protocol for Building Automation and Control Systems");
    bacnet.setSelected(true);
    bacnet.setEditable(false);
    codesInstance.addBuildingCode(bacnet);
  }
}

/*
 * Loads font conversion entries from font-conversion.xml in the resources directory into a map,
 * then answers lookups by font name and size. The constructor runs the load once. Each child of
 * the root element gives a name, an assigned value and six integer attributes, which become one
 * FontInfo. getFontInfo rebuilds the "name:size" key that FontInfo.toString produces, so the two
 * formats must stay in step.
 */
package com.callazo.logicbuilder.foundation.resources;

import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.XMLUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class FontConversionLookup
{
  /**
   * Keyed by FontInfo.toString(): name "Sans" with size 12 gives key "Sans:12". A later element
   * with the same name and size replaces the earlier one.
   */
  private Map<String, FontInfo> fontLookup;
  
  public FontConversionLookup()
  {
    initialize();
  }
  
  private void initialize()
  {
    File fontConversion = new File(Foundation.RESOURCES_DIRECTORY, "font-conversion.xml");
    // The map is created before the try block, so if loading fails, lookups return null instead of
    // throwing.
    fontLookup = new HashMap<String, FontInfo>();
    
    try
    {
      Document doc = XMLUtility.loadDocument(fontConversion);
      Element root = doc.getRootElement();
      
      List fonts = root.getChildren();
      for (Object node : fonts)
      {
        Element fontElement = (Element)node;

        String name = fontElement.getAttributeValue("name");
        String assigned = fontElement.getAttributeValue("assigned");
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric attribute. The
        // catch below then ends the loop, keeping only the entries read before that element.
        int size = Integer.parseInt(fontElement.getAttributeValue("size"));
        int leading = Integer.parseInt(fontElement.getAttributeValue("leading"));
        int vx = Integer.parseInt(fontElement.getAttributeValue("vx"));
        int vy = Integer.parseInt(fontElement.getAttributeValue("vy"));
        int hx = Integer.parseInt(fontElement.getAttributeValue("hx"));
        int hy = Integer.parseInt(fontElement.getAttributeValue("hy"));
        
        FontInfo fontInfo = new FontInfo(name, assigned, size, leading, vx, vy, hx, hy);
        fontLookup.put(fontInfo.toString(), fontInfo);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public FontInfo getFontInfo(String name, int size)
  {
    // The key must be built exactly as FontInfo.toString builds it. A name and size with no entry
    // returns null.
    return fontLookup.get(name+":"+size);
  }
  
  public List<FontInfo> getFontInfos()
  {
    // Returns a fresh copy each call, so callers can change it without touching the map. Its order
    // follows HashMap iteration, not file order.
    return new ArrayList<FontInfo>(fontLookup.values());
  }
  
  public static class FontInfo
  {
    private String name;
    
    public String assigned;

    private int size;
    private int leading;

    private int vx;
    private int vy;

    private int hx;
    private int hy;

    public FontInfo(String name, String assigned, int size, int leading, int vx, int vy, int hx, int hy)
    {
      this.name = name;
      this.assigned = assigned;
      this.size = size;
      this.leading = leading;
      this.vx = vx;
      this.vy = vy;
      this.hx = hx;
      this.hy = hy;
    }

    public String getName()
    {
      return name;
    }

    public String getAssigned()
    {
      return assigned;
    }

    public int getSize()
    {
      return size;
    }

    public int getLeading()
    {
      return leading;
    }

    public int getVx()
    {
      return vx;
    }

    public int getVy()
    {
      return vy;
    }

    public int getHx()
    {
      return hx;
    }

    public int getHy()
    {
      return hy;
    }
    
    /**
     * The result is also the lookup map's key, so changing this format breaks getFontInfo.
     */
    public String toString()
    {
      return name+":"+size;
    }
    
  }
}

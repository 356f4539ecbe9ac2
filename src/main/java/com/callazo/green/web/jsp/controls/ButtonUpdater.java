/*
 * Builds the script call that updates a toggle or radio button from an association's last value;
 * push buttons produce no output. The up and down images, radio index, trueWhenDown flag and type
 * are set through the setters, and retrieveImageToShow uses them to pick the image the call
 * carries. The raw value is sent as the master value, while the formatted display value only
 * decides the image.
 */
package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValueFormatter;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.jsp.tags.TagButton;

import java.io.IOException;
import java.io.Writer;

public class ButtonUpdater extends AbstractUpdater
{
   private String upImage = null;
   private String dnImage = null;
   private String index = null;
   private String trueWhenDown = null;

   private boolean usesConvertibleHtml = false;
   
   /**
    * Compared against the TYPE_ constants below; only values above TYPE_PUSH_BUTTON produce update
    * output.
    */
   private int buttonType = 0;
   private ValueFormatter formatter;
   
   public static final int TYPE_PUSH_BUTTON = 0;
   public static final int TYPE_TOGGLE_BUTTON = 1;
   public static final int TYPE_RADIO_BUTTON = 2;
   
   public void generateUpdateCode(Association assoc, Writer writer)
      throws CJDataValueException
   {
      SingleValuedAssociation primAssoc = (SingleValuedAssociation)assoc;
      
      if (buttonType > TYPE_PUSH_BUTTON)
      {
         String primType = new ControlDataAccessHelper().getPrimitiveType(primAssoc.getValueType());
         String displayValue;
         if (formatter == null)
            displayValue = primAssoc.getLastValue();
         else
            displayValue = formatter.toDisplayString(primAssoc.getLastValue());   
            
         try
         {
            String masterValue = null;
            
            // A missing value is sent as the script literal null; otherwise it is passed through
            // CJIO.js and quoted.
            if (primAssoc.getLastValue() == null)
            {
               masterValue = "null";
            }
            else
            {
               masterValue = "\"" + CJIO.js(primAssoc.getLastValue()) + "\"";
            }
            // Arguments in order: association id, this updater's id, master value, chosen image
            // and the convertible-HTML flag. The type reaches retrieveImageToShow as its decimal
            // string, e.g. "1" for toggle.
            writer.write("\n\r" + "window.updateButton(" +
              "\"" + assoc.getId() + "\", " +
              "\"" + this.getId() + "\", " +
              masterValue + ", " +
              "\"" + CJIO.js(retrieveImageToShow(Integer.toString(buttonType),primType,displayValue)) + "\", " +
              usesConvertibleHtml + ");");
         }
         catch (IOException e)
         {
            //suppress and do nothing
         }
      }
   }
   
   /**
    * Takes the type as a string. A null type, or one TagButton recognises as none of push, toggle
    * or radio, is treated as toggle and also sets this updater's buttonType to TYPE_TOGGLE_BUTTON.
    */
   public String retrieveImageToShow(String type, String primType, String value)
      throws CJDataValueException
   {
      String imageValue = null;
      
      if (type == null ||
         (!TagButton.isPushButton(type) && !TagButton.isToggleButton(type) && !TagButton.isRadioButton(type)))
      {
         type = String.valueOf(TYPE_TOGGLE_BUTTON);
         this.setButtonType(TYPE_TOGGLE_BUTTON);
      }
      
      if (TagButton.isPushButton(type))
      {
         imageValue = upImage;
      }
      else if (TagButton.isToggleButton(type))
      {
         // For a boolean primitive, the value is converted with stringToBoolean and compared with
         // the trueWhenDown flag; when they agree, the down image is shown.
         if (primType == "PrimitiveBoolean")
         {
            if (BaseTagHelper.stringToBooleanDefaultTrue(getTrueWhenDown()) == BaseTagHelper.stringToBoolean(value))
            {
               imageValue = dnImage;
            }
            else
            {
               imageValue = upImage;
            }
         }
         else if (primType == "PrimitiveEnum")
         {
            // For an enum primitive, only the value "1" counts as true; any other primitive type
            // throws.
            if (BaseTagHelper.stringToBooleanDefaultTrue(getTrueWhenDown()) == "1".equals(value))
            {
               imageValue = dnImage;
            }
            else
            {
               imageValue = upImage;
            }
         }
         else
         {
            throw new CJDataValueException("Primitive type " + primType + " invalid for a toggle button");
         }
      }
      else
      {
         // Radio buttons are down when the result of matching the index agrees with the flag. With
         // index "2" and the flag read as true, value "2" shows dnImage and "3" shows upImage; a
         // null index never matches.
         boolean equalsIndex = getIndex() == null ? false : getIndex().equals(value);
         if (BaseTagHelper.stringToBooleanDefaultTrue(getTrueWhenDown()) == equalsIndex)
         {
            imageValue = dnImage;
         }
         else
         {
            imageValue = upImage;
         }
      }
      
      return imageValue;
   }

   public String formatValueForCore(String value)
      throws CJDataValueException
   {
      return value; 
   }
   
   public void setFormatter(ValueFormatter valFormatter)
   {
      formatter = valFormatter;
   }
   
   public ValueFormatter getFormatter()
   {
      return formatter;
   }

   public void setUsesConvertibleHtml(boolean usesConvertible)
   {
      usesConvertibleHtml = usesConvertible;
   }

   public boolean usesConvertibleHtml()
   {
      return usesConvertibleHtml;
   }

   public String getUpImage()
   {
      return this.upImage;
   }
   
   public String getDnImage()
   {
      return this.dnImage;
   }
   
   public String getIndex()
   {
      return this.index;
   }
   
   public String getTrueWhenDown()
   {
      return this.trueWhenDown;
   }

   public int getButtonType()
   {
      return this.buttonType;
   }
   
   public void setUpImage(String upImage)
   {
      this.upImage = upImage;
   }

   public void setDnImage(String dnImage)
   {
      this.dnImage = dnImage;
   }

   public void setIndex(String index)
   {
      this.index = index;
   }

   public void setTrueWhenDown(String value)
   {
      trueWhenDown = value;
   }

   public void setButtonType(int type)
   {
      this.buttonType = type;
   }
}

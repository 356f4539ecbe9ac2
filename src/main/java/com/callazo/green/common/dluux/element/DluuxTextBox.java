package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;
import com.callazo.green.common.dluux.element.validation.AlphabeticValidator;
import com.callazo.green.common.dluux.element.validation.AlphanumericValidator;
import com.callazo.green.common.dluux.element.validation.DecimalValidator;
import com.callazo.green.common.dluux.element.validation.DluuxDocumentValidator;
import com.callazo.green.common.dluux.element.validation.LengthValidator;
import com.callazo.green.common.dluux.element.validation.NumericValidator;
import com.callazo.green.common.dluux.element.validation.ReferenceNameValidator;
import com.callazo.green.common.dluux.element.validation.Validate;
import com.callazo.green.common.dluux.element.validation.ValidateGreaterThanBoundsAlphanumeric;
import com.callazo.green.common.dluux.element.validation.ValidateGreaterThanBoundsNumeric;
import com.callazo.green.common.dluux.element.validation.ValidateLessThanBoundsAlphanumeric;
import com.callazo.green.common.dluux.element.validation.ValidateLessThanBoundsNumeric;
import com.callazo.green.common.dluux.element.validation.ValidationContainer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.Document;

import org.jdom.Element;

/**
* This class provides a specialized DluuxElement named "DluuxTextBox".
* DluuxTextBox is a one line text input field.
*/
public class DluuxTextBox extends DluuxElement {

    private JTextField component = new JTextField();
    /**
     * Set on mouse press so that focusGained can tell a click apart from keyboard traversal.
     */
    private boolean wasClicked = false;


    public DluuxTextBox(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        init();
    }

    /**   initialize
    *
    */
    public void init()
    {
        super.init();

        this.validatorContainer = new ValidationContainer();

        // Check if this is to be editable
        setEditable(this.element);

        // Check if we need realtime validation (on each keystroke)
        setRealTimeValidation();

        setPostValidation();

        // Initialize the value
        setValue(this.element);

        // Here we check if a property value exist for this element.  If so use it.
        setValue(this.getPropertiesElement());

        setSize();


        this.component.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
                // Key code 10 is VK_ENTER. In a single-line field a plain Enter commits.
                if (e.getKeyCode() == 10) {
                    propertyChanged();
                }
            }
            public void keyTyped(KeyEvent e) {}
            public void keyReleased(KeyEvent e) {}
        });

        this.component.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent event)
            {
               // Temporary focus changes, such as a popup opening, neither select text nor reset
               // the click state in the branch.
               if (!event.isTemporary())
               {
                   // Did the user click on this item
                   if (!DluuxTextBox.this.wasClicked)
                   {
                       // Selecting everything on keyboard focus lets typing replace the value. A
                       // mouse click keeps the caret where the user clicked.
                       DluuxTextBox.this.component.selectAll();
                   }
               }

               // The flag is reset on every focus gain, so a click only affects the one focus
               // event that follows it.
               DluuxTextBox.this.wasClicked = false;
            }

            public void focusLost(FocusEvent event)
            {
                propertyChanged();
            }
        });

        this.component.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent event) {}
            public void mousePressed(MouseEvent event)
            {
                DluuxTextBox.this.wasClicked = true;
            }
            public void mouseReleased(MouseEvent event) {
                if (event.getButton() == MouseEvent.BUTTON3)
                {
                    JPopupMenu popupMenu = getPopup();
                    if (popupMenu != null)
                    {
                        DluuxTextBox.this.component.requestFocus();
                        popupMenu.show(DluuxTextBox.this.component, event.getPoint().x, event.getPoint().y);
                    }
                }
            }
            public void mouseEntered(MouseEvent event) {}
            public void mouseExited(MouseEvent event) {}
        });

        validate();
    }


    public boolean propertyChanged()
    {
        return propertyChanged(false);
    }

    public boolean propertyChanged(boolean alwaysFirePropertyChanged)
    {
        String currentValue = (String)this.component.getClientProperty(INITIAL_VALUE_KEY);
        String newValue = this.component.getText();

        // The stored value must be a non-null String; otherwise equals throws
        // NullPointerException. setValue supplies one only when its element is non-null.
        if (!currentValue.equals(newValue) || alwaysFirePropertyChanged)
        {
            // Validate the input
            validate();

            // Store the new value as the current value before notifying listeners.
            this.component.putClientProperty(INITIAL_VALUE_KEY, newValue);
            firePropertyChangeEvent(new PropertyChangeEvent(this,this.getId(),currentValue,newValue));
            return true;
        }

        return false;
    }


    /**
     *   This method sets whether or not the TextBox value is editable.
     *   This is done at the underlying document model level and
     *   not with the properties scheme..
     *
     *   @param   element  an Element to determine if the TextBox value is editable.
     *                  This is done through an "readonly" attribute:
     *                  '<DluuxText id="lang" delimiter="," value="java,pascal,cobol" readonly="true"/>'
     *
     */
    protected void setEditable(Element element)
    {
        String readOnly = element.getAttributeValue("readonly");
        // Only a case-insensitive "true" makes the field read-only; any other value leaves the
        // editable state untouched rather than forcing it to editable.
        boolean isReadOnly = Boolean.valueOf(readOnly).booleanValue();

        if (readOnly != null && isReadOnly)
            setEditable(!isReadOnly);
    }


    /**   setEditable
    *
    *   Sets whether or not the TextBox value is editable
    *
    *   @param   isEditable  a boolean (true=editable; false=non editable)
    *                        indicating whether or not to make the
    *                        TextBox value editable or non-editable.
    */
    public void setEditable(boolean isEditable)
    {
        this.component.setEditable(isEditable);
    }


    protected void setPostValidation()
    {
        Validate validate = null;

        // Check if this textbox's value is numeric and optionally greater
        // than another value.
        String greaterThan = this.element.getAttributeValue("greaterthan_bounds");
        String validSetType = this.element.getAttributeValue("validsettype");

        // Check for greater than condition
        if (greaterThan != null && greaterThan.length() > 0) {

            // Numeric bound checks need both a parseable bound and validsettype "numeric"
            // (case-insensitive). All other cases compare as text.
            if (super.isNumeric(greaterThan) && validSetType != null && validSetType.equalsIgnoreCase("numeric")) {
                validate = new ValidateGreaterThanBoundsNumeric(greaterThan);
                this.validatorContainer.addValidation(validate);
            }
            else {
                validate = new ValidateGreaterThanBoundsAlphanumeric(greaterThan);
                this.validatorContainer.addValidation(validate);
            }
        }

        // Check for less than condition
        String lessThan = this.element.getAttributeValue("lessthan_bounds");
        if (lessThan != null && lessThan.length() > 0) {

            if (super.isNumeric(lessThan)  && validSetType != null && validSetType.equalsIgnoreCase("numeric")) {
                validate = new ValidateLessThanBoundsNumeric(lessThan);
                this.validatorContainer.addValidation(validate);
            }
            else {
                validate = new ValidateLessThanBoundsAlphanumeric(lessThan);
                this.validatorContainer.addValidation(validate);
            }
        }
    }


    protected void setRealTimeValidation()
    {
        Validate validate = null;

        Vector vtr = new Vector();

        // This default is replaced only when maxlength is numeric, and is used only inside that
        // branch.
        int size = Integer.MAX_VALUE;
        String sizeStr = this.element.getAttributeValue("maxlength");

        // A maxlength attribute is defined, but this does not guarantee
        // that this attribute is numeric.  We have validate this condition here
        if (super.isNumeric(sizeStr))
        {
            // The float is truncated, so "8.7" gives a limit of 8.
            size = Float.valueOf(sizeStr).intValue();
            validate = new LengthValidator(this.component,size);
            vtr.add(validate);
        }

        String set = null;
        boolean acceptNot = false;
        String validset = null;

        // invalidset overrides validset. acceptNot false means the set lists rejected characters;
        // true means it lists the only accepted ones.
        validset = this.element.getAttributeValue("invalidset");
        if (validset != null)
        {
            set = validset;
            acceptNot = false;
        }
        else
        {
            validset = this.element.getAttributeValue("validset");
            if (validset != null)
            {
                set = validset;
                acceptNot = true;
            }
        }

        validate = new AlphanumericValidator(this.component, set, acceptNot);
        String validSetType = this.element.getAttributeValue("validsettype");

        // Check if we are validating on specific type of character
        if (validSetType != null)
        {
            // These type names are matched case-sensitively. "reference-name" exists only for the
            // text box; unknown types fall back to alphanumeric.
            if (validSetType.equals("numeric"))
                validate = new NumericValidator(this.component, set, acceptNot);
            else if (validSetType.equals("alphabetic"))
                validate = new AlphabeticValidator(this.component, set, acceptNot);
            else if (validSetType.equals("decimal"))
                validate = new DecimalValidator(this.component, set, acceptNot);
            else if (validSetType.equals("reference-name"))
                validate = new ReferenceNameValidator(this.component, set, acceptNot);

        }
        vtr.add(validate);

        Validate[] validaters = new Validate[vtr.size()];
        vtr.copyInto(validaters);

        Document doc = new DluuxDocumentValidator(validaters);
        // Installing a new document drops existing text, so setValue must run after this in init.
        this.component.setDocument(doc);
    }

    protected void setSize()
    {
        // The height is fixed at 22 pixels in every branch below; only the width varies.
        Dimension size = new Dimension(Integer.MAX_VALUE,22);

        String value = this.element.getAttributeValue("width");
        if (value != null && isNumeric(value))
        {
            size.width = Float.valueOf(value).intValue();
            this.component.setPreferredSize(size);
        }

        value = this.element.getAttributeValue("flex");
        boolean isFlex = Boolean.valueOf(value).booleanValue();

        // The width is only the permanent width when a width is specified and
        // flex is explicitly set to false; otherwise the field resizes horizontally.
        if (value == null || !this.component.isPreferredSizeSet() || isFlex)
        {
            this.component.setMaximumSize(new Dimension(Integer.MAX_VALUE,22));
            this.component.setMinimumSize(new Dimension(0,22));
        }
        else
        {
            this.component.setMaximumSize(size);
            this.component.setMinimumSize(size);
        }
    }

    protected void setValue(Element element)
    {
      String value = null;

      if (element != null)
      {
          value = getValue2(element);
          if (value != null)
          {
              this.component.setText(value);
              this.component.putClientProperty(INITIAL_VALUE_KEY,value);
          }
          else
              this.component.putClientProperty(INITIAL_VALUE_KEY,"");
      }
    }

    public void loadValue(String value)
    {
        // Unlike the text area, loading a value fires no change event and does not update the
        // stored value, so the next commit compares against the old value.
        this.component.setText(value);
    }

    public Component getComponent()
    {
        return this.component;
    }

    public void extractProperty()
    {
        setPropertiesValue(getValue());
    }


    protected String getValue()
    {
        return this.component.getText();
    }

    public boolean isValid()
   {
       String value = this.component.getText();

       if (!super.isValid(value))
       {
           setInvalid();
           return false;
       }
       return true;
   }


   public void setInvalid()
   {
       super.setInvalid();
       this.component.select(0,this.component.getText().length());
   }

   public void setFocus(boolean hasFocus)
   {
       super.setFocus(hasFocus);

       if (!hasFocus)
       {
            setInvalid();
           // Clearing the stored value makes the next commit fire for any non-empty text.
           this.component.putClientProperty(INITIAL_VALUE_KEY,"");
       }

   }
}

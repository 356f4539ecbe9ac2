package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;
import com.callazo.green.common.dluux.element.validation.AlphabeticValidator;
import com.callazo.green.common.dluux.element.validation.AlphanumericValidator;
import com.callazo.green.common.dluux.element.validation.DecimalValidator;
import com.callazo.green.common.dluux.element.validation.DluuxDocumentValidator;
import com.callazo.green.common.dluux.element.validation.LengthValidator;
import com.callazo.green.common.dluux.element.validation.NumericValidator;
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
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdom.Element;

/**
* This class provides a specialized DluuxElement named "DluuxTextArea".
* DluuxTextArea is similiar to DluuxTextBox, but provides multiple lines of
* editable text and provides optional word wrapping.
*/
public class DluuxTextArea extends DluuxElement{

   // These are the swing components.
   private JScrollPane scrollPane = null;
   /**
    * The text area is wrapped in a scroll pane, and the scroll pane in this panel; getComponent
    * returns the panel, so layout sizing is applied to the scroll pane rather than to the text
    * area.
    */
   private JTextArea component = new JTextArea();

   private JPanel panel = new JPanel();

   /**   constructor
   *
   */
   public DluuxTextArea(Element element, DluuxInteraction interaction)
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

       // A fresh container is created on every init, so bound validators added by
       // setPostValidation never carry over from an earlier init call.
       this.validatorContainer = new ValidationContainer();

       // Check if this is to be editable
       setEditable(this.element);

       // Check if we need realtime validation (on each keystroke)
       setRealTimeValidation();

       // Bound validators go into the container and are checked by validate and isValid, not per
       // keystroke like the document validators installed just before.
       setPostValidation();

       // Initialize the value
       setValue(this.element);

       // Here we check if a property value exist for this element.  If so use it.
       setValue(this.getPropertiesElement());

       // Listen for ctrl-enter keys
       this.component.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
                // Key code 10 is VK_ENTER. Only Ctrl+Enter commits, because a plain Enter must
                // stay free to insert a newline in the multi-line text.
                if ( ( (e.getModifiers() & InputEvent.CTRL_MASK) > 0) && e.getKeyCode() == 10) {
                    propertyChanged();
                }
            }
            public void keyTyped(KeyEvent e) {}
            public void keyReleased(KeyEvent e) {}
        });

       this.component.addFocusListener(new FocusListener() {
        public void focusGained(FocusEvent event)
        {
        }

        // Leaving the field commits the edit; propertyChanged fires only if the text differs from
        // the stored value.
        public void focusLost(FocusEvent event)
        {
            propertyChanged();
        }
    });

       this.component.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent event) {}
            public void mousePressed(MouseEvent event) {}
            public void mouseReleased(MouseEvent event) {

                // Only a right-button release opens the popup. Focus is requested first so that
                // menu actions apply to this field.
                if (event.getButton() == MouseEvent.BUTTON3)
                {
                    JPopupMenu popupMenu = getPopup();

                    if (popupMenu != null)
                    {
                        DluuxTextArea.this.component.requestFocus();
                        popupMenu.show(DluuxTextArea.this.component, event.getPoint().x, event.getPoint().y);
                    }
                }
            }
            public void mouseEntered(MouseEvent event) {}
            public void mouseExited(MouseEvent event) {}
        });

       // Word wrap with word boundaries means long lines never need horizontal scrolling, so the
       // preferred width from setSize holds.
       this.component.setLineWrap(true);
       this.component.setWrapStyleWord(true);

       this.panel.setLayout(new BoxLayout(this.panel, BoxLayout.Y_AXIS));
       scrollPane = new JScrollPane(this.component);
       this.panel.add(scrollPane);

       // Set the size of the textarea
       setSize();
       // validate runs after the value and properties value are loaded, so the initial text is
       // checked against the bounds.
       validate();
   }

   /**
    * Fires only when the text differs from the last committed value.
    */
   public boolean propertyChanged()
   {
       return propertyChanged(false);
   }

   /**
    * With alwaysFirePropertyChanged true the event fires even if the text is unchanged. The client
    * property must already hold a String; setValue puts one there only when its element is
    * non-null, otherwise equals throws NullPointerException.
    */
   public boolean propertyChanged(boolean alwaysFirePropertyChanged)
   {
       String currentValue = (String)this.component.getClientProperty(INITIAL_VALUE_KEY);
       String newValue = this.component.getText();

       if (!currentValue.equals(newValue) || alwaysFirePropertyChanged)
       {
           // Validate the input
           validate();

           // Store the new value as the current value before notifying listeners.
           this.component.putClientProperty(INITIAL_VALUE_KEY, newValue);
           // The old value in the event is the previously committed text, not the text at
           // construction time.
           firePropertyChangeEvent(new PropertyChangeEvent(this,this.getId(),currentValue,newValue));
           return true;
       }

       return false;
   }


   protected void setEditable(Element element)
   {
       String readOnly = element.getAttributeValue("readonly");
       // Boolean.valueOf returns false for null or any text other than a case-insensitive "true",
       // so readonly="yes" leaves the field editable.
       boolean isReadOnly = Boolean.valueOf(readOnly).booleanValue();

       if (readOnly != null && isReadOnly)
           setEditable(!isReadOnly);
   }

    /**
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
           
           // Numeric comparison is used only when the bound parses as a number and validsettype is
           // "numeric" (case-insensitive). Otherwise the bound is compared as text, even if it is
           // numeric.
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


   /*
   * This method checks if there is a specific text input validation needed
   * on this element.  If so add it to the underlying document.
   */
   protected void setRealTimeValidation()
   {
       Validate validate = null;

       Vector vtr = new Vector();

       String sizeStr = this.element.getAttributeValue("maxlength");

       // A maxlength attribute is defined, but this does not guarantee
       // that this attribute is numeric.  We have check for this condition here
       if (super.isNumeric(sizeStr))
       {
           // Parsed as a float and truncated, so maxlength="10.9" gives a limit of 10.
           int size = Float.valueOf(sizeStr).intValue();
           validate = new LengthValidator(this.component,size);
           vtr.add(validate);
       }

       String set = null;
       boolean acceptNot = false;
       String validset = null;

       // invalidset takes precedence. When it is present, validset is ignored and the set lists
       // rejected characters (acceptNot false). With validset, the set lists accepted characters
       // (acceptNot true). With neither, set stays null.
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

       validate = new AlphanumericValidator(this.component,set,acceptNot);
       String validSetType = this.element.getAttributeValue("validsettype");

       // Check if we are validating on specific type of character
       if (validSetType != null)
       {
           // These comparisons are case-sensitive, unlike the bound check in setPostValidation. An
           // unknown type keeps the alphanumeric validator.
           if (validSetType.equals("numeric"))
               validate = new NumericValidator(this.component,set,acceptNot);
           else if (validSetType.equals("alphabetic"))
               validate = new AlphabeticValidator(this.component,set,acceptNot);
           else if (validSetType.equals("decimal"))
               validate = new DecimalValidator(this.component,set,acceptNot);
       }
       vtr.add(validate);

       Validate[] validaters = new Validate[vtr.size()];
       vtr.copyInto(validaters);
       // Replacing the document discards any text already set, which is why setValue must run
       // after this step.
       this.component.setDocument(new DluuxDocumentValidator(validaters));
   }

   protected void setSize()
   {
       // MAX_VALUE stays in a dimension only if width or rows is missing. Then it serves only as
       // the fixed size in the else branch below, which is unreachable because no preferred size
       // was set.
       Dimension size = new Dimension(Integer.MAX_VALUE,Integer.MAX_VALUE);

       String widthStr = this.element.getAttributeValue("width");
       String rowsStr = this.element.getAttributeValue("rows");

       // The preferred size is only set when both width and rows are numeric.
       if (widthStr != null && isNumeric(widthStr) && rowsStr != null && isNumeric(rowsStr))
       {
           size.width = Float.valueOf(widthStr).intValue();
           // Height is rows times the font's line height; for example, 5 rows at 16 pixels gives
           // 80. rows must be an integer, because parseInt rejects "5.0" even though isNumeric
           // accepted it.
           size.height = Integer.parseInt(rowsStr)*this.component.getFontMetrics(this.component.getFont()).getHeight();
           this.scrollPane.setPreferredSize(size);
       }

       String flex = element.getAttributeValue("flex");
       boolean isFlex = Boolean.valueOf(flex).booleanValue();

       // Unless flex is explicitly set to "false" and a preferred size was set,
       // the text area resizes with its containing component.  Otherwise the
       // preferred size becomes the fixed size.
       if (!this.scrollPane.isPreferredSizeSet() || isFlex || flex == null)
       {
           this.scrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE,Integer.MAX_VALUE));
           this.scrollPane.setMinimumSize(new Dimension(1,1));
       }
       else
       {
           this.scrollPane.setMaximumSize(size);
           this.scrollPane.setMinimumSize(size);
       }
   }


   protected void setValue(Element element)
   {
       String value = null;

       if (element != null)
       {
           // This method runs twice in init: first for the element, then for the properties
           // element, so a stored property value overrides the element's value.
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
       this.component.setText(value);
       // Loading always fires a change event and runs validation, even when the text is identical.
       propertyChanged(true);
   }

   public Component getComponent()
   {
       return this.panel;
   }

   public void extractProperty()
   {
       this.setPropertiesValue(getValue());
   }

   protected String getValue()
   {
       // Get the text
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
       // Selecting all the text lets the user's next typing replace the invalid entry.
       this.component.select(0,this.component.getText().length());
   }

   public void setFocus(boolean hasFocus)
   {
       super.setFocus(hasFocus);

       if (!hasFocus)
       {
            setInvalid();
           // Clearing the stored value makes the next propertyChanged call fire for any non-empty
           // text.
           this.component.putClientProperty(INITIAL_VALUE_KEY,"");
       }
   }

}

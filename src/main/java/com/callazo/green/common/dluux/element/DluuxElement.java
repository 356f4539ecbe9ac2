/*
 * Serves as the base for widgets built from jdom elements: it keeps the element, an interaction
 * object and a table of property elements shared by all instances through a static field, and
 * turns element attributes into Swing settings. Subclasses supply getComponent and call init once
 * their component exists. init applies alignment, the disabled flag, tooltips and border, forwards
 * focus events, and then records the resulting border and tooltip as the defaults that
 * resetInvalid restores. Values go out through setPropertiesValue and getProperty and come in
 * through setProperty and setValue. Validation marks a component with a red border and tells the
 * interaction as it enters or leaves that state.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.dluux.DluuxInteraction;
import com.callazo.green.common.dluux.DluuxUIEngine;
import com.callazo.green.common.dluux.ValidationResult;
import com.callazo.green.common.dluux.element.validation.DluuxDocumentValidator;
import com.callazo.green.common.dluux.element.validation.Validate;
import com.callazo.green.common.dluux.element.validation.ValidationContainer;
import com.callazo.green.common.dluux.utilities.MultilineLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public abstract class DluuxElement {
  /**
   * The document element this widget was built from; attribute reads throughout this class go to
   * it.
   */
  protected org.jdom.Element element = null;

  public Element getElement() {
    return element;
  }

  /**
   * May be null; each use in this class is guarded against that.
   */
  protected DluuxInteraction interaction;

  ///////////////////////////////////
  // Class/Static methods & members //
  ///////////////////////////////////

  protected static DluuxElementPropertyTable propertiesTable = null;
  public static DluuxElementPropertyTable getProperties() {
    return propertiesTable;
  }

  /**
   * Shared by all instances; it must be set before any element with an id reaches
   * getPropertiesElement or setPropertiesValue, which dereference it.
   */
  public static void setProperties(DluuxElementPropertyTable propertiesTable) {
    DluuxElement.propertiesTable = propertiesTable;
  }

  ////////////////////////
  // Instance methods   //
  ////////////////////////

  protected ValidationContainer validatorContainer = null;

  /**
   * Client property key under which subclasses keep the last reported value for change detection.
   */
  protected static String INITIAL_VALUE_KEY = "ivk";
  private Vector  propertyListeners          = new Vector();
  private Vector  focusListeners             = new Vector();
  private Vector  enableChangeListeners      = new Vector();
  /**
   * Captured at the end of init, so these hold the border and tooltip the document configured.
   */
  protected Border default_border            = null;
  protected String default_tooltip           = null;
  /**
   * One instance per element, so setInvalid can recognise an existing invalid mark by identity.
   */
  protected Border invalid_border            = BorderFactory.createLineBorder(Color.red);

  /**
   * Private, so subclasses must pass an element and interaction through the other constructor.
   */
  private DluuxElement(){
  }

  /**
   * Does not call init; a subclass calls it once its component exists.
   */
  public DluuxElement(org.jdom.Element element, DluuxInteraction interaction){
    this.element = element;
    this.interaction = interaction;
  }

  protected void init(){
    if(getComponent() != null){
      // Settings are applied in order and later ones win: the properties element's tooltip
      // overrides the document's, and a resource-tooltip overrides both.
      setAlignment(element);
      setEnabled(element);
      setToolTip(element);                //set tooltip specified in the DLUUX document
      setToolTip(getPropertiesElement()); //a tooltip on the properties element takes precedence

      setToolTipFromInteraction();     // set tooltip using applications resource bundle

      setBorder(element);

      // Focus events from the component are re-sent to this element's own listeners with the id
      // attached.
      getComponent().addFocusListener(new FocusListener(){
        public void focusGained(FocusEvent e) {
          componentFocusGained(e);
        }

        public void focusLost(FocusEvent e) {
          componentFocusLost(e);
        }

      });
    }



    // Runs after setBorder and the tooltip setters, so resetInvalid returns to the configured look
    // rather than the Swing default.
    if(getComponent() instanceof JComponent){
      JComponent defaultee = (JComponent) getComponent();
      default_border = defaultee.getBorder();
      default_tooltip = defaultee.getToolTipText();
    }
  }

/***********************************************************************************************************************
 *
 *   Sets the tool tip of the component, if the attribute 'tooltip' is present
 *
 **********************************************************************************************************************/

  public void setToolTip(org.jdom.Element element){
    if(getComponent() instanceof JComponent && element != null){
      String value = element.getAttributeValue("tooltip");
      if(value != null){
        JComponent component = (JComponent)getComponent();
        component.setToolTipText(value);
      }
    }
  }

/***********************************************************************************************************************
 *
 * makes lookup to the application resource bundle to set the tooltip of the component
 *
 **********************************************************************************************************************/
  private void setToolTipFromInteraction(){
    String value = element.getAttributeValue("resource-tooltip");
      if(value != null){
        // When the lookup fails or there is no interaction, the resource key itself becomes the
        // tooltip.
        String text = (interaction != null) ? interaction.lookupText(value) : null;
        if(text != null){
          value = text;
        }

        JComponent component = (JComponent)getComponent();
        component.setToolTipText(value);
      }
  }

  protected void validateFromInteraction(){
    // The validate attribute names a check the interaction runs on getValue(); a failure marks the
    // component with the returned message, while a pass, a missing attribute or a missing
    // interaction clears any mark.
    String value = element.getAttributeValue("validate");
      if(value != null && interaction != null){
        ValidationResult validationResult  = interaction.validate(value,getValue());
        if (!validationResult.isValid()) {
          setInvalid(validationResult.getMessage());
        }
        else{
          resetInvalid();
        }
      }
      else{
        resetInvalid();
      }
  }

  protected void validate(){
    validateFromInteraction();
  }

  protected boolean isNumeric(String value){
    if(value != null){
      try{
          // Anything Float.parseFloat accepts counts, such as "12", "12.5" or "1e3"; null and
          // unparsable text return false.
          Float.parseFloat(value);
          return true;
        }
      catch (NumberFormatException e) {
        return false;
      }
    }
    return false;
  }
/***********************************************************************************************************************
 *   Get the Id of the component
 **********************************************************************************************************************/

  public String getId(){
    String value = element.getAttributeValue("id");
    // An empty id is treated like a missing one, so callers need only a null check.
    return ((value != null && value.length() > 0)? value: null);
  }

  protected String getValue(){
    return "";
  }
/***********************************************************************************************************************
 *  Get the properties element
 **********************************************************************************************************************/

  protected Element getPropertiesElement(){
    Element propertiesElement = null;
    String value = getId();
    if(value != null && value.length() > 0){
      // Looked up in the shared table by id; null when there is no id or no entry.
      propertiesElement = (Element)propertiesTable.get(value);
    }
    return propertiesElement;
  }
/***********************************************************************************************************************
 * Set a value in the properties table
 **********************************************************************************************************************/

  protected void setPropertiesValue(String value){

    String id = getId();
    if(id != null && id.length() > 0){
      // The first write for an id creates its property element in the shared table and later
      // writes update its value attribute; the interaction, when present, receives the same id and
      // value.
      Element propertiesElement = (Element)propertiesTable.get(id);
      if(propertiesElement == null){
        propertiesElement = createProperty();
        propertiesTable.put(id,propertiesElement);
      }
      propertiesElement.setAttribute("value",value);
      if (interaction != null) {
          interaction.setPropertyValue(id,value);
}
    }


  }

    public void setEditable(boolean editable){

    }

  protected void setEnabled(org.jdom.Element element){
    // Only disabled="true", in any letter case, has an effect; otherwise the component keeps its
    // current enabled state.
    String value = element.getAttributeValue("disabled");
    boolean bool = Boolean.parseBoolean(value);
    if(value != null && bool){
      this.setEnabled(!bool);
    }
  }
  
  public void setBorder(Element element) {

       Element borderElement = null;
       // Accepts either a border element itself or an element with a border child; without one the
       // border is left unchanged.
       if (!element.getName().equals("border")){
           borderElement = element.getChild("border");
       } else {
           borderElement = element;
       }
       if (borderElement != null){
           Color color = null;
           String colorValue = borderElement.getAttributeValue("color");
           if (colorValue != null){
               // Color.getColor reads a system property of this name and decodes it as an integer
               // colour; with no such property the colour stays null.
               color = Color.getColor(colorValue);
           }
           // Two pixels by default, also kept when thickness is not an integer.
           int thickness = 2;
           String thicknessValue = borderElement.getAttributeValue("thickness");
           if (thicknessValue != null) {
               try{
                   thickness = Integer.parseInt(thicknessValue);
               } catch (NumberFormatException nfe){
                   // keep the default thickness
               }
           }
           Border border;
           if (color != null) {
             border = BorderFactory.createLineBorder(color, thickness);
           } else {
             // With no colour an empty border gives padding instead, e.g. thickness="4" leaves 4
             // pixels on every side.
             border = BorderFactory.createEmptyBorder(thickness,thickness,thickness,thickness);
           }
           Component component = getComponent();
           if (component instanceof JComponent){
               ((JComponent)component).setBorder(border);
           }
       }
   }

  public void setEnabled(boolean enable){
    if(getComponent() instanceof JComponent){
      JComponent component = (JComponent)getComponent();
      component.setEnabled(enable);

      // Disabled text stays black instead of taking the look-and-feel's disabled colour.
      if(component instanceof JTextComponent){
        ((JTextComponent)component).setDisabledTextColor(Color.black);
      }

    }
    // Listeners are notified on every call, even when the state is unchanged or the component is
    // not a JComponent.
    fireEnableChangeEvent(new ChangeEvent(this));
  }
  public boolean isEnabled(){
    if(this.getComponent() instanceof JComponent){
      JComponent component = (JComponent)getComponent();
      return component.isEnabled();
    }
    return false;
  }


  protected void setAlignment(org.jdom.Element element){

    if (getComponent() instanceof JComponent){

      JComponent component = (JComponent)getComponent();

      String value = element.getAttributeValue("align");
      if(value == null)return;

      // The parent of this.element decides the axis, even when the align attribute comes from
      // another element passed in.
      Element parentElement = JDomHelper.getParentElement(this.element);

      String parentOrientation = null;
      if(parentElement != null){
        parentOrientation = parentElement.getAttributeValue("orient");
      }
      // With no parent orient attribute, the layout is treated as vertical. In horizontal layouts,
      // top, center and bottom set the Y alignment.
      if(parentOrientation == null || parentOrientation.equals("vertical")){
        if(value.equals("start")){
          // Start and top map to 0, center to 0.5, end and bottom to 1; other values leave the
          // alignment as it is.
          component.setAlignmentX(0);
        }
        else if(value.equals("center")){
          component.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        }
        else if(value.equals("end")){
          component.setAlignmentX(1);
        }

      }
      else if(parentOrientation.equals("horizontal")){

        if(value.equals("top")){
          component.setAlignmentY(0);
        }
        else if(value.equals("center")){
          component.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        }
        else if(value.equals("bottom")){
          component.setAlignmentY(1);
        }

      }

    }



  }


  public abstract Component getComponent();

  public void finishInit(){

  }

  public void extractProperty(){

  }

  /**
   * Serialises a property element holding the id and current value as XML text; null when the
   * element has no id.
   */
  public String getProperty(){
    Element property = createProperty();
    if(property != null){
      property.setAttribute("value",getValue());
      XMLOutputter outputter = new XMLOutputter();
      String xmlPropertyString =  outputter.outputString(property);
      return xmlPropertyString;
    }
    return null;
  }

  /**
   * Applies the value through setValue as though it came from a property element; always returns
   * null.
   */
  public String setProperty(String value){
    Element property = createProperty();
    if(property != null){
      property.setAttribute("value",value);
      setValue(property);
    }
    return null;
  }

  protected void setValue(Element property){
  }

  public void setValue(){
    setValue(element);
  }

  public void loadValue(String value){
  }

  protected Element createProperty() {
    Element element = null;
    String id = getId();
    if(id != null && id.length() > 0){
      element = new Element("property");
      element.setAttribute("id", id);
    }
    return element;
  }

  /**
   * Pixel width in the component's current font plus 6, e.g. text 40 pixels wide gives 46; 0 for
   * null or empty text.
   */
  protected int getWidthForText(String text){
    int textWidth = 0;
    if(text != null && text.length() > 0){
      FontMetrics fontMetrics = getComponent().getFontMetrics(getComponent().getFont());
      textWidth = fontMetrics.stringWidth(text) + 6;  //add six to allow for border
    }
    return textWidth;
  }

  ///////////////////
  // Focus Related //
  ///////////////////

  public void addFocusListener(FocusListener listener) {
    focusListeners.add(listener);
  }

  public void removeFocusListener(FocusListener listener) {
    focusListeners.remove(listener);
  }


  /**
   * Nothing is forwarded when the element has no id or the event has no component.
   */
  public void componentFocusGained(FocusEvent event){
   Iterator notify = focusListeners.iterator();
   String id = getId();
   if(id != null){
     if(event.getComponent() != null){
       DluuxFocusEvent dluuxEvent = new DluuxFocusEvent(event.getComponent(),id);
        while(notify.hasNext()){
          ((FocusListener)notify.next()).focusGained(dluuxEvent);
        }
      }
   }
  }

  public void componentFocusLost(FocusEvent event){
    Iterator notify = focusListeners.iterator();
    String id = getId();
   if(id != null){
     if(event.getComponent() != null){
       DluuxFocusEvent dluuxEvent = new DluuxFocusEvent(event.getComponent(),id);
       while(notify.hasNext()){
          ((FocusListener)notify.next()).focusLost(dluuxEvent);
        }
      }
    }
  }

  ///////////////////
  // END Focus Related //
  ///////////////////

  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Property Related: Code needed so that property change listeners can be notified when its data changes                                                                                                        //
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    propertyListeners.add(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    propertyListeners.remove(listener);
  }

  /**
   * Listeners run in the order they were added, on the calling thread.
   */
  public void firePropertyChangeEvent(PropertyChangeEvent event){
    Iterator notify = propertyListeners.iterator();
    while(notify.hasNext()){
      ((PropertyChangeListener)notify.next()).propertyChange(event);
    }
  }

  /////////////////////////////////////////////////////////////
  //  END OF Property Related Code                           //
  /////////////////////////////////////////////////////////////

  public boolean isValid(){
    return true;
  }

  public void setFocus(boolean valid){
    Component component = getComponent();
    if(component instanceof JComponent){
      ((JComponent)component).requestFocus();
    }
  }

  public void setFocus(){
    setFocus(true);
  }

  /**
   * Checks run only while document validation is on; validators run in order and stop at the first
   * failure, whose message is shown in a dialog over the parent window. With no validators the
   * value counts as valid.
   */
  protected boolean isValid(String value){
    boolean isValid = true;
    if (DluuxDocumentValidator.isValidationOn()){
      Validate validator = null;
      if(validatorContainer != null && validatorContainer.size() > 0){
        Validate [] validators = validatorContainer.getValidators();
        int count = validators.length;
        for(int i=0; i<count && isValid == true; i++){
          validator = validators[i];
          if(!validator.isValid(value)){
            isValid = false;
          }
        }
        if(!isValid){
          MultilineLabel multi = new MultilineLabel(validator.getErrorMessage());
          JOptionPane.showMessageDialog(DluuxUIEngine.getParentWindow(), multi);
        }
      }
    }
    return isValid;
  }


  public void resetInvalid() {
    if (getComponent() instanceof JComponent) {
      JComponent component = (JComponent)getComponent();
      // The invalid list is told only when the current border differs from the default, which is
      // how a marked component is recognised.
      if (interaction!=null)
        if((component.getBorder()!=null)&&(!component.getBorder().equals(default_border)))
            interaction.removeFromInvalidControlsList();
      component.setBorder(default_border);
      component.setToolTipText(default_tooltip);
    }
  }

  public void setInvalid() {
    setInvalid(null);
  }

  public void setInvalid(String tooltip){
    if (getComponent() instanceof JComponent) {
      JComponent component = (JComponent)getComponent();
      // Requests focus on every call. Adds to the invalid list only when not already marked
      // invalid.
      component.requestFocus();
      boolean alreadyInvalid = component.getBorder() == invalid_border;
      component.setBorder(invalid_border);
      // A null message leaves the tooltip as it is.
      if (tooltip!=null)
        component.setToolTipText(tooltip);
      if (interaction!=null && !alreadyInvalid)
        interaction.addToInvalidControlsList();
    }
  }

  public void addEnableChangeListener(ChangeListener listener) {
    enableChangeListeners.add(listener);
  }

  public void removeEnableChangeListener(ChangeListener listener) {
    enableChangeListeners.remove(listener);
  }

  public void fireEnableChangeEvent(ChangeEvent event) {
    Iterator notify = enableChangeListeners.iterator();
    while(notify.hasNext()){
      ((ChangeListener)notify.next()).stateChanged(event);
    }
  }

  public String getType() {
    return element.getName();
  }

  public int getValuePackageType() {
    return 0;
  }

  protected String getValue2(Element valueElement) {
      if(interaction != null){
          // With an interaction and an id attribute, the interaction's value is returned even if
          // null and the value attribute is not consulted.
          String fieldID = valueElement.getAttributeValue("id");
          if(fieldID != null) {
              return interaction.getPropertyValue(fieldID);
          }
      }
      return valueElement.getAttributeValue("value");
  }

  protected String getTitle(Element titledElement) {
    if(interaction != null) {
    // If there is a resource-key that matches one in the title file, then replace the title.
      String resourceKey = titledElement.getAttributeValue("resource-key");
      if (resourceKey != null) {
          String title = interaction.lookupText(resourceKey);
          if (title != null) {
              return title;
          }
      }
    }
    // Used when there is no interaction, no resource-key, or the lookup returns null.
    return titledElement.getAttributeValue("title");
  }

  public JPopupMenu getPopup(){
    JPopupMenu menu = null;
    if (interaction != null){
        String popupId = element.getAttributeValue("popup");
        if (popupId != null){
            // The popup attribute names a menu the interaction supplies; the result is null when
            // either is missing.
            menu = interaction.getPopupMenu(popupId);
        }
    }
    return menu;
  }

}

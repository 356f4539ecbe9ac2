/*
 * Presents a jdom element as a Swing drop-down of TitleValuePair items and reports selection
 * changes as property change events. The constructor runs init, which fills the list from listitem
 * children of the document element and then of the shared properties element, or from the
 * interaction when an element has none. It then reads the editable flag, sets the starting
 * selection and sizes the box, and only after that attaches its listeners. propertyChanged
 * compares the selection with the pair stored under INITIAL_VALUE_KEY, fires an event carrying
 * both values and stores the new pair, so each change is reported against the last one reported.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;
import com.callazo.green.common.dluux.TitleValuePair;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.jdom.Element;

public class DluuxDropDownList extends DluuxElement{
  /**
   * The custom model turns the editor's typed String into a pair on selection, so the casts to
   * TitleValuePair in this class hold for typed text too.
   */
  private JComboBox component = new JComboBox(new MyComboBoxModel());
  /**
   * Shared between the editor's mouse and focus listeners; true only between a press and the focus
   * gain that follows it.
   */
  private boolean wasClicked = false;
/***********************************************************************************************************************
 * Constructor - creates the dlulux component
 **********************************************************************************************************************/

  public DluuxDropDownList(Element element, DluuxInteraction interaction) {
    super(element, interaction);
    // Called here rather than in the base constructor, so it runs after this class's field
    // initialisers have created the combo box that getComponent returns.
    init();
  }
/***********************************************************************************************************************
 * Initialize
 **********************************************************************************************************************/


  public void init(){
    super.init();

    // The properties element, if present, is loaded second, so its listitems replace those of the
    // document element; if it has none, loadList asks the interaction again, which replaces the
    // items only when it returns a non-empty list.
    loadList(element);
    loadList(getPropertiesElement());
    // Gives propertyChanged a non-null starting pair; setValue below normally replaces it with the
    // actual first selection.
    component.putClientProperty(INITIAL_VALUE_KEY, new TitleValuePair());

    setEditable();
    // The properties element is applied second, so whatever it yields, including the empty pair
    // for an editable box with no value, replaces the result from the document element.
    setValue(element);
    setValue(getPropertiesElement());

    setSize();
    // Attached only after the items and starting value are set, so the set-up above fires no
    // property change events.
    component.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        propertyChanged();
      }
    });

    // The editable flag is read once here; making the box editable later leaves its editor without
    // these listeners.
    if(component.isEditable()){
      component.getEditor().getEditorComponent().addFocusListener(new FocusListener(){
        public void focusGained(FocusEvent e) {
          // Temporary focus changes and focus gained by a click leave the text selection alone;
          // other permanent focus gains, such as keyboard traversal, select all text for
          // overwriting.
          if(!e.isTemporary() && !wasClicked){
            component.getEditor().selectAll();
          }
          wasClicked = false;
        }

        public void focusLost(FocusEvent e) {
          // Typed text is committed when focus leaves: the model wraps a String into a pair with
          // equal title and value, e.g. "abc" becomes ("abc","abc"), and propertyChanged reports
          // it if it differs from the stored pair.
          Object newItem = component.getEditor().getItem();
          component.getModel().setSelectedItem(newItem);
          propertyChanged();
        }

      });

      // remembers a mouse press so that focus gained by clicking does not select all text
      component.getEditor().getEditorComponent().addMouseListener(new MouseListener(){

        public void mouseClicked(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {wasClicked = true;}

        public void mouseReleased(MouseEvent e) {

        }

        public void mouseEntered(MouseEvent e) {

        }

        public void mouseExited(MouseEvent e) {

        }


      });

    }



    // Runs the interaction check named by the validate attribute against the starting value.
    validate();

  }

  private void setEditable(){
    // A missing attribute gives false through Boolean.valueOf(null), so the box is non-editable
    // unless editable is "true" in any letter case.
    String value = element.getAttributeValue("editable");
    boolean isEditable = Boolean.valueOf(value).booleanValue();
    component.setEditable(isEditable);
  }
/***********************************************************************************************************************
 * Property Changed
 **********************************************************************************************************************/


    public boolean propertyChanged(){
    return propertyChanged(false);
  }

  /**
   * With alwaysFirePropertyChanged true an event fires even when the selection equals the stored
   * pair; nothing fires when either pair is null. Validation runs before listeners are notified
   * and the stored pair is replaced only afterwards, so a listener still finds the old pair under
   * INITIAL_VALUE_KEY. Returns whether an event was fired.
   */
  public boolean propertyChanged(boolean alwaysFirePropertyChanged){
    TitleValuePair initialValue = (TitleValuePair)component.getClientProperty(INITIAL_VALUE_KEY);
    TitleValuePair newValue     = (TitleValuePair)component.getSelectedItem();

    if(newValue != null && initialValue != null && (!initialValue.equals(newValue) || alwaysFirePropertyChanged)){
      validate();
      firePropertyChangeEvent(new PropertyChangeEvent(this,getId(),initialValue.getValue(),newValue.getValue()));
        component.putClientProperty(INITIAL_VALUE_KEY, newValue);
      return true;
    }
    else{
      return false;
    }

  }
/***********************************************************************************************************************
 * Load list of items
 **********************************************************************************************************************/


  public void loadList(Element element){
    if(element == null)return;

    List listOfItems = element.getChildren("listitem");
    if(listOfItems == null || listOfItems.isEmpty()){
      loadListFromInteraction();
      return;
    }

    if(listOfItems.size() > 0){
      // Existing items are cleared before adding, so a later call replaces rather than appends.
      component.removeAllItems();
    }
    for(int i=0; i<listOfItems.size(); i++){
      Element listItemElement = (Element)listOfItems.get(i);
      // A child that TitleValuePairFromElement rejects is reported on standard output and skipped;
      // the remaining children still load.
      try{
        TitleValuePair listItem = new TitleValuePairFromElement(listItemElement);
        component.addItem(listItem);
      }
      catch(Exception x){
        System.out.println(x.getMessage());
        x.printStackTrace();
      }
    }

    if(component.getItemCount() > 0){
      // The first item becomes selected after every load that leaves items in the box.
      component.setSelectedIndex(0);
    }

  }


  private void loadListFromInteraction(){
    // The resource-locator attribute and the id are passed to the interaction; a null result
    // leaves the current items untouched.
    String type = element.getAttributeValue("resource-locator");
    List listOfItems = interaction.getComboBoxItems(getId(), type);
    if(listOfItems == null)return;

    if(listOfItems.size() > 0){
      component.removeAllItems();
    }
    for(int i=0; i<listOfItems.size(); i++){
      TitleValuePair listItem = (TitleValuePair)listOfItems.get(i);
      component.addItem(listItem);
    }

    if(component.getItemCount() > 0){
      component.setSelectedIndex(0);
    }

  }



  /***********************************************************************************************************************
 *  Set size of the drop down list
 **********************************************************************************************************************/

  protected void setSize(){

    //  set height so the component renders correctly
      Dimension size = new Dimension(Integer.MAX_VALUE,22);
      // The width attribute may be fractional and is truncated, e.g. "120.7" gives a preferred
      // size of 120 by 22; a non-numeric width leaves the preferred size unset.
      String value = element.getAttributeValue("width");
      if(value != null && isNumeric(value)){

        float floatvalue = Float.valueOf(value).floatValue();
        int intValue = (int)floatvalue;

        size.width = intValue;
        component.setPreferredSize(size);

      }

    value = element.getAttributeValue("flex");
    // The size is pinned only when a flex attribute is present, is not "true", and a preferred
    // size has been set; e.g. width="150" flex="false" fixes minimum and maximum at 150 by 22.
    // Otherwise the box may stretch horizontally while its height stays 22.
    if(value != null && component.isPreferredSizeSet() &&  !Boolean.parseBoolean(value)){
      component.setMaximumSize(size);
      component.setMinimumSize(size);
    }
    else{
      component.setMaximumSize(new Dimension(Integer.MAX_VALUE,22));
      component.setMinimumSize(new Dimension(0,22));
    }
  }


  public void setValue(Element element){

    if(element != null){
      TitleValuePair titleValuePair = null;
      // The value comes from the interaction when it and an id attribute exist, otherwise from the
      // value attribute.
      String value = getValue2(element);
      if(value != null && value.length() > 0){
        // Items are matched on their value, not their title.
        titleValuePair = findMathchingItem(value);
        if(titleValuePair == null){
          if(component.isEditable()){
            // Text with no matching item is kept as a new pair whose title and value are both that
            // text.
            titleValuePair = new TitleValuePair(value.toString(), value.toString());
          } else {
            // A non-editable box falls back to its first item. If the list is empty this is null,
            // and nothing is selected.
            titleValuePair = (TitleValuePair)component.getModel().getElementAt(0);
          }
        }
        component.setSelectedItem(titleValuePair);
        // Storing the chosen pair as the initial value makes the next propertyChanged compare
        // against this selection.
        component.putClientProperty(INITIAL_VALUE_KEY, titleValuePair);
      }  else if(!component.isEditable()){
        // An empty value keeps the current selection, the first loaded item if there is one, as
        // the baseline.
        component.putClientProperty(INITIAL_VALUE_KEY, component.getSelectedItem());
      }
      else{
        titleValuePair = new TitleValuePair("","");
        component.setSelectedItem(titleValuePair);
        component.putClientProperty(INITIAL_VALUE_KEY, titleValuePair);
      }
    }

  }


  public void loadValue(String value){

    // Unlike setValue, this reports through propertyChanged(true), so listeners get an event even
    // for an unchanged value. In a non-editable box an unmatched value selects null, and
    // propertyChanged then fires nothing. An empty value in an editable box changes nothing.
    if(value != null && value.length() > 0){
      TitleValuePair titleValuePair = findMathchingItem(value);
      if(titleValuePair == null && component.isEditable()){
            titleValuePair = new TitleValuePair(value.toString(),value.toString());
      }
      component.setSelectedItem(titleValuePair);
      propertyChanged(true);
    } else if(!component.isEditable()){
      // Reached with a null or empty value. Either one selects an empty pair.
      TitleValuePair titleValuePair = new TitleValuePair("","");
      component.setSelectedItem(titleValuePair);
      propertyChanged(true);

    }
  }

  public void extractProperty(){
    // Copies the selected value into the shared properties table and on to the interaction.
    setPropertiesValue(getValue());
  }
/***********************************************************************************************************************
 * Get value
 **********************************************************************************************************************/

  protected String getValue(){
    // Returns an empty value when nothing is selected.
    Object selected = component.getSelectedItem();
    return (selected == null) ? "" : ((TitleValuePair)selected).getValue();
  }
/***********************************************************************************************************************
 * Return drop down list component to caller
 **********************************************************************************************************************/

  public Component getComponent(){
    return component;
  }

  private TitleValuePair findMathchingItem(String value){
    TitleValuePair temp = null, match = null;
    int size = component.getItemCount();
    // Linear scan that stops at the first item whose value equals the argument; returns null for
    // an empty list or when nothing matches.
    for(int i=0; i<size && match == null; i++){
      temp = (TitleValuePair)component.getItemAt(i);
      if(temp.getValue().equals(value)){
        match = temp;
      }
    }
    return match;
  }

  /**
   * Non-static so it can use the outer element's getValue2 and getMyTitle. A listitem needs a
   * title or a value and the missing one is copied from the other, e.g. a listitem with only
   * value="7" gets the title "7".
   */
  class TitleValuePairFromElement extends TitleValuePair{
    public TitleValuePairFromElement() {
    }

    public TitleValuePairFromElement(Element listItem) throws Exception{
      if(listItem == null || !listItem.getName().equals("listitem")){
        throw new Exception("Element passed in not a 'listitem'");
      }

      title = getMyTitle(listItem);
      value = getValue2(listItem);

      if(title == null && value == null){
        throw new Exception("Element passed in not a 'listitem'");
      }

      if(value == null){
        value = title;
      }
      else if(title == null){
        title = value;
      }
    }
  }

  /**
   * Lets TitleValuePairFromElement reach DluuxElement.getTitle, which prefers text looked up by
   * resource-key over the title attribute.
   */
  private String getMyTitle(Element element){
    return super.getTitle(element);
  }



  public void setEnabled(boolean enable){
    super.setEnabled(enable);

    // A disabled box is cleared of its invalid border and tooltip so it does not stay marked.
    if(enable == false){
      resetInvalid();
    }

  }


  public boolean isValid(){
    // Runs the validators on the selected value, null when nothing is selected; a failure shows
    // the validator's message and marks the box invalid.
    Object selected = component.getSelectedItem();
    String value = (selected == null) ? null : ((TitleValuePair)selected).getValue();
    if(!super.isValid(value)){
      setInvalid();
      return false;
     }
    else{
      return true;
    }
  }

  public void setFocus(boolean valid){
    super.setFocus(valid);
    // A false flag marks the box invalid after the base class has requested focus.
    if(!valid){
        setInvalid();
     }
  }

  // wraps every item that is not a TitleValuePair in one
  private class MyComboBoxModel extends DefaultComboBoxModel{
    public MyComboBoxModel() {
    }

    public MyComboBoxModel(Vector vector) {
      super(vector);
    }

    public MyComboBoxModel(Object[] objects) {
      super(objects);
    }

    /**
     * Catches items added by index, e.g. through JComboBox.insertItemAt, and wraps them using
     * toString for both title and value.
     */
    public void insertElementAt(Object o, int i) {
      Object titleValuePair = o;
      if(!(o instanceof TitleValuePair)){
        titleValuePair = new TitleValuePair(o.toString(),o.toString());
      }
      super.insertElementAt(titleValuePair, i);
    }

    public void setSelectedItem(Object obj){
      Object titleValuePair = obj;
      // Null passes through unchanged and clears the selection.
      if(obj != null && !(obj instanceof TitleValuePair)){
        titleValuePair = new TitleValuePair(obj.toString(),obj.toString());
      }

      super.setSelectedItem(titleValuePair);
    }

  }
}

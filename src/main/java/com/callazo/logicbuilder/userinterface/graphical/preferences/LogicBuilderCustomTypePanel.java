/*
 * Shows the choices of one user-choice kind in a list with add and remove buttons, and keeps the
 * list in step with a ChoiceEditor. The constructor picks resource keys for the kind and builds
 * the widgets. setChoiceEditor must then be called before the buttons are used: it stores the
 * editor, registers this panel as its observer and fills the list. Add and remove requests go to
 * the editor, and after the first fill the list is refilled when the editor reports a change
 * through choicesChanged or allChoicesChanged. postDisplay unregisters the observer. Adding opens
 * a properties dialog through the two private inner classes.
 */
package com.callazo.logicbuilder.userinterface.graphical.preferences;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractPropertiesSwingEditor;
import com.callazo.green.toolscommon.properties.swing.properties.BasicSwingPropertiesEditorDialog;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.services.ChoiceEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The panel used when editing various custom types
 */
public class LogicBuilderCustomTypePanel implements ChoiceEditor.ChoiceEditorObserver
{
   // ivar's **************************************************************************************
   private InternationalizationLord internationalizationLord;
   /**
    * Set from the application language in setChoiceEditor and from languageInfoChanged.
    */
   private Locale currentLocale;
   private JPanel mainPanel;
   /**
    * Holds the Choice objects shown in choiceList, in the order the editor returns them.
    */
   private DefaultListModel listModel;
   private Dialog parent;
   protected ChoiceEditor choiceEditor;
   protected JList choiceList;
   private InternationalizedButton addButton, removeButton;
   /**
    * Chooses the resource keys in initializeText and filters observer notifications in
    * choicesChanged.
    */
   protected ChoiceEditor.UserChoice editedChoiceType;

   private String tabDisplayNameResourceKey;
   /**
    * Created on the first add and reused for later adds.
    */
   private MyChoicesEditorInteraction choiceEditorInteraction;
   private String addTooltipResourceKey, removeTooltipResourceKey;
   private String editorInstructionsResourceKey;
   private String editorTitleResourceKey;

   //**********************************************************************************************
   public LogicBuilderCustomTypePanel(Dialog parent,
                                      ChoiceEditor.UserChoice editedChoiceType,
                                      InternationalizationLord internationalizationLord)
   {
      this.parent = parent;
      this.editedChoiceType = editedChoiceType;
      this.internationalizationLord = internationalizationLord;
      setupUI();
   }

   //**********************************************************************************************
   // Helpers
   
   
   /**
    * Standard UI setup function
    */
   protected void setupUI()
   {
      // Must run before the buttons are built because their actions read the tooltip keys it sets;
      // an unhandled kind throws here before any widget exists.
      initializeText();

      mainPanel = new JPanel(new BorderLayout());
      listModel = new DefaultListModel();
      choiceList = new JList(listModel);
      // currentLocale is still null here because it is first set in setChoiceEditor, so this
      // lookup receives a null locale: the application's default language.
      LanguageInfo languageInfo = internationalizationLord.getLanguageInfo(currentLocale);
      choiceList.setFont(languageInfo.getFont());

      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      // The action runs on the Swing event thread when clicked. choiceEditor must have been set by
      // setChoiceEditor before then.
      addButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "add.png", null, addTooltipResourceKey, null)
      {
         public void actionPerformed(ActionEvent ae)
         {
            addChoice();
         }
      }, languageInfo, 2);

      removeButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "remove.png", null, removeTooltipResourceKey, null)
      {
         public void actionPerformed(ActionEvent ae)
         {
            // Removes every selected row in one call. With nothing selected, an empty list is
            // passed to the editor.
            removeChoices(getSelectedChoices());
         }
      }, languageInfo, 2);

      panel.add(addButton);
      panel.add(Box.createVerticalStrut(10));
      panel.add(removeButton);
      panel.add(Box.createVerticalGlue());
      // Left padding separates the button column from the list.
      panel.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));

      // The scrolled list in CENTER takes all spare space, and the buttons sit at their preferred
      // width on the EAST side.
      mainPanel.add(new JScrollPane(choiceList), BorderLayout.CENTER);
      mainPanel.add(panel, BorderLayout.EAST);
      mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
   }

   /**
    * Picks the resource keys matching the edited choice type.
    */
   private void initializeText()
   {
      // Every constant handled here sets the same five keys, so later code can read them without
      // checking the kind.
      switch (editedChoiceType)
      {
         case Template:
         {
            addTooltipResourceKey = "add-template-tooltip";
            removeTooltipResourceKey = "remove-template-tooltip";
            editorInstructionsResourceKey = "add-template-instructions";
            editorTitleResourceKey = "add-template";
            tabDisplayNameResourceKey = "alarm-template";
            break;
         }
         case Category:
         {
            addTooltipResourceKey = "add-category-tooltip";
            removeTooltipResourceKey = "remove-category-tooltip";
            editorInstructionsResourceKey = "add-category-instructions";
            editorTitleResourceKey = "add-category";
            tabDisplayNameResourceKey = "alarm-category";
            break;
         }
         case BinaryScheduleCategories:
         {
            addTooltipResourceKey = "add-binary-schedule-categories-tooltip";
            removeTooltipResourceKey = "remove-binary-schedule-categories-tooltip";
            editorInstructionsResourceKey = "add-binary-schedule-category-instructions";
            editorTitleResourceKey = "add-binary-schedule-categories-title";
            tabDisplayNameResourceKey = "time-clock-schedule-categories";
            break;
         }
         case MultistateScheduleCategories:
         {
            addTooltipResourceKey = "add-multistate-schedule-categories-tooltip";
            removeTooltipResourceKey = "remove-multistate-schedule-categories-tooltip";
            editorInstructionsResourceKey = "add-multistate-schedule-categories-instructions";
            editorTitleResourceKey = "add-multistate-schedule-categories-title";
            tabDisplayNameResourceKey = "multistate-time-clock-schedule-categories";
            break;
         }

         case ModeledSchedule:
         {
            addTooltipResourceKey = "add-model-schedule-tooltip";
            removeTooltipResourceKey = "remove-model-schedule-tooltip";
            editorInstructionsResourceKey = "add-model-schedule-instructions";
            editorTitleResourceKey = "add-model-schedule-title";
            tabDisplayNameResourceKey = "model-schedule-schedule-categories";
            break;
         }
         
         // The three tag kinds share one set of keys. Their tab name key is null, so
         // getTabNameResourceKey returns null for them.
         case BinaryRnetTag:
         case AnalogRnetTag:
         case MultistateRnetTag:
         {
            addTooltipResourceKey = "add-rnet-tag";
            removeTooltipResourceKey = "remove-rnet-tag-tooltip";
            editorInstructionsResourceKey = "";
            editorTitleResourceKey = "add-rnet-tag";
            tabDisplayNameResourceKey = null;
            break;
         }
         
         default:
         {
            // Any kind not listed above ends construction with this exception. A null kind fails
            // even earlier, because switching on a null enum throws NullPointerException.
            throw new RuntimeException("Unknown type: "+editedChoiceType);
         }
      }
   }
   
   private void addChoice()
   {
      if (choiceEditorInteraction == null)
      {
         // Created lazily so that panels that never add a choice do not build one.
         choiceEditorInteraction = new MyChoicesEditorInteraction();
      }
      // The editor drives the dialog through the interaction using the language current at click
      // time. A new choice reaches the list only through the observer callback.
      choiceEditor.addChoiceFromUser(editedChoiceType, internationalizationLord.getCurrentApplicationLanguageInfo(), choiceEditorInteraction);
   }

   private void removeChoices(List<Choice> choicesToRemove)
   {
      // The list is not touched here. Its rows change when the editor calls choicesChanged.
      choiceEditor.removeChoices(editedChoiceType, choicesToRemove);
   }

   private void repopulateChoiceList()
   {
      // Clearing first keeps repeated calls from duplicating rows.
      listModel.removeAllElements();
      List<Choice> choices = choiceEditor.getChoices(editedChoiceType);
      for (Choice choice : choices)
      {
         listModel.addElement(choice);
      }
      choiceList.repaint();
   }

   public void setChoiceEditor(ChoiceEditor choiceEditor)
   {
      // Read before the null check, so the locale is updated even when a null editor is passed.
      currentLocale = internationalizationLord.getCurrentApplicationLanguageInfo().getLocale();
      this.choiceEditor = choiceEditor;
      // With null, no observer is registered and the list keeps its current rows.
      if (choiceEditor != null)
      {
         // Registering before the first fill means changes made after this point reach the list.
         choiceEditor.addChoiceEditorObserver(this, true);
         repopulateChoiceList();
      }
   }

   private List<Choice> getSelectedChoices()
   {
      List<Choice> choices = new ArrayList<Choice>();
      // getSelectedValues returns the selected items in index order. The cast below holds because
      // listModel only ever receives Choice objects from repopulateChoiceList.
      Object[] selectedValues = choiceList.getSelectedValues();
      // When no values are returned, an empty list is passed on rather than null.
      if (selectedValues != null)
      {
         for (int index = 0; index < selectedValues.length; index++)
         {
            Object selectedValue = selectedValues[index];
            choices.add((Choice)selectedValue);
         }
      }
      return choices;
   }

   //**********************************************************************************************
   // Panel accessors and display hooks
   
   public Component getComponent()
   {
      return mainPanel;
   }

   public String getTabNameResourceKey()
   {
      // Null for the tag kinds, as set in initializeText.
      return tabDisplayNameResourceKey;
   }

   /**
    * Stops the editor from notifying this panel after it is closed. It relies on setChoiceEditor
    * having stored a non-null editor.
    */
   public void postDisplay()
   {
      // remove listener
      choiceEditor.removeChoiceEditorObserver(this);
   }

   /**
    * Only the stored locale and the two buttons follow the new language. The list keeps the font
    * chosen in setupUI.
    */
   public void languageInfoChanged(LanguageInfo languageInfo)
   {
      currentLocale = languageInfo.getLocale();
      addButton.languageInfoChanged(languageInfo);
      removeButton.languageInfoChanged(languageInfo);
   }

   //**********************************************************************************************
   // Our Inner-Classes
   
   
   /**
    * UI interaction for when the user wants to add a new choice of the edited type.
    */
   private class MyChoicesEditorInteraction implements ChoiceEditor.AddChoiceInteraction
   {
      /**
       * The error code is not used. msg is shown as given, with a localized title, in a modal
       * dialog over the parent.
       */
      public void displayErrorMessage(String msg, ChoiceEditor.AddChoiceError errorCode)
      {
         LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
         JOptionPane.showMessageDialog(parent, msg, languageInfo.getText("error-report-title"), JOptionPane.ERROR_MESSAGE);
      }

      public void promptForNewName(ChoiceEditor.ChoicePropertyEditor propertyEditor, String valueHeaderText)
      {
         // The dialog title "Add New" and, in the editor, the "Display Name" label are literal
         // text, not resource keys.
         ChoicePropertiesSwingEditor editor = new ChoicePropertiesSwingEditor(propertyEditor, "Add New", valueHeaderText);
         BasicSwingPropertiesEditorDialog dialog = new BasicSwingPropertiesEditorDialog(parent);
         // The dialog opens at 300 by 200 pixels by default.
         dialog.setDefaultSize(300, 200);
         dialog.show(editor);
      }
   }

   /**
    * Editor with an optional display name field and a key value field.
    */
   private class ChoicePropertiesSwingEditor extends AbstractPropertiesSwingEditor<ChoiceEditor.ChoicePropertyEditor>
   {
      // ivar's *******************************************************************************
      private TextSwingEditorField displayNameField;
      /**
       * The header text of this field comes from the caller as valueHeaderText.
       */
      private TextSwingEditorField keyValueField;

      //************************************************************************************************
      // Construction helpers
      
      private ChoicePropertiesSwingEditor(ChoiceEditor.ChoicePropertyEditor propertyEditor, String title, String valueHeaderText)
      {
         super(propertyEditor, title);
         displayNameField = new TextSwingEditorField("Display Name");
         keyValueField = new TextSwingEditorField(valueHeaderText);
      }

      //************************************************************************************************
      // Abstract overrides

      protected JComponent setupUI()
      {
         JPanel uiPanel = new JPanel();
         uiPanel.setLayout(new BoxLayout(uiPanel, BoxLayout.Y_AXIS));
         // The display-name row is added only when the property editor offers that field. The key
         // value field is always shown.
         if (getEditor().getDisplayNameField()!=null)
         {
            uiPanel.add(displayNameField.getComponent());
            uiPanel.add(Box.createVerticalStrut(10));
         }
         uiPanel.add(keyValueField.getComponent());
         uiPanel.add(Box.createVerticalGlue());
         return uiPanel;
      }

      public void aboutToBeDisplayed()
      {
         super.aboutToBeDisplayed();
         if (displayNameField != null)
         {
            // invokeLater defers the focus request until events already queued have run, such as
            // those from showing the dialog.
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  displayNameField.requestFocus();
               }
            });
         }
      }

      protected void populateFields(ChoiceEditor.ChoicePropertyEditor propertyEditor)
      {
         // Binds the Swing fields to the property editor's fields, skipping the display name when
         // the editor has none.
         if (propertyEditor.getDisplayNameField()!=null)
         {
            displayNameField.setTextEditorField(propertyEditor.getDisplayNameField());
         }
         keyValueField.setTextEditorField(propertyEditor.getKeyValueField());
      }
   }

   //**********************************************************************************************
   // ChoiceEditorObserver implementation
   
   public void choicesChanged(ChoiceEditor.UserChoice changedType)
   {
      // Identity comparison is enough for enum constants. Changes to other kinds are ignored.
      if (changedType==editedChoiceType)
      {
         repopulateChoiceList();
      }
   }

   public void allChoicesChanged()
   {
      // Refills the list whatever kind changed.
      repopulateChoiceList();
   }
}

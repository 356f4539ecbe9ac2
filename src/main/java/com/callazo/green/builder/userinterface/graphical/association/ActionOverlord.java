/*
 * Builds and keeps the actions used by the image association dialog and attaches the enabling
 * rules each one needs. Construction only stores collaborators and registers for view
 * notifications. initialize must run next: it loads the activity rules XML under the shared root
 * element, creates the actions, subscribes to selection and overlord changes, then calls
 * enableAppropriatly. Activities registered through add receive the rule subtree selected by their
 * own XPath. Toolbars, menus and panels fetch the built actions through the getters.
 */
package com.callazo.green.builder.userinterface.graphical.association;

import com.callazo.green.builder.common.DOMElementUtility;
import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.foundation.association.Activity;
import com.callazo.green.builder.foundation.association.ActivityWarehouse;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationObservable;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.foundation.association.features.ColorMapFeatures;
import com.callazo.green.builder.foundation.association.interaction.ImageAssociationControlInteraction;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.association.actions.AbstractBuilderAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.AddOverLayImageAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.BorderDetectionAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.ClickToCreateAssociationAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.CloseAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.CreateAssociationAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.CreateManualLabelAssociationOnlyAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.CreateManualNavigationRegionAssociationOnlyAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.CreateManualVariableColorRegionOnlyAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.EditLabelStyleAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.ExportImageAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.ExportOverLayAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.HelpAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.ImportImageAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.ManualOverrideRasterAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.RemoveOverLayAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.RemoveSelectedAssociationsAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.ScaleMergeAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.ShowOriginalAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.ShowResultsAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.ToggleAssociationIndicationAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.ToggleOverlayAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.ToggleReportPropertiesWindowAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.ZoneDetectionTypeColorAssignmentAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.tree.CollapseBranchAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.tree.CollapseTreeAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.tree.ExpandBranchAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.tree.ExpandTreeAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.tree.ShowTreeNodeAliasAction;
import com.callazo.green.builder.userinterface.graphical.association.interaction.SwingAssociationInteractionPrompt;
import com.callazo.green.builder.userinterface.graphical.association.interaction.SwingOpenInteraction;
import com.callazo.green.builder.userinterface.graphical.association.interaction.SwingRemoveAssociationInteraction;
import com.callazo.green.builder.userinterface.graphical.association.interaction.SwingScaleMergeInteraction;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JDialog;

import org.jdom.Element;

/**
 * ActionOverlord controls the main action objects created to interact with the main image association dialog
 */

public class ActionOverlord extends ActivityWarehouse
{
   /**
    * Dialog UI most actions are built from; also the source of the text lookup, overlord, view
    * director and component used here.
    */
   private NodeImageAssociationUI ui;
   /**
    * Passed only to EditLabelStyleAction; the other actions reach the overlord through
    * ui.getOverlord().
    */
   private ImageAssociationOverlord overlord;

   /**
    * Owner dialog handed to the open, merge, removal, border detection, raster override, report
    * window and label style actions.
    */
   private JDialog parent;
   /**
    * Receives this object as a view observer in the constructor and is given to the import and
    * close actions.
    */
   private ImageAssociationControlInteraction interaction;
   /**
    * Taken from ui.getTextLookup() at construction and shared with the prompts and most actions.
    */
   private LanguageInfo lookup;
   private LanguageFontRelations languageFontRelations;

   /**
    * Subtree loaded from the activity rules file; add selects each action's rules from it, and it
    * stays null if the file cannot be read on first load.
    */
   private Element actionElement = null;
   private Element root; // temp element used for parsing XML
   /**
    * Given only to ManualOverrideRasterAction.
    */
   private ImageAssociationModificationObservable modifiedObservable;
   /**
    * Tree pane used by the click-to-create, expand, collapse and alias actions.
    */
   private DatabasePane databasePane;
   private SerializationDirector serializerDirector;
   /**
    * Shared by the import, add-overlay and scale-merge interactions.
    */
   private FileChooserAssistant fileChooserAssistant;

   //Unfortunately there are a LOT of actions. Many of them show up as tool bar buttons and menu items. Others are
   // only used in the scrolling panel itself.  For the moment these are all still stored but you will need to look
   // carefully where they are declared and used.
   private CreateAssociationAction createAssociationAction;
   private RemoveSelectedAssociationsAction removeSelectedAssociationsAction;
   private ZoneDetectionTypeColorAssignmentAction zoneDetectionTypeColorAssignmentAction;
   private ImportImageAction importImageAction;
   private ExportImageAction exportImageAction;
   private AddOverLayImageAction addOverLayImageAction;
   private RemoveOverLayAction removeOverLayAction;
   private ExportOverLayAction exportOverlayAction;
   private ToggleOverlayAction toggleOverlayAction;
   private CreateManualNavigationRegionAssociationOnlyAction createManualNavigationRegionAssociationAction;
   private CreateManualLabelAssociationOnlyAction createManualLabelAssociationOnlyAction;
   private CreateManualVariableColorRegionOnlyAction createManualVariableColorRegionOnlyAction;

   private ScaleMergeAction mergeAction;
   private ToggleAssociationIndicationAction toggleAssociationIndicationAction;
   private BorderDetectionAction boundaryDetectionAction;
   private ShowOriginalAction showOriginalAction;
   private ShowResultsAction showResultsAction;
   private ManualOverrideRasterAction manualOverrideRasterAction;
   private CloseAction closeAction;
   private ClickToCreateAssociationAction clickToCreateAssociationAction;
   private HelpAction helpAction;
   private ToggleReportPropertiesWindowAction toggleReportPropertiesWindowAction;
   private ExpandTreeAction expandTreeAction;
   private ExpandBranchAction expandBranchAction;
   private CollapseTreeAction collapseTreeAction;
   private CollapseBranchAction collapseBranchAction;
   private EditLabelStyleAction editLabelStyleAction;

   /**
    * Only stores collaborators and registers for view notifications; no action exists until
    * initialize or initializeActions runs.
    */
   public ActionOverlord(NodeImageAssociationUI ui, JDialog parent, ImageAssociationControlInteraction interaction,
                         Element root, ImageAssociationModificationObservable modifiedObservable,
                         DatabasePane databasePane, SerializationDirector serializerDirector,
                         FileChooserAssistant fileChooserAssistant, ImageAssociationOverlord overlord,
                         LanguageFontRelations languageFontRelations)
   {
      this.ui = ui;
      this.parent = parent;
      this.interaction = interaction;
      this.root = root;
      this.overlord = overlord;
      this.modifiedObservable = modifiedObservable;
      this.databasePane = databasePane;
      this.serializerDirector = serializerDirector;
      this.fileChooserAssistant = fileChooserAssistant;
      this.languageFontRelations = languageFontRelations;

      this.lookup = ui.getTextLookup();

      // This registration happens at construction, earlier than the selection and overlord
      // observers added in initialize.
      interaction.addViewObserver(this);
   }

   /**
    * Order matters: rules load first so actionElement is in place for later add calls, observers
    * attach once the actions exist, and enableAppropriatly runs after everything is wired.
    */
   public void initialize()
   {
      initializeActivityRules();
      initializeActions();

      // Selection changes and overlord changes both notify this warehouse.
      ui.getOverlord().getSelectionOverlord().addSelectionObserver(this, true);
      ui.getOverlord().addObserver(this, true);

      enableAppropriatly();
   }

   /**
    * Assigns every action field anew, replacing earlier instances if called again; called on its
    * own it skips rule loading and observer registration.
    */
   public void initializeActions()
   {
      // One prompt instance is shared by the six actions that create or edit associations, so they
      // all use the same component and lookup.
      SwingAssociationInteractionPrompt assPrompt =
         new SwingAssociationInteractionPrompt(ui.asComponent(), lookup);
      createAssociationAction = new CreateAssociationAction(ui, assPrompt);
      // Import and add-overlay each get their own open interaction built from the same selection
      // overlord, parent and file chooser; only import also receives the control interaction.
      importImageAction = new ImportImageAction(ui, new SwingOpenInteraction(ui.getOverlord().getSelectionOverlord(),
         parent, fileChooserAssistant, lookup), interaction);
      exportImageAction = new ExportImageAction(ui);
      addOverLayImageAction = new AddOverLayImageAction(ui, new SwingOpenInteraction(ui.getOverlord().getSelectionOverlord(),
         parent, fileChooserAssistant, lookup));
      removeOverLayAction = new RemoveOverLayAction(ui);
      exportOverlayAction = new ExportOverLayAction(ui);
      toggleOverlayAction = new ToggleOverlayAction(ui);
      // Scale merge is the only action given the serializer director.
      mergeAction = new ScaleMergeAction(ui.getTextLookup(), ui.getViewDirector(),
         new SwingScaleMergeInteraction(ui, parent, fileChooserAssistant), serializerDirector);
      boundaryDetectionAction = new BorderDetectionAction(ui.getOverlord(), parent, ui.getTextLookup());
      zoneDetectionTypeColorAssignmentAction = new ZoneDetectionTypeColorAssignmentAction(ui);
      toggleAssociationIndicationAction = new ToggleAssociationIndicationAction(ui);
      removeSelectedAssociationsAction = new RemoveSelectedAssociationsAction(parent, ui,
                 new SwingRemoveAssociationInteraction(ui.asComponent(), lookup));
      showOriginalAction = new ShowOriginalAction(lookup, ui);
      showResultsAction = new ShowResultsAction(lookup, ui);
      manualOverrideRasterAction = new ManualOverrideRasterAction(parent, ui.getOverlord(), ui.getViewDirector(),
                                                                 lookup, modifiedObservable);
      // Close works through the control interaction rather than the UI.
      closeAction = new CloseAction(lookup, interaction);
      clickToCreateAssociationAction = new ClickToCreateAssociationAction(ui, lookup, databasePane, assPrompt);
      // The four tree actions act on the database pane rather than the association UI.
      expandTreeAction = new ExpandTreeAction(lookup, databasePane);
      expandBranchAction = new ExpandBranchAction(lookup, databasePane);
      collapseTreeAction = new CollapseTreeAction(lookup, databasePane);
      collapseBranchAction = new CollapseBranchAction(lookup, databasePane);
      helpAction = new HelpAction(ui);
      toggleReportPropertiesWindowAction = new ToggleReportPropertiesWindowAction(parent, lookup);

      createManualNavigationRegionAssociationAction =
              new CreateManualNavigationRegionAssociationOnlyAction(ui, assPrompt);
      createManualLabelAssociationOnlyAction =
              new CreateManualLabelAssociationOnlyAction(ui, assPrompt);

      createManualVariableColorRegionOnlyAction =
              new CreateManualVariableColorRegionOnlyAction(ui, assPrompt);

      // Only action given the overlord field and the language font relations.
      editLabelStyleAction = new EditLabelStyleAction(ui, parent, lookup, assPrompt, overlord, languageFontRelations);

      // constructed only for its side effects; no reference is kept
      new ShowTreeNodeAliasAction(ui.asComponent(), databasePane);
   }

   /**
    * Reads the rules file from the view builder resource directory and grafts its contents under
    * root, keeping the added element in actionElement for add.
    */
   private void initializeActivityRules()
   {
      File rules = new File(PropertyHelper.getViewBuilderResources(), "node-association-activity-rules.xml");
      // try-with-resources closes the stream whether or not parsing succeeds.
      try (FileInputStream stream = new FileInputStream(rules))
      {
         actionElement = DOMElementUtility.addSubtreeFromStream(root, stream, null);
      }
      catch (IOException e)
      {
         // A missing or unreadable file is only printed; actionElement keeps its earlier value and
         // initialization goes on.
         e.printStackTrace();
      }
   }

   /**
    * This is an overridden method for the add in the Activity warehouse class
    *
    * @param activity the activity to add
    * @return true if the action was successfully added and false otherwise
    */
   @Override
   public boolean add(Activity activity)
   {
      // The cast comes before super.add, so an activity that is not an AbstractBuilderAction
      // throws ClassCastException and is never registered.
      AbstractBuilderAction builderActivity = (AbstractBuilderAction)activity;
      // If the warehouse refuses the activity, no rules are attached and false is returned.
      if (!super.add(activity))
         return false;
      // Each action supplies the XPath of its own rule node inside the loaded rules subtree.
      String xPath = builderActivity.getActivityRulesXPath();
      Element rules = DOMElementUtility.selectSingleNode(actionElement, xPath);
      // Without a matching node the action's rules element is left as it was.
      if (rules != null)
      {
         builderActivity.setEnableRulesElement(rules);
      }
      // True once registered, whether or not a rule node was found.
      return true;
   }

   /**
    * convenience method to check whether an original image is dithered in the image map object
    *
    * @return true if the image is dithered and false otherwise
    */
   @Override
   public boolean isOriginalImageDithered()
   {
      // Reads the flag from the overlord's current image map on each call, so a replaced image map
      // is picked up.
      return ui.getOverlord().getImageMap().isSourceImageDithered();
   }

   /**
    * A call back method that turns off auto select of the click to create action when a color mapping menu is shown
    *
    * @param colorMapFeatures the color mapping feature object that was selected
    */
   public void aboutToShow(ColorMapFeatures colorMapFeatures)
   {
      // Nothing in this class turns auto select back on.
      clickToCreateAssociationAction.enableAutoSelect(false);
   }

   /**
    * @return the click to create tool bar button
    */
   public ClickToCreateAssociationAction getClickToCreateAssociationAction()
   {
      return clickToCreateAssociationAction;
   }

   /**
    * This and every getter below return the instance built by the last initializeActions call, or
    * null before it has run.
    */
   public ToggleOverlayAction getToggleOverlayAction()
   {
      return toggleOverlayAction;
   }

   public ImportImageAction getImportImageAction()
   {
      return importImageAction;
   }

   public ExportImageAction getExportImageAction()
   {
      return exportImageAction;
   }

   public CreateManualNavigationRegionAssociationOnlyAction getCreateManualNavigationRegionAssociationAction()
   {
      return createManualNavigationRegionAssociationAction;
   }

   public CreateManualLabelAssociationOnlyAction getCreateManualLabelAssociationOnlyAction()
   {
      return createManualLabelAssociationOnlyAction;
   }

   public CreateManualVariableColorRegionOnlyAction getCreateManualVariableColorRegionOnlyAction()
   {
      return createManualVariableColorRegionOnlyAction;
   }

   public ManualOverrideRasterAction getManualOverrideRasterAction()
   {
      return manualOverrideRasterAction;
   }

   public RemoveSelectedAssociationsAction getRemoveSelectedAssociationsAction()
   {
      return removeSelectedAssociationsAction;
   }

   public CreateAssociationAction getCreateAssociationAction()
   {
      return createAssociationAction;
   }

   public EditLabelStyleAction getEditLabelStyleAction()
   {
      return editLabelStyleAction;
   }

   public ZoneDetectionTypeColorAssignmentAction getZoneDetectionTypeColorAssignmentAction()
   {
      return zoneDetectionTypeColorAssignmentAction;
   }

   public ExpandBranchAction getExpandBranchAction()
   {
      return expandBranchAction;
   }

   public ExpandTreeAction getExpandTreeAction()
   {
      return expandTreeAction;
   }

   public CollapseBranchAction getCollapseBranchAction()
   {
      return collapseBranchAction;
   }

   public CollapseTreeAction getCollapseTreeAction()
   {
      return collapseTreeAction;
   }

   public CloseAction getCloseAction()
   {
      return closeAction;
   }

   public ToggleAssociationIndicationAction getToggleAssociationIndicationAction()
   {
      return toggleAssociationIndicationAction;
   }

   /**
    * Returns the BorderDetectionAction held in boundaryDetectionAction.
    */
   public BorderDetectionAction getBoundaryDetectionAction()
   {
      return boundaryDetectionAction;
   }

   public HelpAction getHelpAction()
   {
      return helpAction;
   }

   public ToggleReportPropertiesWindowAction getToggleReportPropertiesWindowAction()
   {
      return toggleReportPropertiesWindowAction;
   }

   public ShowOriginalAction getShowOriginalAction()
   {
      return showOriginalAction;
   }

   public ShowResultsAction getShowResultsAction()
   {
      return showResultsAction;
   }

   public AddOverLayImageAction getAddOverLayImageAction()
   {
      return addOverLayImageAction;
   }

   public RemoveOverLayAction getRemoveOverLayAction()
   {
      return removeOverLayAction;
   }

   public ExportOverLayAction getExportOverlayAction()
   {
      return exportOverlayAction;
   }


   /**
    * Returns the ScaleMergeAction held in mergeAction, the action built with the serializer
    * director.
    */
   public ScaleMergeAction getMergeAction()
   {
      return mergeAction;
   }
}

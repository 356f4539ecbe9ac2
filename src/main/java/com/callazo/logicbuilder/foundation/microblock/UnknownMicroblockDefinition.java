/*
 * Stands in as the definition for a microblock whose library cannot be found. The constructor
 * fills the base definition with fixed placeholder values, stores the application context, and
 * then builds a read-only panel that explains the situation to the user. Editor creation and the
 * help ID both yield null. Any attempt to derive a new definition throws. The panel text names the
 * missing definition and the application, which it takes from the stored context.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.StaticTextEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.StaticCompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.StaticXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.XData;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.SimpleLayoutDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is a special microblock definition used when no definition
 * can be found for a microblock.
 *
 */
public class UnknownMicroblockDefinition extends MicroblockDefinitionInstance {
   /**
    * Used only to get the application name for the panel text, so it must be assigned before the
    * panel rows are built.
    */
   private Foundation.ApplicationContext applicationContext;

   public UnknownMicroblockDefinition(String definitionName, ImmutableProperty defaultProperties, Foundation.ApplicationContext applicationContext) {
      // The placeholder XData embeds the definition name, so a name of "pump" gives
      // "[unknown-definition-pump]". Version info is fixed at format 1 and the current
      // LogicBuilder version. The restriction level is Undefined, whose display text marks it as
      // illegal.
      super(definitionName, "unknown-microblock-definition", "???", defaultProperties, new ArrayList<>(),
            new SimpleLayoutDefinition(), "unknown-menu-image.png", new WellKnownProperties(), null, null,
            new StaticXData("[unknown-definition-" +definitionName+"]"), new StaticCompiledDefinition("/defs/cbs/m$unknown"),
            new ArrayList<>(), new MicroblockDefinitionFlags(true, true,
            true, true, false, false, false, false, false, false, false,
            false, false, MicroblockCategory.Unknown, false), Collections.emptyList(),
            Collections.emptyList(), new Rectangle(),
            new StaticDefinitionVersionInfo(1, LogicBuilderVersion.CURRENT_LOGIC_BUILDER_VERSION), false, new ArrayList<>(),
            new ArrayList<>(), Collections.emptyList(), new ArrayList<>(),
            null, RestrictionLevel.Undefined, new ArrayList<>(), null, Collections.EMPTY_LIST, Collections.EMPTY_LIST);

      // Assigned after super returns and before initializeEditorDefinitionPieces, which calls
      // getApplicationName on it. Swapping these two steps would dereference a null context.
      this.applicationContext = applicationContext;

      initializeEditorDefinitionPieces();
   }

   /**
    * Appends a single BlankPanelPiece to the inherited editorDefinitionPieces and fills its row
    * list with static text and spacers. The list is handed to the piece before any rows are added.
    * The lines name the missing definition, say other microblocks remain editable, and use the
    * application name twice.
    */
   private void initializeEditorDefinitionPieces() {
      List<EditorDefinitionPiece> rows = new ArrayList<>();
      BlankPanelPiece blankPanelPiece = new BlankPanelPiece(rows);
      this.editorDefinitionPieces.add(blankPanelPiece);
      rows.add(new StaticTextEditorPiece("The library for this microblock (" + this.definitionName + ") is "
            + "missing.", false, false, null));
      rows.add(new VerticalSpacerEditorPiece());
      rows.add(new StaticTextEditorPiece("You can still edit other microblocks and save the control program.", false,
            false, null));
      rows.add(new StaticTextEditorPiece("This unknown microblock cannot be edited, but it will be saved correctly.",
            false, false, null));
      rows.add(new StaticTextEditorPiece("However, " + applicationContext.getApplicationName() + " cannot compile this"
            + " control program for use in modules until the correct library is installed.", false, false, null));
      rows.add(new VerticalSpacerEditorPiece());
      rows.add(new StaticTextEditorPiece("This may be caused by obtaining the control program from a different " +
            "version/installation of " + applicationContext.getApplicationName()
            + ".", false, false, null));
   }

   /**
    * Returns null whatever the arguments, so callers get no editor for an unknown microblock and
    * must cope with a null result.
    */
   @Override
   public DefinitionableEditor createEditor(LogicList destinationLogicList, Definitionable editedThing,
                                            UndoList undoLord, EditorInteraction interaction, Modifiable modifiable,
                                            ValueSetIdentifier valueSetIdentifier) {
      return null;
   }

   /**
    * Uses a fixed preview image key for every unknown definition.
    */
   @Override
   public String getPreviewImageResourceKey() {
      return "unknown-preview.png";
   }

   /**
    * No help entry exists, so null is returned.
    */
   @Override
   public String getHelpID() {
      return null;
   }

   /**
    * Accepts the full set of definition parts but ignores them and always throws a
    * RuntimeException, so deriving a new definition from an unknown one fails at runtime.
    */
   public MicroblockDefinition createMicroblockDefinition(String definitionName, String displayNameResourceKey,
                                                          Property defaultProperties, List<EditorDefinitionPiece> editorDefinitionComponents,
                                                          LayoutDefinition layoutDefinition, String menuImageResourceKey,
                                                          WellKnownProperties wellKnownProperties, XData xData,
                                                          CompiledDefinition compiledDefinition,
                                                          List<VisibleProperty> visibleProperties,
                                                          MicroblockDefinitionFlags flags,
                                                          List<CompiledProperty> compiledProperties,
                                                          List<MetricProperty> metricProperties,
                                                          Rectangle compiledBoundsOffsets,
                                                          DefinitionVersionInfo definitionVersionInfo,
                                                          boolean hasEikonEquivalent,
                                                          List<GQLProperty> pathTranslations,
                                                          List<EditOrderField> editOrderFields,
                                                          List<PropertyAssociation> propertyAssociations,
                                                          List<Path> duplicatedEditorProperties,
                                                          String defaultReferenceName,
                                                          RestrictionLevel restrictionLevel,
                                                          List<BACnetObject> protocolMappableProperties,
                                                          ComparableProperties comparableProperties,
                                                          List<EquipmentClassification> allowedEquipmentClassifications) {
      throw new RuntimeException("This doesn't make sense. You shouldn't be trying to edit a definition that is unknown.");
   }

   /**
    * Grants use for any context. The parameter shadows the stored field and is not read.
    */
   @Override
   public boolean hasPermissionToUse(Foundation.ApplicationContext applicationContext) {
      return true;
   }
}

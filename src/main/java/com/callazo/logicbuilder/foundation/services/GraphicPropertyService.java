/*
 * Collects the graphic properties of a control program and turns them into editors and test setup
 * code. addPropertyForGraphic finds a microblock by id, either in the control program's logic
 * block or in the logic block of the last multiblock in the given parent list. It then matches the
 * microblock to a visible property of its definition, by path or by ViewBuilder control, and
 * appends a GraphicProperty to the program's GraphicInfo. GraphicInfo keeps these properties in
 * insertion order, finds them by microblock plus path or control, and emits test setup code for
 * each. The editor factories pass a GraphicInfo and its owner to the editor classes, and only
 * microblocks with an empty multiblock heritage get an editor.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.VisibleProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GraphicPropertyService
{

 /**
  * Only microblocks carry graphic properties; any other object gives false, and so does null,
  * because instanceof is false for null.
  */
 public boolean hasGraphicProperties( Object targetObject )
 {
  return targetObject instanceof Microblock;
 }

 public GraphicPropertiesForMicroblockEditor createGraphicPropertyEditorForMicroblock( ControlProgram controlProgram, Microblock microblock, List<Multiblock> multiblockHeritage, LanguageInfo microblockLanguage )
 {
  // Passes the control program as both the Modifiable and the LockedFromUser, together with its
  // own GraphicInfo.
  return createGraphicPropertyEditorForMicroblock( controlProgram.getGraphicInfo(), controlProgram, controlProgram, microblock, multiblockHeritage, microblockLanguage );
 }

 public GraphicPropertiesForMicroblockEditor createGraphicPropertyEditorForMicroblock( GraphicInfo rootInfo,
                                                                                       Modifiable modifiable,
                                                                                       LockedFromUser lockedFromUser,
                                                                                       Microblock microblock,
                                                                                       List<Multiblock> multiblockHeritage,
                                                                                       LanguageInfo microblockLanguage )
 {
  // A non-empty heritage means the microblock sits under at least one multiblock; no editor is
  // built then and the caller gets null, so callers must check for it.
  if( !multiblockHeritage.isEmpty() )
   return null;
  else
   return new GraphicPropertiesForMicroblockEditor( rootInfo, modifiable, lockedFromUser, microblock, multiblockHeritage, microblockLanguage );
 }

 public GraphicPropertiesForControlProgramEditor createGraphicPropertyEditorForControlProgram( ControlProgram controlProgram, LanguageInfo controlProgramLanugage )
 {
  return new GraphicPropertiesForControlProgramEditor( controlProgram, controlProgramLanugage );
 }

 /**
  * Null-safe equality: two nulls are equal, a null and a non-null are not, and otherwise the first
  * argument's equals decides.
  */
 public static boolean areEqual( Object o1, Object o2 )
 {
  if( o1 != null )
   return o1.equals( o2 );
  else
  {
   if( o2 == null )
    return true;
   else
    return false;
  }
 }

 /**
  * One graphic binding of a microblock, keyed by either a path with attribute or a ViewBuilder
  * control name. It also holds the editor type, the display name resource key, the multiblock
  * chain the microblock sits under, and an optional overriding GQL expression and comment. Only
  * the comment can change after construction, and only from within this package.
  */
 public static class GraphicProperty implements TestSetupGenerator
 {
  private Path path;
  private Microblock microblock;
  private EditorType type;
  private String viewBuilderControl;
  private String displayNameResourceKey;
  /**
   * The last entry is the multiblock whose logic block holds the microblock, since
   * addPropertyForGraphic looks the microblock up there.
   */
  private List<Multiblock> multiblockHeritage;
  private boolean isCommon;
  private String overridenGqlExpression;
  private String comment;

/**
 * Template for one generated setup call; {0} is the test foundation name, and {1} to {5} are
 * source fragments that generateTestSetupCode has already quoted or set to the literal null.
 */
private static final String FORMAT = "{0}.createPropertyForGraphics( controlProgram, {1}, {2}, {3}, {4}, {5} );\n";

  public GraphicProperty( Microblock microblock, Path path, EditorType type, String viewBuilderControl, String displayNameResourceKey, List<Multiblock> multiblockHeritage, boolean isCommon, String overridenGqlExpression, String comment )
  {
   this.comment = comment;
   this.viewBuilderControl = viewBuilderControl;
   this.overridenGqlExpression = overridenGqlExpression;
   this.microblock = microblock;
   this.displayNameResourceKey = displayNameResourceKey;
   this.path = path;
   this.type = type;
   this.multiblockHeritage = multiblockHeritage;
   this.isCommon = isCommon;
  }

  public Microblock getMicroblock()
  {
   return microblock;
  }

  public String getDisplayNameResourceKey()
  {
   return displayNameResourceKey;
  }

  public Path getPath()
  {
   return path;
  }

  public EditorType getType()
  {
   return type;
  }

  public String getViewBuilderControl()
  {
   return viewBuilderControl;
  }

  public String getComment()
  {
   return comment;
  }

  void setComment( String comment )
  {
   this.comment = comment;
  }

  public List<Multiblock> getMultiblockHeritage()
  {
   return this.multiblockHeritage;
  }

  public boolean isCommon()
  {
   return isCommon;
  }

  public String getOverridenGqlExpression()
  {
   return this.overridenGqlExpression;
  }

  /**
   * Compares this instance to the other instance, otherGraphic, and returns true if they are equivalent.
   */
  public boolean isEquivalent( GraphicProperty otherGraphic )
  {
   // The first five fields use null-safe equals, the display name key is compared with == and the
   // microblocks with == on their unique IDs; any mismatch returns before the heritage lists are
   // read.
   boolean result = areEqual( otherGraphic.path, path ) &&
       areEqual( otherGraphic.type, type ) &&
       areEqual( otherGraphic.overridenGqlExpression, overridenGqlExpression ) &&
       areEqual( otherGraphic.viewBuilderControl, viewBuilderControl ) &&
       areEqual( otherGraphic.comment, comment ) &&
       otherGraphic.isCommon == isCommon &&
       otherGraphic.displayNameResourceKey == displayNameResourceKey &&
       otherGraphic.microblock.getUniqueID() == microblock.getUniqueID();

   if( !result )
    return false;

   if( otherGraphic.multiblockHeritage.size() != multiblockHeritage.size() )
    return false;

   // heritages lists are identical in size. Check each entry.
   result = true;
   // Stops at the first pair whose reference names differ; order matters, so the same multiblocks
   // in a different order are not equivalent.
   for( int index = 0; result && index < multiblockHeritage.size(); index++ )
   {
    Multiblock thisMultiblock = multiblockHeritage.get( index );
    Multiblock otherMultiblock = otherGraphic.multiblockHeritage.get( index );
    result = thisMultiblock.getReferenceName().equals( otherMultiblock.getReferenceName() );
   }

   return result;
  }

  public void generateTestSetupCode( String testFoundationName, String logicBlockName, GeneratorInteraction interaction, LogicBlock parentLogicBlock )
  {
   // A String array, so each slot holds a ready-made Java source fragment for MessageFormat.
   Object[] arguments = new String[ 6 ];

   String microblockVariableName = interaction.getVariableName( getMicroblock() );

   arguments[ 0 ] = testFoundationName;
   arguments[ 1 ] = microblockVariableName;
   arguments[ 2 ] = "null";

   // third parameter: path with attribute (defines a value object)
   if( path == null )
    arguments[ 3 ] = "null";
   else
    arguments[ 3 ] = "new PathInstance( \"" + path.getPath() + "\", \"" + path.getAttribute() + "\" )";

   // fourth parameter: ViewBuilder control name.
   if( viewBuilderControl == null )
    arguments[ 4 ] = "null";
   else
    arguments[ 4 ] = "\"" + viewBuilderControl + "\"";

   // last parameter: comment
   if( comment == null )
    arguments[ 5 ] = "null";
   else
   {
    String outputComments = TestGeneratorService.escapePropertyString( comment, interaction.getLineIndentionString() );
    arguments[ 5 ] = "\"" + outputComments + "\"";
   }

   // For test foundation tf, microblock variable mb, a path whose getPath() is p and whose
   // attribute is a, with no control and no comment, this yields tf.createPropertyForGraphics(
   // controlProgram, mb, null, new PathInstance( "p", "a" ), null, null ); followed by a newline.
   String result = MessageFormat.format( FORMAT, arguments );
   // The indent is prepended after formatting, so it lands at the start of the generated line.
   result = interaction.getLineIndentionString() + result;
   interaction.addString( result );
  }

  public String toString()
  {
   StringBuffer buff = new StringBuffer();

   // The microblock must be non-null here. Optional fields appear only when set, while the name
   // key and common flag are always appended, e.g. Microblock: m1  VB Control: 'c'  Name Key: 'k'
   // Is Common: false.
   buff.append( "Microblock: " ).append( microblock.getReferenceName() );

   if( overridenGqlExpression != null )
    buff.append( "  Overridden GQL: '" ).append( overridenGqlExpression ).append( '\'' );

   if( path != null )
    buff.append( "  Path: '" ).append( path ).append( '\'' );

   if( type != null )
    buff.append( "  Type: '" ).append( type ).append( '\'' );

   if( viewBuilderControl != null )
    buff.append( "  VB Control: '" ).append( viewBuilderControl ).append( '\'' );

   if( comment != null )
    buff.append( "  Comment: '" ).append( comment ).append( '\'' );

   buff.append( "  Name Key: '" ).append( displayNameResourceKey ).append( '\'' );

   buff.append( "  Is Common: " ).append( isCommon );

   return buff.toString();
  }
 }

 /**
  * Ordered list of a control program's graphic properties, plus free-form comments.
  * getGraphicProperties returns the list itself, so callers such as addPropertyForGraphic append
  * to it directly.
  */
 public static class GraphicInfo implements TestSetupGenerator
 {
  private List<GraphicProperty> graphicProperties = new ArrayList<GraphicProperty>();
  private String comments;

  public GraphicInfo()
  {
  }

  public List<GraphicProperty> getGraphicProperties()
  {
   return graphicProperties;
  }
  
  public String getComments()
  {
   return comments;
  }

  public void setComments( String comments )
  {
   this.comments = comments;
  }

  /**
   * Skips properties already present. GraphicProperty does not override equals, so contains checks
   * identity, and an equivalent but distinct instance is still added.
   */
  public void addAll( List<GraphicProperty> propertiesToAdd )
  {
   Iterator<GraphicProperty> iterator = propertiesToAdd.iterator();
   while( iterator.hasNext() )
   {
    GraphicProperty graphicProperty = iterator.next();
    if( !graphicProperties.contains( graphicProperty ) )
     graphicProperties.add( graphicProperty );
   }
  }

  /**
   * The copy shares the microblock, path and type objects but gets its own heritage list, so later
   * changes to one heritage list do not reach the other; unlike addAll, it makes no duplicate
   * check.
   */
  public GraphicProperty addCopy( GraphicProperty graphicProperty )
  {
   GraphicProperty copy = new GraphicProperty( graphicProperty.microblock, graphicProperty.path, graphicProperty.type,
       graphicProperty.viewBuilderControl, graphicProperty.displayNameResourceKey, new ArrayList<Multiblock>( graphicProperty.multiblockHeritage ), graphicProperty.isCommon, graphicProperty.overridenGqlExpression, graphicProperty.comment );
   graphicProperties.add( copy );

   return copy;
  }

  /**
   * Returns the first property whose microblock is the same instance and whose control name equals
   * the given one, or null if none matches; viewBuilderControl must be non-null because equals is
   * called on it.
   */
  public GraphicProperty getGraphicProperty( Microblock microblock, String viewBuilderControl )
  {
   Iterator<GraphicProperty> iterator = graphicProperties.iterator();
   while( iterator.hasNext() )
   {
    GraphicProperty graphicProperty = iterator.next();
    if( graphicProperty.getMicroblock() == microblock && viewBuilderControl.equals( graphicProperty.getViewBuilderControl() ) )
     return graphicProperty;
   }
   return null;
  }
  /**
   * The same first-match search keyed by path; a property with a null path never matches, and a
   * null path argument throws.
   */
  public GraphicProperty getGraphicProperty( Microblock microblock, Path path )
  {
   Iterator<GraphicProperty> iterator = graphicProperties.iterator();
   while( iterator.hasNext() )
   {
    GraphicProperty graphicProperty = iterator.next();
    if( graphicProperty.getMicroblock() == microblock && path.equals( graphicProperty.getPath() ) )
     return graphicProperty;
   }
   return null;
  }

public void generateTestSetupCode( String testFoundationName, String logicBlockName, GeneratorInteraction interaction, LogicBlock parentLogicBlock )
  {
   if( !(comments == null || comments.equals( "" )) )
   {
   }

   // Emits one setup line per property, in list order.
   Iterator<GraphicProperty> iterator = graphicProperties.iterator();
   while( iterator.hasNext() )
   {
    GraphicProperty graphicProperty = iterator.next();
    graphicProperty.generateTestSetupCode( testFoundationName, logicBlockName, interaction, parentLogicBlock );
   }
  }
 }

 /**
  * Returns true only when both the microblock and a matching visible property are found; on either
  * failure it prints a message and adds nothing. The property is appended with no duplicate check
  * and with isCommon false, and the parent list itself is stored rather than a copy.
  */
 public boolean addPropertyForGraphic( Path path,
                                       String editorTypeName,
                                       String viewBuilderControl,
                                       String microblockReferenceName,
                                       long id,
                                       ControlProgram controlProgram,
                                       List<Multiblock>  multiblockParents,
                                       String comment )
 {
  Microblock microblock = null;

  // With no parents, the id is resolved in the control program's own logic block; otherwise it is
  // resolved in the logic block of the last parent in the list.
  if( multiblockParents.isEmpty() )
   microblock = controlProgram.getLogicBlock().getMicroblock( id );
  else
  {
   Multiblock multiblock = multiblockParents.get( multiblockParents.size() - 1 );
   microblock = multiblock.getLogicBlock().getMicroblock( id );
  }

  if( microblock == null )
  {
   System.out.println( "Failed to locate microblock for graphic property. path: " + path + " Editor Type: " + editorTypeName + " ViewBuilder Contro: " + viewBuilderControl + " Microblock Reference Name: " + microblockReferenceName + " ( " + id + " ) Multiblock Path: " + multiblockParents.toString() );
   return false;
  }

  EditorType type = null;
  // A null editor type name leaves the type null instead of looking it up.
  if( editorTypeName != null )
   type = EditorType.getEditorType( editorTypeName );

  VisibleProperty visibleProperty = null;
  // A path takes precedence, and the ViewBuilder control is used for lookup only when path is
  // null; in that case the control must be non-null.
  if( path != null )
   visibleProperty = getVisibleProperty( microblock,path );
  else
   visibleProperty = getVisibleProperty( microblock,viewBuilderControl );

  String displayNameResourceKey = null;

  if( visibleProperty != null )
  {
   // The display name key and the overriding GQL expression come from the matched visible
   // property, not from the caller.
   displayNameResourceKey = visibleProperty.getDisplayNameResourceKey();
   GraphicProperty graphicProperty = new GraphicProperty( microblock, path, type, viewBuilderControl, displayNameResourceKey, multiblockParents, false, visibleProperty.getOverriddenGqlExpression(), comment );
   controlProgram.getGraphicInfo().getGraphicProperties().add( graphicProperty );
  }
  else
  {
   System.out.println( "no visible property for " + microblockReferenceName + " ( " + id + " ) " + path + " " + viewBuilderControl );

   return false;
  }

  return true;
 }


 /**
  * Linear search of the definition's visible properties that ends at the first one whose path
  * equals soughtPath, or returns null if none does; the cast assumes the microblock's definition
  * is a MicroblockDefinition.
  */
 private VisibleProperty getVisibleProperty( Microblock microblock, Path soughtPath )
  {
   MicroblockDefinition microblockDefinition = (MicroblockDefinition) microblock.getDefinition();

   List<VisibleProperty> visibleProperties = microblockDefinition.getVisibleProperties();
   VisibleProperty visibleProperty = null;

   for( Iterator<VisibleProperty> iterator = visibleProperties.iterator(); iterator.hasNext() && visibleProperty == null; )
   {
    visibleProperty = iterator.next();
    if( !soughtPath.equals( visibleProperty.getPath() ) )
     visibleProperty = null;
   }
   return visibleProperty;
  }

 /**
  * The same first-match search as above, keyed by ViewBuilder control name.
  */
 private VisibleProperty getVisibleProperty( Microblock microblock, String viewBuilderControl )
 {
  MicroblockDefinition microblockDefinition = (MicroblockDefinition) microblock.getDefinition();

  List<VisibleProperty> visibleProperties = microblockDefinition.getVisibleProperties();
  VisibleProperty visibleProperty = null;

  for( Iterator<VisibleProperty> iterator = visibleProperties.iterator(); iterator.hasNext() && visibleProperty == null; )
  {
   visibleProperty = iterator.next();
   if( !viewBuilderControl.equals( visibleProperty.getViewBuilderControl() ) )
    visibleProperty = null;
  }
  return visibleProperty;
 }


}

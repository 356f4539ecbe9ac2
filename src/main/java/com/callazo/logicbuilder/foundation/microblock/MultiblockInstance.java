/*
 * Represents a multiblock placed in a logic list. Its inner logic block is read through the
 * definition, so all instances of one definition share it. Secure, zn-signature and unlockable
 * flags are read from string property values parsed as booleans. The secure flag decides the
 * shape's base colour and ranks first in the minimum version. The instance can also write Java
 * test-setup source for itself and its inner logic block, and compare itself with another
 * multiblock by properties, location, reference name and inner logic list.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListCompareInteraction;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.ShapeInformation;
import com.callazo.logicbuilder.foundation.shape.SimpleLayoutDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Point;
import java.text.MessageFormat;

/**
 * Implements a multiblock as an instance of a microblock.
 */
public class MultiblockInstance extends MicroblockInstance implements Multiblock, RestrictedMicroblock {
	/**
	 * Base colours of the shape layout: this one when the secure property is false, SECURE_COLOR
	 * when it is true.
	 */
	private static final Color UNSECURE_COLOR = new Color( 60, 48, 80 );
	private static final Color SECURE_COLOR = new Color( 0, 148, 255 );
	public static final Path SECURITY_PATH = new PathInstance( 
			"DIR[@reference-name='logic-builder']/BOOL[@reference-name='secure']",
			"value"
		);
	/**
	 * Held only in memory, not as a property, and false until setRestriction is called.
	 */
	private boolean restricted = false;
	/**
	 * Placeholders follow the argument order in generateNewMultiblockCode: {0}{1} variable name
	 * and index, {2} test foundation name, {3} reference name, {4} logic block expression, {5} and
	 * {6} location x and y.
	 */
	private static final String NEW_MULTIBLOCK_DECLARATION_FORMAT = "Multiblock {0}{1} = {2}.addNewMultiblock( controlProgram, \"{3}\", {4}, controlProgram.getUndoLord(), new Point( {5}, {6} ), controlProgram, true, true, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo() );\n";
	private static final String MULTIBLOCK_DEFINITION_VARIABLE_NAME = "multiblockDefinition";
	private static final String BEGIN_INNARDS_FORMAT = "{0}//Begin multiblock innards ( {1}{2} )\n";
	private static final String MULTIBLOCK_INNARDS_FORMAT = "{0}MultiblockDefinition multiblockDefinition{1} = (MultiblockDefinition) {2}{3}.getDefinition();\n\n";
	private static final String END_INNARDS_FORMAT = "{0}//End multiblock innards ( {1}{2} )\n";
	/**
	 * {0} indentation, {1} test foundation name, {2}{3} multiblock variable name and index, {4}
	 * name of the enclosing logic block.
	 */
	private static final String REFRESH_RECEPTACLES = "{0}{1}.refreshMultiblockReceptacles( {2}{3}, controlProgram, {4} );\n\n";

	
	
	/**
	 * Creates this MultiblockInstance object.
	 * @param microblockDefinition the definition of this.
	 * @param defaultValueSetIdentifier - the default value set identifier of this.
	 */
	MultiblockInstance( MicroblockDefinition microblockDefinition, ValueSetIdentifier defaultValueSetIdentifier) {
		super( microblockDefinition, defaultValueSetIdentifier );
	}
	
	
	
	/**
	 * Gets the logic block that is part of this microblock. This is shared between the instance and the definition.
	 * @return - the logic block that is part of this microblock.
	 */
	public LogicBlock getLogicBlock() {
		// The cast holds because a multiblock instance is built from a MultiblockDefinition, which
		// owns the logic block.
		MultiblockDefinition multiblockDefinition = (MultiblockDefinition) getDefinition();
		return multiblockDefinition.getLogicBlock();
	}
	
	
	
	public String toString() {
		return "Multiblock '" + getReferenceName() + "' (" + getDefinitionName() + ")";
	}
	

	
	/**
	 * Determines if this is a multiblock microblock.
	 * @return - true given this is a multi block microblock.
	 */
	public boolean isMultiblock() {
		return true;
	}
	
	/**
	 * Determines if this instance is locked from the user, which is the case when the zn-save rules are overridden.
	 * @return {@code true} given the zn-save rules are overridden for this instance.
	 */
	public boolean isLockedFromUser(){
		// Any value other than "true" (ignoring case), including a missing value, leaves the
		// instance unlocked.
		return znRulesAreOverridden();
	}
	
	public boolean znRulesAreOverridden() {
		return getBooleanProperty( ZN_SIGNATURE_PATH );
	}
	
	public boolean isUnlockable() {
		return getBooleanProperty( IS_UNLOCKABLE_PATH );
	}

	public boolean isSecure() {
		// Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
		// an unset property counts as not secure.
		String value = getPropertyValue( SECURITY_PATH, getDefaultValueSetIdentifier() );
		
		return Boolean.parseBoolean( value );
	}



	public boolean isRestricted() {
		return restricted;
	}

	public void setRestriction(boolean restricted) {
		this.restricted = restricted;		
	}
	

	/**
	 * Recolours the layout definition first, then refreshes receptacles and the image cache so the
	 * cached image shows the new colour.
	 */
	public void securityChanged() {
		Color color = isSecure() ? SECURE_COLOR : UNSECURE_COLOR;
		
		( (SimpleLayoutDefinition) shapeLayout.getDefinition() ).setBaseColor( color );
		updateReceptaclesAndImageCache( getDefaultValueSetIdentifier() );
	}
	
	/**
	 * Reapplies the security colour whenever shape information is replaced, so a new layout
	 * reflects the current secure flag without a call to securityChanged.
	 */
	public void setShapeInformation( ShapeInformation shapeInformation ) {
		super.setShapeInformation( shapeInformation );
		
		Color color = isSecure() ? SECURE_COLOR : UNSECURE_COLOR;
		( (SimpleLayoutDefinition) shapeLayout.getDefinition() ).setBaseColor( color );
	}

	

	/**
	 * Gets the boolean that is inside the property reference to the path.
	 * @param path - the complete property path to get the boolean from.
	 * @return - the value of the given boolean.
	 */
	private boolean getBooleanProperty( Path path ) {
		// Reads from the default value set of the overrides, so values set only for another value
		// set are not seen here.
		String value = getPropertyValue( path, propertyOverrides.getDefaultValueSetIdentifier() );
		
		return Boolean.valueOf( value );
	}
	

	@Override
	public float getMinimumVersionForRestrictedMicroblock() {
		// A fixed value that does not depend on this instance's properties.
		return 8;
	}
	
	
	/**
	 * The first true flag wins: secure gives 6.1, else zn-overridden gives 2.3, else the
	 * definition decides. A block that is both secure and zn-overridden gives 6.1.
	 */
	public float getMinimumVersion() {
		float version;
		if( isSecure() ) {
			version = 6.1f;
		} else if( znRulesAreOverridden() ) {
			version = 2.3f;
		} else {
			MultiblockDefinition multiblockDefinition = (MultiblockDefinition) getDefinition();
			version = multiblockDefinition.getMinimumVersion();
		}
		
		return version;
	}



	@Override
	public void generateTestSetupCode( String testFoundationName, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction, LogicBlock parentLogicBlock ) {
		String multiblockVariableName;
		
		if( interaction.isSelected( this, parentLogicBlock ) ) {
			multiblockVariableName = "selectedMultiblock"; 
		} else {
			
			multiblockVariableName = "multiblock";
		}
		
		// The index is read before being incremented, so nested multiblocks written by the
		// recursive call get higher numbers. With "multiblock" at index 2, this block is declared
		// as multiblock2 and the next one as multiblock3.
		int microblockInstance = interaction.getVariableIndex( multiblockVariableName );
		
		interaction.incrementVariableIndex( multiblockVariableName );
		
		String microblockIndexAsString = Integer.toString( microblockInstance );
		
		// Coordinates and the index are passed as strings, so MessageFormat prints them as given
		// rather than with locale grouping, such as 1200 becoming "1,200".
		generateNewMultiblockCode( multiblockVariableName, testFoundationName, logicBlockName, interaction, microblockIndexAsString );
		
		String[] beginInnardsArguments = new String[] { interaction.getLineIndentionString(), multiblockVariableName, microblockIndexAsString };
		String prefix = MessageFormat.format( BEGIN_INNARDS_FORMAT, (Object[] ) beginInnardsArguments );
		
		interaction.addString( prefix );
		// The inner code is indented one level deeper and the level is restored before the end
		// marker, so the begin and end comments line up.
		interaction.incrememntIndentionLevel();
		
		int definitionIndex = interaction.getVariableIndex( MULTIBLOCK_DEFINITION_VARIABLE_NAME );
		interaction.incrementVariableIndex( MULTIBLOCK_DEFINITION_VARIABLE_NAME );
		
		String[] innardsArguments = new String[] { interaction.getLineIndentionString(), Integer.toString( definitionIndex ), multiblockVariableName, microblockIndexAsString };
		String innards = MessageFormat.format( MULTIBLOCK_INNARDS_FORMAT, (Object[] ) innardsArguments );
		
		interaction.addString( innards );
		
		// The inner logic block is written recursively, using "multiblock2.getLogicBlock()" as its
		// logic block expression so nested declarations attach to this multiblock.
		getLogicBlock().generateTestSetupCode( testFoundationName, multiblockVariableName + microblockIndexAsString + ".getLogicBlock()", interaction, getLogicBlock() );
		
		interaction.decrememntIndentionLevel();
		
		String[] endInnardsArguments = new String[] { interaction.getLineIndentionString(), multiblockVariableName, microblockIndexAsString };
		String endInnards = MessageFormat.format( END_INNARDS_FORMAT, (Object[] ) endInnardsArguments );
		
		interaction.addString( endInnards );
		
		String[] refreshReceptaclesArguments = new String[] { interaction.getLineIndentionString(), testFoundationName, multiblockVariableName, microblockIndexAsString, logicBlockName };
		String refreshReceptacles = MessageFormat.format( REFRESH_RECEPTACLES, (Object[] ) refreshReceptaclesArguments );
		
		// The receptacle refresh is emitted after the inner code, so the generated program
		// refreshes only once the inner logic block has been built.
		interaction.addString( refreshReceptacles );
	}
	


	private void generateNewMultiblockCode( String multiblockVariableName, String testFoundationName, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction, String microblockIndexAsString ) {
		Point point = getLocation();
		String argument [] = new String [] { multiblockVariableName, microblockIndexAsString, testFoundationName, getReferenceName(), logicBlockName, Integer.toString( point.x ), Integer.toString( point.y ) };
		String result = MessageFormat.format( NEW_MULTIBLOCK_DECLARATION_FORMAT, (Object[]) argument );
		
		result = interaction.getLineIndentionString() + result;
		
		interaction.addString( result );
	}

	@Override
	public boolean equals( Microblock microblock, boolean ignoreLocation, boolean ignoreReferenceName, boolean ignoreDefinitionForMultiblock ) {
		if( !microblock.isMultiblock() ) {
			return false;
		}
		
		if( !arePropertiesEqual( microblock ) ) { 
			return false;
		}
		
		// The check is one-way: it rejects only when this block is secure and the other is not.
		if( isSecure() && !( (MultiblockInstance) microblock ).isSecure() ) {
			return false;
		}
		
		if( !ignoreReferenceName ) {
			if( !microblock.getReferenceName().equals( getReferenceName() ) ) {
				return false;
			}
		}
		
		if( !ignoreLocation ) {
			if( !microblock.getLocation().equals( getLocation() ) ) {
				return false;
			}
		}
		
		ComparatorInteraction comparatorInteraction = new ComparatorInteraction();
		
		// The start point is (0, 0) for both lists; the result comes only from the callbacks
		// recorded in comparatorInteraction.
		Utility.compareLogicLists( getLogicBlock().getLogicList(), ( (Multiblock) microblock ).getLogicBlock().getLogicList(), new Point( 0,0 ), comparatorInteraction );
		
		return comparatorInteraction.areEqual;
	}
	
	
	/**
	 * Implements a comparator interaction for this class. Keeps track of successes and failures.
	 */
	private class ComparatorInteraction implements LogicListCompareInteraction {
		/**
		 * Starts false, and each callback overwrites it, so the result is whichever of sucess or
		 * reportMismatch was called last; with no callback at all the blocks count as unequal.
		 */
		boolean areEqual;

		@Override
		public void reportMismatch( String mismatch ) {
			areEqual = false;
		}

		@Override
		public void sucess() {
			areEqual = true;
		}
	}
}

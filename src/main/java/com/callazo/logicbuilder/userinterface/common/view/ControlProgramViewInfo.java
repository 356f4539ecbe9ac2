package com.callazo.logicbuilder.userinterface.common.view;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockNavigator;
import com.callazo.logicbuilder.foundation.interfaces.Debuggable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.validation.BasicControlProgramPropertyValidation;
import com.callazo.logicbuilder.foundation.validation.ValidationObservable;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Information about the current state of a Control Program.  This information
 * persists even if the high level UI components are being initialized or
 * destroyed and reinitialized.
 */
public class ControlProgramViewInfo implements Debuggable {
	/**
	 * The Control Program being shown
	 */
	private ControlProgram controlProgram;
	
	/**
	 * The Language Info for this Control Program
	 */
	private LanguageInfo controlProgramLanguageInfo;
	
	/**
	 * The Value Set Identifier for this Control Program Info
	 */
	private ValueSetIdentifier valueSetIdentifier;
	
	/**
	 * Navigator for the hierarchy of Multiblocks within this Control Program
	 */
	private MultiblockNavigator multiblockNavigator;
	
	/**
	 * The Multiblock View Info for each Multiblock in this Control Program
	 */
	private HashMap<Multiblock, LogicBlockViewInfo> multilbockViewInfo = new HashMap<Multiblock, LogicBlockViewInfo>();
	
	/**
	 * The validation delegate that is used to look for Control Program property changes	
	 */
	private BasicControlProgramPropertyValidation controlProgramPropertyValidation;
	
	/**
	 * Object that is used to observe interesting events
	 */
	private ValidationObservable validationObservable;
	
	/**
	 * Construct a new Control Program View Info for the given Control Program
	 * 
	 * @param controlProgram				the Control Program to display
	 * @param valueSetIdentifier			the Value Set Identifier to use with this Control Program
	 * @param serviceDirector				the Service Director to use with the Multiblock Navigator
	 * @param validationObservable			the Validation Observable to use with the Control Program 
	 * 											Property Validation
	 */
	public ControlProgramViewInfo(ControlProgram controlProgram,
			ValueSetIdentifier valueSetIdentifier,
			ServiceDirector serviceDirector,
			ValidationObservable validationObservable) {
		this.controlProgram = controlProgram;
		// The language info is read once from the value set identifier here; later calls to
		// setValueSetIdentifier do not refresh it, so the two setters must be kept in step by the
		// caller.
		this.controlProgramLanguageInfo = valueSetIdentifier.getLanguageInfo();
		this.valueSetIdentifier = valueSetIdentifier;
		
		// The root block's view info is handed to the navigator as its user data, so
		// getCurrentViewInfo returns it until a Multiblock is stepped into.
		LogicBlockViewInfo currentLogicBlockViewInfo = new LogicBlockViewInfo(controlProgram.getLogicBlock());
		multiblockNavigator = new MultiblockNavigator(controlProgram, serviceDirector, currentLogicBlockViewInfo);
		
		// This must follow the navigator's creation, because setCurrentScrolledPosition goes
		// through getCurrentViewInfo, which reads from the navigator.
		setCurrentScrolledPosition(new Point(0, 0));
		
		this.validationObservable = validationObservable;
		// The validation delegate is held until aboutToBeRemoved calls finished on it; replacing
		// this field without finishing the old one would leave it running.
		controlProgramPropertyValidation = 
			new BasicControlProgramPropertyValidation(controlProgram, this.validationObservable);
	}
	
	/**
	 * @see com.callazo.logicbuilder.foundation.MultiblockNavigator#canStepOut()
	 */
	public boolean canStepOut() {
		return multiblockNavigator.canStepOut();
	}
	
	/**
	 * @see com.callazo.logicbuilder.foundation.MultiblockNavigator#stepOutOfMultiblock(ValueSetIdentifier, LanguageInfo)
	 */
	public void stepOutOfMultiblock() {
		// The step-out calls pass the stored language info rather than one from the value set, so
		// a language set through setControlProgramLanguageInfo is the one used.
		multiblockNavigator.stepOutOfMultiblock(getValueSetIdentifier(), controlProgramLanguageInfo);
	}
	
	/**
	 * @see com.callazo.logicbuilder.foundation.MultiblockNavigator#stepOutToControlProgram(ValueSetIdentifier, LanguageInfo)
	 */
	public void stepOutToControlProgram() {
		multiblockNavigator.stepOutToControlProgram(getValueSetIdentifier(), controlProgramLanguageInfo);
	}
	
	/**
	 * @see com.callazo.logicbuilder.foundation.MultiblockNavigator#stepOutToMultiblock(Multiblock, ValueSetIdentifier, LanguageInfo)
	 */
	public void stepOutToMultiblock(Multiblock destinationMultiblock) {
		multiblockNavigator.stepOutToMultiblock(destinationMultiblock, getValueSetIdentifier(), 
				controlProgramLanguageInfo);
	}
	
	/**
	 * @see com.callazo.logicbuilder.foundation.MultiblockNavigator#stepIntoMultiblock(Multiblock, Object)
	 */
	public void stepIntoMultiblock(Multiblock multiblock) {
		// View info is cached per Multiblock, so stepping back into the same Multiblock restores
		// its scroll, zoom and expansion rather than starting fresh.
		LogicBlockViewInfo infoLogicBlock = multilbockViewInfo.get(multiblock);
		if (infoLogicBlock == null) {
			infoLogicBlock = new LogicBlockViewInfo(multiblock.getLogicBlock());
			multilbockViewInfo.put(multiblock, infoLogicBlock);
		}
		multiblockNavigator.stepIntoMultiblock(multiblock, infoLogicBlock);
	}
	
	/**
	 * Set the Current Scrolled Position for the current LogicBlockViewInfo.  This method
	 * is simply a convenient way of doing <CODE>getCurrentViewInfo().setScrollPosition(pt)</CODE>.
	 * 
	 * @param scrolledPosition				the scrolled position to set
	 */
	public void setCurrentScrolledPosition(Point scrolledPosition) {
		getCurrentViewInfo().setScrollPosition(scrolledPosition);
	}
	
	/**
	 * Return the Current LogicBlockViewInfo
	 * 
	 * @return the current LogicBlockViewInfo
	 */
	public LogicBlockViewInfo getCurrentViewInfo() {
		// The cast holds because every user data object given to the navigator in this class is a
		// LogicBlockViewInfo.
		return (LogicBlockViewInfo) multiblockNavigator.getCurrentUserData();	
	}
	
	/**
	 * Return the LogicBlock being viewed.  This is a convenient way of doing
	 * <CODE>multiblockNavigator.getCurrentLogicBlock()</CODE>.
	 * 
	 * @return the LogicBlock being viewed
	 */
	public LogicBlock getCurrentLogicBlock() {
		return multiblockNavigator.getCurrentLogicBlock();
	}
	
	/**
	 * Return the Control Program associated with this info.
	 * 
	 * @return the Control Program
	 */
	public ControlProgram getControlProgram() {
		return this.controlProgram;
	}
	
	/**
	 * Return the LanguageInfo for the current ControlProgram.
	 * @return the LanguageInfo for the current Control Program.
	 */
	public LanguageInfo getControlProgramLanguageInfo() {
		return controlProgramLanguageInfo;
	}
	
	/**
	 * Set the LanguageInfo for the current ControlProgram.
	 * @param languageInfo the LanguageInfo to stored for the current ControlProgram.
	 */
	public void setControlProgramLanguageInfo(LanguageInfo languageInfo) {
		this.controlProgramLanguageInfo = languageInfo;
	}
	
	/**
	 * Return the value set identifier
	 * @return the value set identifier
	 */
	public ValueSetIdentifier getValueSetIdentifier() {
		return valueSetIdentifier;
	}
	
	/**
	 * Set the value set identifier
	 * @param identifier the value set identifier
	 */
	public void setValueSetIdentifier(ValueSetIdentifier identifier) {
		valueSetIdentifier = identifier;
	}
	
	/**
	 * Return the Locale for this ControlProgram.
	 * @return the Locale for this ControlProgram.
	 */
	public Locale getLocale() {
		// Throws if the language info has been set to null.
		return controlProgramLanguageInfo.getLocale();
	}
	
	/**
	 * Return the ControlProgramPropertyValidation for this Control Program
	 * 
	 * @return the ControlProgramPropertyValidation for this Control Program
	 */
	public BasicControlProgramPropertyValidation getControlProgramPropertyValidation() {
		return controlProgramPropertyValidation;
	}
	
	/**
	 * @see Debuggable#getDebugInfo()
	 */
	@Override
	public String getDebugInfo() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getControlProgram().getTitle()).append("\n");
		buffer.append("Locale: ").append(getControlProgramLanguageInfo().getLocale()).append("\n");
		// Assumes both the language info and its font are non-null; a null from either throws
		// here.
		buffer.append("Font: ").append(getControlProgramLanguageInfo().getFont().getName()).append("\n");
		ValueSetIdentifier valueSetId = getValueSetIdentifier();
		// The value set identifier can be set to null through the setter, so it is guarded here,
		// unlike the language info.
		String valueSetName = (valueSetId == null) ? "null" : valueSetId.getName();
		buffer.append("Value Set: ").append(valueSetName).append("\n");
		buffer.append(getCurrentViewInfo().getDebugInfo());
		return buffer.toString();
	}
	
	/**
	 * Return the object used to observe interesting events
	 * @return the object used to observe interesting events
	 */
	public ValidationObservable getValidationObservable() {
		return validationObservable;
	}
	
	public List<Multiblock> getMultiblockPath() {
		return multiblockNavigator.getAncestry();
	}
	
	/**
	 * @return current multiblock, or null if there is none.
	 */
	public Multiblock getCurrentMultiblock() {
		return multiblockNavigator.getCurrentMultiblock();
	}
	
	/**
	 * Indicates that the ControlProgramViewInfo is about to be removed
	 * and any held resources should be released.
	 */
	public void aboutToBeRemoved() {
		// Must be called before this object is dropped so the validation delegate can release what
		// it holds.
		controlProgramPropertyValidation.finished();
	}
}

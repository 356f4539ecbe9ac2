/*
 * Assembles a headless logic system from a foundation and an internationalization lord. One action
 * executor, built with the undo registry and undo operation factories, is shared by the reference
 * object factory and the symbol insertion listener adapters. The API object factory is created
 * after the executor and selection factory, so both receive it later through initialize; these two
 * calls must run before the system is used. The selection and active logic listener managers are
 * headless singletons, while control program, symbol insertion and paste events get their own
 * managers.
 */
package com.callazo.addonsupport.logicbuilder.impl.headless;

import com.callazo.addonsupport.logicbuilder.LogicSystem;
import com.callazo.addonsupport.logicbuilder.impl.ListenerManagerContainer;
import com.callazo.addonsupport.logicbuilder.impl.ListenerManagerContainerFactory;
import com.callazo.addonsupport.logicbuilder.impl.LogicApiObjectFactoryFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramListenerProxy;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ReferenceObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.ControlProgramActionExecutor;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.ControlProgramFileServices;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.symbol.PasteListenerManagerImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.symbol.SymbolInsertionListenerAdapterFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.symbol.SymbolInsertionListenerManagerImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.DisablingUndoListRegistryFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.UndoListOperationFactory;
import com.callazo.addonsupport.logicbuilder.impl.headless.listeners.HeadlessActiveLogicListenerManager;
import com.callazo.addonsupport.logicbuilder.impl.headless.listeners.HeadlessSelectionChangedListenerManager;
import com.callazo.addonsupport.logicbuilder.impl.language.LanguageManagerImpl;
import com.callazo.addonsupport.logicbuilder.impl.selection.FastThreadSafeList;
import com.callazo.addonsupport.logicbuilder.impl.selection.SelectionImplFactory;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.EditorInteractionAdapter;

import org.jetbrains.annotations.NotNull;

public class HeadlessLogicSystemFactory
{
	@NotNull
	public LogicSystem create(@NotNull Foundation foundation, @NotNull InternationalizationLord internationalizationLord)
	{
		ControlProgramActionExecutor controlProgramActionExecutor = new ControlProgramActionExecutor(new DisablingUndoListRegistryFactory(), new UndoListOperationFactory());
		ReferenceObjectFactory referenceObjectFactory = new ReferenceObjectFactory(controlProgramActionExecutor);
		// Editor interaction uses the default adapter, which is also passed to the API object
		// factory below.
		EditorInteraction editorInteraction = new EditorInteractionAdapter();
		SelectionImplFactory selectionImplFactory = new SelectionImplFactory();
		ControlProgramFileServices fileServices = new HeadlessControlProgramFileServices(foundation.getServiceDirector(), internationalizationLord);
		// UsefulObjects bundles the objects this call builds; only its logicApiObjectFactory is
		// used here.
		LogicApiObjectFactoryFactory.UsefulObjects usefulObjects = new LogicApiObjectFactoryFactory().create(foundation, internationalizationLord, editorInteraction, selectionImplFactory, fileServices, referenceObjectFactory);
		ControlProgramListenerProxy controlProgramListenerProxy = new ControlProgramListenerProxy(foundation.getControlProgramLord(), new FastThreadSafeList<>(), referenceObjectFactory);
		ListenerManagerContainerFactory listenerManagerContainerFactory = new ListenerManagerContainerFactory();
		// One adapter factory serves both the symbol insertion and the paste listener managers.
		SymbolInsertionListenerAdapterFactory listenerAdapterFactory = new SymbolInsertionListenerAdapterFactory(usefulObjects.logicApiObjectFactory, controlProgramActionExecutor);
		ListenerManagerContainer listenerManagerContainer = listenerManagerContainerFactory.create(HeadlessSelectionChangedListenerManager.SINGLETON, controlProgramListenerProxy, HeadlessActiveLogicListenerManager.SINGLETON, new SymbolInsertionListenerManagerImpl(listenerAdapterFactory), new PasteListenerManagerImpl(listenerAdapterFactory));
		// Uses the same reference object factory, so the references it returns share the single
		// action executor built above.
		HeadlessControlProgramManager controlProgramManager = new HeadlessControlProgramManager(referenceObjectFactory, internationalizationLord, foundation.getServiceDirector(), foundation.getControlProgramLord());
		LanguageManagerImpl languageManager = new LanguageManagerImpl();
		// These calls must run after the API object factory exists and before the system is
		// returned, because both objects were constructed without it.
		controlProgramActionExecutor.initialize(usefulObjects.logicApiObjectFactory);
		selectionImplFactory.initialize(usefulObjects.logicApiObjectFactory);
		return new HeadlessLogicSystem(controlProgramManager, languageManager, listenerManagerContainer);
	}
}

/*
 * Gives add-ons a control program manager that works without an editor window. New programs come
 * from the new service, and files are read through the native compiled serializer; each resulting
 * foundation program is wrapped by the reference object factory. Loading checks the open
 * interaction for fatal errors and turns them into an IOException whose message joins every error
 * message in the current application locale. With no UI there is no active program or logic, so
 * those queries return placeholder references. The list of open programs comes from the control
 * program lord.
 */
package com.callazo.addonsupport.logicbuilder.impl.headless;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramManager;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicReference;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ReferenceObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.UnrealControlProgramReference;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.UnrealLogicReference;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.BasicFileInSerializerInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.NewService;
import com.callazo.logicbuilder.userinterface.common.swing.BasicSerializeErrorInteraction;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class HeadlessControlProgramManager implements ControlProgramManager
{
	@NotNull private ReferenceObjectFactory referenceObjectFactory;
	@NotNull private InternationalizationLord internationalizationLord;
	@NotNull private ServiceDirector serviceDirector;
	@NotNull private ControlProgramLord controlProgramLord;

	public HeadlessControlProgramManager(@NotNull ReferenceObjectFactory referenceObjectFactory, @NotNull InternationalizationLord internationalizationLord, @NotNull ServiceDirector serviceDirector, @NotNull ControlProgramLord controlProgramLord)
	{
		this.referenceObjectFactory = referenceObjectFactory;
		this.internationalizationLord = internationalizationLord;
		this.serviceDirector = serviceDirector;
		this.controlProgramLord = controlProgramLord;
	}

	@NotNull
	public ControlProgramReference createNew()
	{
		NewService newService = serviceDirector.getService(NewService.class);
		// The internationalization lord supplies both the language services and the current
		// language info for the new program.
		ControlProgram controlProgram = newService.createNewControlProgram(internationalizationLord, internationalizationLord.getCurrentApplicationLanguageInfo(), false, Foundation.getTemplateMarker());
		return referenceObjectFactory.create(controlProgram);
	}

	@NotNull
	public ControlProgramReference open(@NotNull File file) throws IOException
	{
		NativeCompiledSerializer serializer = getFileSerializer();
		NativeSerializer.NativeInSerializerInteraction openInteraction = new BasicFileInSerializerInteraction(internationalizationLord.getCurrentApplicationLanguageInfo());
		// The program is read first and checked for fatal errors only afterwards, so a file that
		// yields a program can still be rejected below.
		ControlProgram controlProgram = serializer.serializeInSpecificFile(file, true, openInteraction, internationalizationLord, SerializationContext.EndUser);
		// The cast succeeds because BasicFileInSerializerInteraction is a
		// BasicSerializeErrorInteraction; it holds the errors collected while reading.
		reportInteractionErrors((BasicSerializeErrorInteraction)openInteraction);
		return referenceObjectFactory.create(controlProgram);
	}

	private NativeCompiledSerializer getFileSerializer()
	{
		FileSerializationService fileSerializationService = serviceDirector.getService(FileSerializationService.class);
		return fileSerializationService.getSerializerForClass(NativeCompiledSerializer.class);
	}

	@NotNull
	public ControlProgramReference getActiveControlProgram()
	{
		// Each call returns a new placeholder reference rather than a shared one.
		return new UnrealControlProgramReference();
	}

	@NotNull
	public LogicReference getActiveLogic()
	{
		return new UnrealLogicReference();
	}

	@NotNull
	public List<ControlProgramReference> getOpenControlPrograms()
	{
		// Wraps a copy of the lord's list into a newly collected list, so later opens or closes do
		// not change the result. Each call also creates new reference objects.
		return controlProgramLord.getCopyOfControlPrograms().stream().map(referenceObjectFactory::create).collect(Collectors.toList());
	}

	private void reportInteractionErrors(BasicSerializeErrorInteraction errorInteraction) throws IOException
	{
		// Non-fatal errors are ignored, so a load that produces only warnings still succeeds.
		if (errorInteraction.hasFatalErrors())
		{
			throw new IOException(generateErrorMessage(errorInteraction.getErrors()));
		}
	}

	private String generateErrorMessage(ErrorList errors)
	{
		Locale locale = internationalizationLord.getCurrentApplicationLanguageInfo().getLocale();
		// For example, two errors with messages A and B produce the exception message "A, B".
		return errors.asList().stream().map(errorHolder -> errorHolder.getMessage(locale)).collect(Collectors.joining(", "));
	}
}

/*
 * Saves and closes control programs without a user interface. Saving writes the wrapped foundation
 * program through the native compiled serializer, which is fetched from the service director,
 * using a quiet interaction built for the current application language. Closing hands the program
 * to the close service with a new add-on close interaction. Both save overloads go through
 * saveInternal; the one-argument form first requires that the program already has a file.
 */
package com.callazo.addonsupport.logicbuilder.impl.headless;

import com.callazo.addonsupport.logicbuilder.impl.controlprogram.CloseInteractionForAddOns;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.ControlProgramFileServices;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.BasicQuietNativeOutFileSerializerInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.services.CloseControlProgramService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HeadlessControlProgramFileServices implements ControlProgramFileServices
{
	@NotNull private ServiceDirector serviceDirector;
	@NotNull private InternationalizationLord internationalizationLord;

	public HeadlessControlProgramFileServices(@NotNull ServiceDirector serviceDirector, @NotNull InternationalizationLord internationalizationLord)
	{
		this.serviceDirector = serviceDirector;
		this.internationalizationLord = internationalizationLord;
	}

	@Override
	public void save(@NotNull ControlProgramImpl controlProgram) throws IOException
	{
		File file = controlProgram.getFile();
		// A program that was never saved has no file, so this fails with an IOException instead of
		// passing null to the serializer.
		if (file == null)
		{
			throw new IOException("This Control Program has not been saved yet and has no file specified.");
		}
		saveInternal(controlProgram, file);
	}

	@Override
	public void save(@NotNull ControlProgramImpl controlProgram, @NotNull File file) throws IOException
	{
		saveInternal(controlProgram, file);
	}

	@SuppressWarnings("deprecation")
	public void saveInternal(@NotNull ControlProgramImpl controlProgram, @Nullable File file) throws IOException
	{
		NativeSerializer.NativeOutFileSerializerInteraction saveInteraction = new BasicQuietNativeOutFileSerializerInteraction(internationalizationLord.getCurrentApplicationLanguageInfo(), controlProgram.getControlProgram());
		NativeCompiledSerializer outSerializer = getFileSerializer();
		// Serializes the wrapped foundation program, not the wrapper, into the given file. Any
		// IOException from the serializer propagates to the caller.
		outSerializer.serializeOutToSpecificFile(file, controlProgram.getControlProgram(), saveInteraction, internationalizationLord, "End User");
	}

	private NativeCompiledSerializer getFileSerializer()
	{
		// The serializer is looked up again on every save rather than cached, so it reflects
		// whatever the service director currently provides.
		FileSerializationService fileSerializationService = serviceDirector.getService(FileSerializationService.class);
		return fileSerializationService.getSerializerForClass(NativeCompiledSerializer.class);
	}

	@Override
	public void close(@NotNull ControlProgramImpl controlProgram)
	{
		CloseControlProgramService closeControlProgramService = serviceDirector.getService(CloseControlProgramService.class);
		// Each close gets a new add-on close interaction, and null is passed as the third
		// argument.
		closeControlProgramService.close(controlProgram.getControlProgram(), new CloseInteractionForAddOns(), null, internationalizationLord);
	}
}

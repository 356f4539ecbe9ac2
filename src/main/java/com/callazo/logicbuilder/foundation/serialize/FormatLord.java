/*
 * Builds one instance of each file serializer and stores them in a map keyed by each object's
 * concrete runtime class. `initialize` must run before any lookup, because the constructor leaves
 * the map empty. `initialize` reads the image-painting service from the service director and
 * shares it with the compiled and native-compiled serializers. The optional Xeikon serializer is
 * also handed to the native-compiled serializer. Callers then fetch a serializer with
 * `getSerializer` by its exact class, or walk all of them with `iterator`.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.ResourceLookup;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledConstants;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.GenerateImagesService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Creates the available serializers and keeps them keyed by their class.
 */
public class FormatLord
{
	/**
	 * Holds one entry per serializer class; a second serializer of the same class would replace
	 * the first.
	 */
	private HashMap<Type, Object> serializers;


	public FormatLord()
	{
		this.serializers = new HashMap<Type, Object>();
	}

	/**
	 * Called once after construction, since the constructor leaves the map empty and every lookup
	 * before then returns null.
	 */
	public void initialize(ServiceDirector services, PatternLord patternCube, Librarian librarian,
				ResourceLookup resourceLookup, LanguageFontRelations languageRelations,
				GlyphLord glyphLord, ControlProgramLord controlProgramLord,
				Foundation.ApplicationContext appContext)
	{
		GenerateImagesService imagePainting = services.getService(GenerateImagesService.class);

		NativeSerializer nativeSerializer = new NativeSerializer(NativeFormatConstants.SERIALIZER_INFO, services, patternCube,
					librarian, languageRelations, glyphLord, controlProgramLord, appContext);

		// Stays null unless the Eikon import feature is supported; it is still passed to the
		// native-compiled serializer in that null state.
		XeikonSerializer xeikonSerializer = null;
		if (Feature.ImportFromEikonForWebCTRL.isSupported())
			xeikonSerializer = new XeikonSerializer(services, patternCube, librarian,
					resourceLookup, languageRelations, glyphLord, controlProgramLord, appContext);

		CompiledSerializer compiledFormat = new CompiledSerializer(CompiledFormatConstants.SERIALIZER_INFO,
					imagePainting, services, appContext, librarian.getChoiceLord());

		NativeCompiledSerializer nativeCompiledFormat = new NativeCompiledSerializer(NativeCompiledConstants.SERIALIZER_INFO,
					services, patternCube, librarian, resourceLookup, languageRelations,
					imagePainting, glyphLord, controlProgramLord, xeikonSerializer, appContext);
		// Insertion order has no effect on later iteration, because the map is a HashMap.
		addSerializer(nativeCompiledFormat);

		addSerializer(nativeSerializer);
		addSerializer(compiledFormat);
		// When the feature is off this passes null, and `addSerializer` drops it, so no Xeikon
		// entry exists.
		addSerializer(xeikonSerializer);
		addSerializer(new SymbolSerializer(SymbolFormatConstants.SERIALIZER_INFO, services, patternCube,
					librarian, languageRelations, glyphLord, controlProgramLord, appContext));
	}

	/**
	 * Keys by `getClass()`, so a lookup must use the exact concrete class and not a supertype or
	 * interface.
	 */
	private void addSerializer(Object serializer)
	{
		if (serializer != null)
			serializers.put(serializer.getClass(), serializer);
	}

	@SuppressWarnings("unchecked")
	public <T> T getSerializer(Class<T> serializerClass)
	{
		// Returns null for any class that was never registered, including a superclass of a
		// registered serializer.
		return (T) serializers.get(serializerClass);
	}

	/**
	 * Yields the serializers in HashMap order, which is not the order they were added.
	 */
	public Iterator<? extends Object> iterator()
	{
		return this.serializers.values().iterator();
	}
}

/*
 * Walks every microblock in a control program's logic list, including multiblocks, and hands
 * chosen well-known text properties to a visitor. Four visitors reuse that walk: one collects
 * distinct texts, one swaps texts for "@"-prefixed resource keys, one remaps stored values through
 * a map, and one replaces "@" keys with a single locale's text. After insertion, each supported
 * locale gets a list of key/value pairs for the keys written, and NativeFileAssistant writes one
 * resource per locale. Every property write goes through a PropertyDisplayedFieldEditor built from
 * the shared displayedFieldEditorInfo set up in the constructor.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.ResourceLord;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.BasicMultistateTextEditor;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitorWithMultiblocks;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.resources.Resource;
import com.callazo.logicbuilder.foundation.resources.nativefiles.NativeFileAssistant;
import com.callazo.logicbuilder.foundation.resources.nativefiles.ResourceKeyValue;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class manages getting all of the localized strings, extracting them from the control program, updating them,
 * putting them back in, and generating all of the NativeFile resources.
 */
public class InternationalizedResourceAssistant implements DesignTimeEnabled
{
    /**
     * Definition names treated as multistate value microblocks; only these get their state_text
     * array visited and remapped state by state.
     */
    private static final List<String> MULTISTATE_MBS = Arrays.asList("m$bmsvpx1", "m$bmsvpx2", "m$bmsvsx1", "m$bmsvsx2", "m$bmsclockx1");

    private ControlProgram controlProgram;
    private ServiceDirector serviceDirector;
    /**
     * Shared by native file generation and removeAllButOneLanguage, so both read and write
     * resources the same way.
     */
    private NativeFileAssistant nativeFileAssistant = new NativeFileAssistant();
    private DisplayedFieldEditorInfo displayedFieldEditorInfo;

    public InternationalizedResourceAssistant(ControlProgram controlProgram, ServiceDirector serviceDirector, EditorInteraction editorInteraction)
    {
        this.controlProgram = controlProgram;
        this.serviceDirector = serviceDirector;
        // Built once and reused by every visitor each time it creates a property editor.
        displayedFieldEditorInfo = DisplayedFieldEditorInfo.create(editorInteraction, controlProgram, true, null);
    }

    public ControlProgram getControlProgram()
    {
        return controlProgram;
    }

    /*
     * Get each piece of text that is localizable from the control program.  This just returns the hard coded
     * strings, or the resource keys.
     */
    public Collection<String> getLocalizableText()
    {
        // With no program the result is null, not an empty collection, so callers must check for
        // it.
        if (controlProgram == null)
            return null;

        ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        ReadInternationalizedVisitor visitor = new ReadInternationalizedVisitor();
        // Passing true skips display name, property page, inactive and active text and MSV state
        // text, so only description, alarm text and alarm return-to-normal text are gathered.
        visitLocalizedTextFields(controlProgram.getLogicBlock().getLogicList(), visitor, valueSetIdentifier, true);

        // Texts appear in the order the walk first meets them; repeats were dropped by addText.
        return visitor.localedText;
    }

    //Creates a list of all of the text located on the program.  Does not allow duplicates.
    private class ReadInternationalizedVisitor implements InternationalizedVisitor
    {
        private List<String> localedText = new ArrayList<String>();

        public void visitingMicroblockProperty(LogicList logicList, Microblock microblock, Path path, String propVal)
        {
            addText(propVal);
        }

        public void addText(String value)
        {
            // A linear contains check keeps the list distinct while preserving first-seen order.
            if (!localedText.contains(value))
                localedText.add(value);
        }
    }

    /*
     * A manager that assists in getting the localized strings and resource keys for each piece of text found on
     * the control program.
     */
    public interface InternationalizedStringManager
    {
        public StringInfo getStringInfo(String txt);
        public StringInfo getStringInfoFromKey(String key);
        public List<Locale> getSupportedLocales();
    }

    /*
     * A simple holder for the resource key and the localized string values.  Used by the InternationalizedStringManager.
     */
    public interface StringInfo
    {
        public String getResourceKey();
        public String getLocalizedText(Locale locale);
    }

    /*
     * Insert the resource keys into the control program, and then generate the NativeFile resources for the used keys.
     */
    public void insertLocalizedText(InternationalizedStringManager stringManager)
    {
        if (controlProgram == null)
            return;

        ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        InsertInternationalizedVisitor visitor = new InsertInternationalizedVisitor(stringManager, valueSetIdentifier);
        visitLocalizedTextFields(controlProgram.getLogicBlock().getLogicList(), visitor, valueSetIdentifier, true);

        // This runs after the walk, so only keys actually written into the program reach the
        // files; every supported locale still gets a resource, even one with no entries.
        generateNativeFiles(stringManager, visitor.usedKeys);
    }
    
    //Visits each visitable property, and adds the correct resource key
    private class InsertInternationalizedVisitor implements InternationalizedVisitor
    {
        private InternationalizedStringManager stringManager;
        private List<String> usedKeys = new ArrayList<String>();
        private ValueSetIdentifier valueSetIdentifier;

        InsertInternationalizedVisitor(InternationalizedStringManager stringManager, ValueSetIdentifier valueSetIdentifier)
        {
            this.valueSetIdentifier = valueSetIdentifier;
            this.stringManager = stringManager;
        }

        public void visitingMicroblockProperty(LogicList logicList, Microblock microblock, Path path, String propVal)
        {
            // The manager is asked by the current text; null means the text is unknown and the
            // property is left unchanged.
            StringInfo stringInfo = stringManager.getStringInfo(propVal);
            if (stringInfo != null)
            {
                // The "@" prefix marks the value as a resource key reference, which
                // removeAllButOneLanguage relies on; for example, a key ALARM_1 is stored as
                // "@ALARM_1".
                String resourceKey = "@"+stringInfo.getResourceKey();
                // A fresh editor is created for each property, and the cast requires the
                // definition to return a PropertyDisplayedFieldEditor.
                PropertyDisplayedFieldEditor editor = (PropertyDisplayedFieldEditor)
                            microblock.getMicroblockDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo,
                                    logicList, microblock, controlProgram.getUndoLord(), serviceDirector, valueSetIdentifier);
                editor.setPropertyValue(path, resourceKey);
                // The bare key, without "@", is recorded so generateNativeFiles can look it up
                // with getStringInfoFromKey.
                addUsedKey(stringInfo.getResourceKey());
            }
        }

        private void addUsedKey(String value)
        {
            if (!usedKeys.contains(value))
                usedKeys.add(value);
        }
    }

    /*
     * Replaces each property value (and each multistate state text) found in the given map with its remapped
     * resource key.
     */
    public void remapResourceKeys(Map<String, String> remappedResources)
    {
        if (controlProgram == null)
            return;

        ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        ConflictsInternationalizedVisitor visitor = new ConflictsInternationalizedVisitor(remappedResources, valueSetIdentifier);
        // Passing false widens the walk to display name, property page, active and inactive text
        // and MSV state text as well.
        visitLocalizedTextFields(controlProgram.getLogicBlock().getLogicList(), visitor, valueSetIdentifier, false);
    }

    /**
     * Values are looked up exactly as stored, and anything not in the map is left as it is.
     */
    private class ConflictsInternationalizedVisitor implements InternationalizedVisitor
    {
        private List<String> usedKeys = new ArrayList<String>();
        private Map<String, String> remappedResources;
        private ValueSetIdentifier valueSetIdentifier;

        ConflictsInternationalizedVisitor(Map<String, String> remappedResources, ValueSetIdentifier valueSetIdentifier)
        {
            this.valueSetIdentifier = valueSetIdentifier;
            this.remappedResources = remappedResources;
        }

        public void visitingMicroblockProperty(LogicList logicList, Microblock microblock, Path path, String propVal)
        {
            String resourceKey = null;
            // An MSV state text property packs several states into one string, so each state's
            // base text is remapped on its own rather than the whole value.
            if (isMsvMicroblock(microblock) && isStateTextProperty(path))
            {
                resourceKey = handleStateText(propVal);
            }
            else
            {
                // The whole value must match a map key; with an entry "@A" mapped to "@B", a
                // property holding "@A" becomes "@B".
                resourceKey = remappedResources.get(propVal);
                addUsedKey(resourceKey);
            }
            // For state text, the rebuilt string from handleStateText is written back whenever it
            // is non-null, even if no state was remapped.
            if (resourceKey != null)
            {
                PropertyDisplayedFieldEditor editor = (PropertyDisplayedFieldEditor)
                            microblock.getMicroblockDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo,
                                    logicList, microblock, controlProgram.getUndoLord(), serviceDirector, valueSetIdentifier);
                editor.setPropertyValue(path, resourceKey);
            }
        }

        private String handleStateText(String propertyValue)
        {
            BasicMultistateTextEditor editor = new BasicMultistateTextEditor(true, propertyValue, 100);
            for (int i=0; i<editor.getSize(); i++)
            {
                BasicMultistateTextEditor.StateText stateText = editor.getStateText(i);
                // Only the base text of a state is matched against the map, not its extra field.
                String resourceKey = remappedResources.get(stateText.getBaseText());
                addUsedKey(resourceKey);
                if (resourceKey != null)
                    stateText.update(stateText.isEnabled(), resourceKey, stateText.getMultistateExtraField().getValueOfCurrentChoice());
            }
            // All states, including untouched ones, are reassembled into one multistate string.
            return editor.buildResults().getMultistateText();
        }

        private void addUsedKey(String value)
        {
            if (value != null && !usedKeys.contains(value))
                usedKeys.add(value);
        }
    }

    /**
     * Receives one call per visited property, with its raw value read in the value set the walk
     * was given.
     */
    interface InternationalizedVisitor
    {
        public void visitingMicroblockProperty(LogicList logicList, Microblock microblock, Path path, String propertyValue);
    }

    //Recursively goes through all of the microblocks and all of their properties, and passes them to the visitor
    private void visitLocalizedTextFields(LogicList logicList, final InternationalizedVisitor visitor, final ValueSetIdentifier valueSetIdentifier, final boolean ignoreNonSalProperties)
    {
        LogicListVisitorWithMultiblocks logicListVisitorWithMultiblocks = new LogicListVisitorWithMultiblocks()
        {
            public void visitingMicroblock(LogicList logicList, Microblock microblock)
            {
                visitMicroblockTextFields(logicList, microblock, visitor, valueSetIdentifier, ignoreNonSalProperties);
            }

            public void visitingWire(LogicList logicList, Wire wire)
            {
            }

            public void visitingLabel(LogicList logicList, Label label)
            {
            }

            public void visitingFigure(LogicList logicList, Figure figure)
            {
            }
        };
        // Only microblocks are handled; wires, labels and figures are passed over by the empty
        // callbacks above.
        logicList.visitElementsAndMultiblocks(25, logicListVisitorWithMultiblocks);
    }

    private void visitMicroblockTextFields(LogicList logicList, Microblock microblock, InternationalizedVisitor visitor, ValueSetIdentifier valueSetIdentifier, boolean ignoreNonSalProperties)
    {
        // When the flag is true, only the three properties after this block are visited.
        if (!ignoreNonSalProperties)
        {
            visitMicroblockWellKnownProperty(logicList, microblock, WellKnownPropertyConstants.DISPLAY_NAME, visitor, valueSetIdentifier);
            visitMicroblockWellKnownProperty(logicList, microblock, WellKnownPropertyConstants.PROPERTY_PAGE_TEXT, visitor, valueSetIdentifier);
            visitMicroblockWellKnownProperty(logicList, microblock, WellKnownPropertyConstants.INACTIVE_TEXT, visitor, valueSetIdentifier);
            visitMicroblockWellKnownProperty(logicList, microblock, WellKnownPropertyConstants.ACTIVE_TEXT, visitor, valueSetIdentifier);
            visitStateTextForMSV(logicList, microblock, visitor, valueSetIdentifier);
        }
        visitMicroblockWellKnownProperty(logicList, microblock, WellKnownPropertyConstants.DESCRIPTION, visitor, valueSetIdentifier);
        visitMicroblockWellKnownProperty(logicList, microblock, WellKnownPropertyConstants.ALARM_TEXT, visitor, valueSetIdentifier);
        visitMicroblockWellKnownProperty(logicList, microblock, WellKnownPropertyConstants.ALARM_RETURN_TO_NORMAL_TEXT, visitor, valueSetIdentifier);
    }

    private void visitMicroblockWellKnownProperty(LogicList logicList, Microblock microblock, WellKnownProperty wellKnownProperty, InternationalizedVisitor visitor, ValueSetIdentifier valueSetIdentifier)
    {
        WellKnownProperties wellKnownProperties = microblock.getMicroblockDefinition().getWellKnownProperties();
        // A definition can map one well-known property to several paths, and each is visited; a
        // property the definition lacks produces no visit.
        List<PathWithDisplayName> propPaths = wellKnownProperties.getAsList(wellKnownProperty);
        if (propPaths == null || propPaths.isEmpty())
            return;
        for (PathWithDisplayName pathWithDisplayName : propPaths)
        {
            String propertyValue = microblock.getPropertyValue(pathWithDisplayName, valueSetIdentifier);
            visitor.visitingMicroblockProperty(logicList, microblock, pathWithDisplayName, propertyValue);
        }
    }
    
    private void visitStateTextForMSV(LogicList logicList, Microblock microblock, InternationalizedVisitor visitor, ValueSetIdentifier valueSetIdentifier)
    {
        if (isMsvMicroblock(microblock))
        {
            // The path is built from the definition name, so for m$bmsvpx1 the BLKD reference-name
            // is 'm$bmsvpx1'; its state_text suffix is what isStateTextProperty matches.
            Path path = PathFactory.createPropertyPath("DIR[@reference-name='core']/BLKD[@reference-name='"+microblock.getDefinitionName()+"']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/ARRAY[@reference-name='state_text']");
            String propValue = microblock.getPropertyValue(path, valueSetIdentifier);
            visitor.visitingMicroblockProperty(logicList, microblock, path, propValue);
        }
    }

    /*
     * Generates all of the NativeFile resources corresponding to the translation files.
     */
    private void generateNativeFiles(InternationalizedStringManager stringManager, List<String> usedKeys)
    {
        // Starts with one empty list per supported locale, so locales with no translations still
        // get a resource.
        HashMap<Locale, List<ResourceKeyValue>> localeToStringBufferMap = createLocaleStringBufferMap(stringManager.getSupportedLocales());

        for (String usedKey : usedKeys)
        {
            generateTextForAllLanguages(localeToStringBufferMap, usedKey, stringManager);
        }

        generateActualNativeFileResources(localeToStringBufferMap);
    }

    //Adds the key's localized text to the list of each supported locale that has a translation for it.
    private void generateTextForAllLanguages(HashMap<Locale, List<ResourceKeyValue>> localeToStringBufferMap, String usedKey, InternationalizedStringManager stringManager)
    {
        // Every used key came from getStringInfo, so a StringInfo is expected here; a null text
        // for a locale simply leaves that locale without the entry.
        StringInfo stringInfo = stringManager.getStringInfoFromKey(usedKey);
        for (Locale locale : stringManager.getSupportedLocales())
        {
            String value = stringInfo.getLocalizedText(locale);
            if (value != null)
            {
                // The stored key is the bare one, without the "@" prefix the program uses.
                ResourceKeyValue resourceKeyValue = new ResourceKeyValue(stringInfo.getResourceKey(), value);
                List<ResourceKeyValue> resourceKeyValueList = localeToStringBufferMap.get(locale);
                resourceKeyValueList.add(resourceKeyValue);
            }
        }
    }

    //Create a hash map of each locale to an empty list of key/value pairs.  Used to generate the actual resources.
    private HashMap<Locale, List<ResourceKeyValue>> createLocaleStringBufferMap(List<Locale> locales)
    {
        HashMap<Locale, List<ResourceKeyValue>> localeToStringBufferMap = new HashMap<Locale, List<ResourceKeyValue>>();
        for (Locale locale : locales)
        {
            localeToStringBufferMap.put(locale, new ArrayList<ResourceKeyValue>());
        }
        return localeToStringBufferMap;
    }

    //Write the NativeFile resource of each locale through the resource director
    private void generateActualNativeFileResources(HashMap<Locale, List<ResourceKeyValue>> localeToStringBufferMap)
    {
        // HashMap order is unspecified, so locales are written in no fixed order.
        for (Locale locale : localeToStringBufferMap.keySet())
        {
            List<ResourceKeyValue> resourceKeyValueList = localeToStringBufferMap.get(locale);
            nativeFileAssistant.overwriteInternationalizedResource(locale, resourceKeyValueList, controlProgram.getResourceDirector());
        }
    }

    public boolean isDesignTime()
    {
        return true;
    }

    public void removeAllButOneLanguage(final Locale locale)
    {
        Resource resource = nativeFileAssistant.getInternationalizationResource(controlProgram.getResourceDirector(), locale);
        if (resource == null)
            return;

        final Map<String, String> resourceValuesMap = nativeFileAssistant.getKeyValuePairsMap(resource);
        final ValueSetIdentifier defaultValueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();

        // Copy first, since removing value sets modifies the lord's collection
        List<ValueSetIdentifier> valueSetIdentifiers = new ArrayList<ValueSetIdentifier>(controlProgram.getValueSetLord().getValueSetIdentifiers());

        for (ValueSetIdentifier valueSetIdentifier : valueSetIdentifiers)
        {
            // This is a reference comparison, so the default set is kept only if the lord returns
            // the same identifier object.
            if (valueSetIdentifier != defaultValueSetIdentifier)
                controlProgram.getValueSetLord().remove(valueSetIdentifier, controlProgram);
        }

        final InternationalizedVisitor visitor = new InternationalizedVisitor()
        {
            public void visitingMicroblockProperty(LogicList logicList, Microblock microblock, Path path, String propertyValue)
            {
                // Only "@" values are resolved; "@ALARM_1" is looked up as ALARM_1, while plain
                // text and keys missing from the resource stay unchanged.
                if (propertyValue != null && propertyValue.startsWith("@"))
                {
                    propertyValue = propertyValue.substring(1);
                    String displayValue = resourceValuesMap.get(propertyValue);
                    if (displayValue != null)
                    {
                        PropertyDisplayedFieldEditor editor = (PropertyDisplayedFieldEditor)
                                    microblock.getMicroblockDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo,
                                            logicList, microblock, controlProgram.getUndoLord(), serviceDirector, defaultValueSetIdentifier);
                        editor.setPropertyValue(path, displayValue);
                    }
                }
            }
        };

        // Passing true limits the replacement to description and alarm texts.
        visitLocalizedTextFields(controlProgram.getLogicBlock().getLogicList(), visitor, defaultValueSetIdentifier, true);
    }

    /**
     * Locale.equals makes only the bare English locale take the fixed "wafer" glyph set, so a
     * locale such as en_US falls to the language pack font. Other locales use that font's name and
     * size with a plain style.
     */
    public static GlyphSet getDefaultGlyphSet_WaferForEnglish(Locale locale, int size, ResourceLord resourceLord)
    {
        if (locale.equals(Locale.ENGLISH))
        {
            return GlyphLordPlus.getInstance().getGlyphSet("wafer", Font.PLAIN, size);
        }
        else
        {
            Font font = resourceLord.getLanguagePackFontLord().getDefaultFont(locale, size);
            return GlyphLordPlus.getInstance().getGlyphSet(font.getName(), Font.PLAIN, font.getSize());
        }
    }

    private boolean isMsvMicroblock(Microblock microblock)
    {
        String definitionName = microblock.getDefinitionName();
        return MULTISTATE_MBS.contains(definitionName);
    }

    private boolean isStateTextProperty(Path path)
    {
        // The path string is matched by suffix, the same suffix visitStateTextForMSV builds.
        return path.getPath().endsWith("/ARRAY[@reference-name='state_text']");
    }
}

/*
 * Looks up table component generator definitions across every provider in an extension provider
 * list, pairing each definition with the extension that supplies it. Lookup by reference name
 * walks providers in list order and, within each provider, its definitions in order, returning the
 * first match. Listing flattens every provider's definitions into one list in that same order. The
 * type name given to the constructor is used only in the error message when a name is not found.
 */
package com.callazo.green.datatable.provider;

import com.callazo.green.datatable.definition.GeneratorInfo;
import com.callazo.green.datatable.generators.TableComponentGeneratorDefinition;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionProviderList;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * @param <Definition> the kind of generator definition.
 * @param <Provider> the provider of those definitions.
 */
public class DefinitionGeneratorProviderList<Definition extends TableComponentGeneratorDefinition, Provider extends TableComponentDefinitionProvider<? extends Definition> >
{
    @NotNull
    private final ExtensionProviderList<Provider> providersExtensionList;

    @NotNull
    private final String typeNameForErrorReporting;

    DefinitionGeneratorProviderList(@NotNull ExtensionProviderList<Provider> providersExtensionList, @NotNull String typeNameForErrorReporting)
    {
        this.providersExtensionList     = providersExtensionList;
        this.typeNameForErrorReporting  = typeNameForErrorReporting;
    }
    
    public boolean isEmpty()
    {
        return providersExtensionList.isEmpty();
    }
    
    ExtensionProviderList<Provider> getProviderExtenstionList()
    {
        return providersExtensionList;
    }
    
    @NotNull
    public Definition getDefinition(@NotNull String referenceName) throws IllegalArgumentException
    {
        // Never returns null: getProviderInfo throws IllegalArgumentException when no provider has
        // the name.
        GeneratorInfo<Definition> providerInfo = getProviderInfo(referenceName);
        return providerInfo.getGeneratorDefinition();
    }
    
    /**
     * @param referenceName reference name of the definition to find.
     * @return the definition together with the extension that provides it.
     * @throws IllegalArgumentException when reference name does not exist.
     */
    @NotNull
    private GeneratorInfo<Definition> getProviderInfo(@NotNull String referenceName) throws IllegalArgumentException
    {
        // The first provider whose definitions contain the name wins, so a name defined twice
        // resolves to the earlier provider in the list.
        for(Provider provider : providersExtensionList)
        {
            Definition definition = getTableComponentDefinitionProvider(referenceName, provider);
            if(definition != null)
            {
                Extension extension = providersExtensionList.getProviderExtension(provider);
                return new GeneratorInfo<>(extension, definition);
            }
        }
        
        // For example, a type name of "column" and a name of "x" gives the message: Could not
        // locate column 'x'.
        throw new IllegalArgumentException("Could not locate " + typeNameForErrorReporting + " '" + referenceName + "'");
    }

    @Nullable
    private Definition getTableComponentDefinitionProvider(@NotNull String referenceName, @NotNull TableComponentDefinitionProvider<? extends Definition> provider)
    {
        for(Definition definition : provider.getDefinitions())
        {
            // Calls equals on the requested name, so a definition whose reference name is null is
            // simply skipped rather than failing.
            if(referenceName.equals(definition.getReferenceName()))
            {
                return definition;
            }
        }
        
        return null;
    }
    
    
    @NotNull
    public List<GeneratorInfo<Definition>> getDefinitions()
    {
        List<GeneratorInfo<Definition>> definitions = new ArrayList<>();
        
        for(Provider provider : providersExtensionList)
        {
            List<GeneratorInfo<Definition>> definitionsFromProvider = getDefinitionsFromProvider(provider);
            definitions.addAll(definitionsFromProvider);
        }
        
        return definitions;
    }

    /**
     * The provider yields definitions of a wildcard subtype of Definition; the suppression covers
     * building GeneratorInfo of Definition from them.
     */
    @SuppressWarnings("unchecked")
    private List<GeneratorInfo<Definition>> getDefinitionsFromProvider(Provider provider)
    {
        // Looks up the provider's extension once per definition; all entries from one provider
        // share that extension.
        return provider.getDefinitions().stream().map(definition -> new GeneratorInfo<Definition>(providersExtensionList.getProviderExtension(provider), definition)).collect(Collectors.toList());
    }
    
    @NotNull
    public List<Definition> getDefinitionsOnly()
    {
        // Goes through getDefinitions and drops the extensions, so it keeps the same order.
        return getDefinitions().stream().map(GeneratorInfo::getGeneratorDefinition).collect(Collectors.toList());
    }
}

package com.callazo.green.extensionsupport.impl.loader;

/**
 * Makes the loader that turns each provider of an extension provider list into its results.
 */
public interface ExtensionLoaderFactory<ProviderType, ExtensionResult>
{
    /**
     * The loader turns ProviderType providers into ExtensionResult results.
     */
    AbstractExtensionLoader<ProviderType, ExtensionResult> create();
}

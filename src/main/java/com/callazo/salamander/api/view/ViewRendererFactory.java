package com.callazo.salamander.api.view;

/**
 * Makes view renderers. Implementations are found through java.util.ServiceLoader
 * (META-INF/services/com.callazo.salamander.api.view.ViewRendererFactory).
 */
public interface ViewRendererFactory
{
    /**
     * ViewRendererProvider calls this once for every renderer it hands out.
     */
    ViewRendererAPI createViewRenderer();
}

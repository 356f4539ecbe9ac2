/*
 * Implements Category by forwarding both methods to a Category obtained from
 * ApplicationContextFactory under "trendCategory" with this object's category name. The lookup
 * happens on first use and is cached in an atomic reference.
 */
package com.callazo.green.core.data.category;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Lazy-loading Category implementation that delegates to the "trendCategory" bean on first use.
 */
public class DelegatingTrendCategory implements Category
{
    private String categoryName;

    public DelegatingTrendCategory(String categoryName)
    {
        this.categoryName = categoryName;
    }

    private AtomicReference<Category> delegateRef = new AtomicReference<Category>();

    private Category ensureDelegate()
    {
        Category delegate = delegateRef.get();
        if (delegate != null)
            return delegate;

        // When threads race, compareAndSet keeps only the first stored delegate, so every caller
        // gets the same instance. If the lookup yields null, the next call looks up again.
        delegateRef.compareAndSet(null, ApplicationContextFactory.getBean(Category.class, "trendCategory", categoryName));

        return delegateRef.get();
    }

    @Override
    public short[] getNodeTypes()
    {
        return ensureDelegate().getNodeTypes();
    }

    @Override
    public boolean contains(short nodeType)
    {
        return ensureDelegate().contains(nodeType);
    }
}

/*
 * Holds fixed values for a graph, with a watcher that defaults to one reporting no changes. The
 * page list is copied on construction and handed out as a read-only view. Equality and hash are
 * computed from the same six fields.
 */
package com.callazo.green.addonsupport.web.graph;

import com.callazo.green.addonsupport.web.IncludeContext;
import com.callazo.green.addonsupport.web.Page;
import com.callazo.green.addonsupport.web.URLBase;
import com.callazo.green.addonsupport.web.util.PolledChangeWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A simple value-based Graph implementation.
 *
 *
 */
public class SimpleGraph implements Graph {
    protected String displayName;
    protected String referenceName;
    protected URLBase contentURL;
    protected TrendCategory trendCategory;
    /**
     * Never null after construction; getPages wraps it without copying.
     */
    protected List<Page> pages;
    protected String alternateLocationPath;
    protected String lookupString;
    protected PolledChangeWatcher watcher;

    public SimpleGraph(String displayName, String referenceName, String alternateLocationPath,
                       String lookupString, URLBase contentURL, TrendCategory trendCategory,
                       List<Page> pages, PolledChangeWatcher watcher) {
        this.displayName = displayName;
        this.referenceName = referenceName;
        this.alternateLocationPath = alternateLocationPath;
        this.lookupString = lookupString;
        this.contentURL = contentURL;
        this.trendCategory = trendCategory;
        // Copying keeps later changes to the caller's list out of this graph; a null list becomes
        // an empty one.
        this.pages = pages == null ? new ArrayList<Page>() : new ArrayList<Page>(pages);
        this.watcher = watcher;
    }

    public SimpleGraph(String displayName, String referenceName, String alternateLocationPath,
                       String lookupString, URLBase contentURL, TrendCategory trendCategory,
                       List<Page> pages) {
        // Graphs built without a watcher share UnchangingWatcher.INSTANCE, so hasChanged on them
        // is always false.
        this(displayName, referenceName, alternateLocationPath, lookupString, contentURL, trendCategory, pages,
                UnchangingWatcher.INSTANCE);
    }

    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    @NotNull
    public String getReferenceName() {
        return referenceName;
    }

    public String getAlternateLocationPath() {
        return alternateLocationPath;
    }

    @NotNull
    public String getLookupString() {
        return lookupString;
    }

    @NotNull
    public URLBase getContentURL(IncludeContext ctx) {
        // The include context is ignored; every request gets the same URL.
        return contentURL;
    }

    public TrendCategory getTrendCategory() {
        return trendCategory;
    }

    @NotNull
    public List<Page> getPages() {
        // Callers' add or remove calls throw UnsupportedOperationException, but the view still
        // reflects changes subclasses make to the protected field.
        return Collections.unmodifiableList(pages);
    }

    @NotNull
    public PolledChangeWatcher getWatcher() {
        return watcher;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a subclass instance never equals a plain SimpleGraph, even
        // with equal fields.
        if (o == null || getClass() != o.getClass()) return false;

        SimpleGraph that = (SimpleGraph) o;

        // Each pair is equal when both are null or equals holds; lookupString and watcher are not
        // compared, so graphs differing only there are equal.
        if (alternateLocationPath != null ? !alternateLocationPath.equals(that.alternateLocationPath) : that.alternateLocationPath != null)
            return false;
        if (contentURL != null ? !contentURL.equals(that.contentURL) : that.contentURL != null) return false;
        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null) return false;
        if (pages != null ? !pages.equals(that.pages) : that.pages != null) return false;
        if (referenceName != null ? !referenceName.equals(that.referenceName) : that.referenceName != null)
            return false;
        if (trendCategory != null ? !trendCategory.equals(that.trendCategory) : that.trendCategory != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals with multiplier 31, a null field counting as 0; a
        // graph with all six null hashes to 0.
        int result = displayName != null ? displayName.hashCode() : 0;
        result = 31 * result + (referenceName != null ? referenceName.hashCode() : 0);
        result = 31 * result + (contentURL != null ? contentURL.hashCode() : 0);
        result = 31 * result + (trendCategory != null ? trendCategory.hashCode() : 0);
        result = 31 * result + (pages != null ? pages.hashCode() : 0);
        result = 31 * result + (alternateLocationPath != null ? alternateLocationPath.hashCode() : 0);
        return result;
    }
}

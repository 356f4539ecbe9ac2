/*
 * Collects flags that describe what changed on an association;
 * ImageAssociationModificationObservable passes it to associationModified alongside the
 * association. Each setter only turns a flag on, and clear resets every flag, both paths and the
 * locale, so one instance can be reused between changes. Path and label-text changes also carry
 * data: the old and new path, and the locale whose text changed. The static factories return a
 * fresh hint with a single flag set for the label-center, navigation-region and label-color cases.
 */
package com.callazo.green.builder.foundation.association;

import java.util.Locale;

public class ImageAssociationModificationHint {
    /**
     * Both paths start null; hasPathChanged reports a path change only when newPath is non-null.
     */
    private String originalPath = null;
    private String newPath = null;
    /**
     * Set by setLabelTextChanged or setLocale, read by getLocale, and reset to null by clear.
     */
    private Locale locale;

    private boolean hasUsesLabelChanged = false;
    private boolean hasLabelTextChanged = false;
    private boolean hasLabelCenterChanged = false;

    private boolean hasUsesNavigationRegionChanged = false;
    private boolean hasNavigationRegionChanged = false;

    private boolean hasUsesVariableColorRegionChanged = false;
    private boolean hasVariableColorRegionChanged = false;

    private boolean hasUnspecifiedChange = false;
    private boolean hasLabelColorChanged = false;

    private boolean hasLabelAlignmentChanged = false;
    private boolean hasUsesAutoLabelLineChanged = false;
    private boolean hasWorksIndependentlyChanged = false;


    /**
     * Nothing else resets a flag, so a reused hint keeps earlier changes until this is called.
     */
    public void clear() {
        originalPath = null;
        newPath = null;
        locale = null;
        hasUsesLabelChanged = false;
        hasLabelTextChanged = false;
        hasLabelCenterChanged = false;

        hasUsesNavigationRegionChanged = false;
        hasNavigationRegionChanged = false;

        hasUsesVariableColorRegionChanged = false;
        hasVariableColorRegionChanged = false;

        hasUnspecifiedChange = false;
        hasLabelColorChanged = false;

        hasLabelAlignmentChanged = false;
        hasUsesAutoLabelLineChanged = false;
        hasWorksIndependentlyChanged = false;
    }


    /**
     * Records both paths at once. Passing a null newPath leaves hasPathChanged false even when
     * originalPath is set.
     */
    public void pathChanged(String originalPath, String newPath) {
        this.originalPath = originalPath;
        this.newPath = newPath;
    }

    public boolean hasPathChanged() {
        return newPath != null;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getNewPath() {
        return newPath;
    }

    public boolean hasUsesLabelChanged() {
        return hasUsesLabelChanged;
    }

    public void setUsesLabelChanged() {
        this.hasUsesLabelChanged = true;
    }

    public boolean hasLabelTextChanged() {
        return hasLabelTextChanged;		
    }
    /**
     * Marks the text change and records its locale in one call. A later call replaces the locale,
     * so only the last one is kept.
     */
    public void setLabelTextChanged(Locale locale) {
        hasLabelTextChanged = true;
        this.locale = locale;
    }

    public boolean hasUsesNavigationRegionChanged() {
        return hasUsesNavigationRegionChanged;
    }
    
    public void setUsesNavigationRegionChanged() {
        hasUsesNavigationRegionChanged = true;
    }
    
    public boolean hasNavigationRegionChanged() {
        return hasNavigationRegionChanged;
    }
    
    public void setNavigationRegionChanged() {
        this.hasNavigationRegionChanged = true;
    }

    public boolean hasUsesVariableColorRegionChanged() {
        return hasUsesVariableColorRegionChanged;
    }

    public void setUsesVariableColorRegionChanged() {
        this.hasUsesVariableColorRegionChanged = true;
    }

    public boolean hasVariableColorRegionChanged() {
        return hasVariableColorRegionChanged;
    }

    public void setVariableColorRegionChanged() {
        this.hasVariableColorRegionChanged = true;
    }
    public boolean hasUnspecifiedChange() {
        return hasUnspecifiedChange;
    }
    
    public void setUnspecifiedChange() {
        this.hasUnspecifiedChange = true;
    }
    public boolean hasLabelCenterChanged() {
        return hasLabelCenterChanged;
    }
    
    public void setLabelCenterChanged() {
        this.hasLabelCenterChanged = true;
    }
    public boolean hasLabelColorChanged() {
        return hasLabelColorChanged;
    }
    
    public void setLabelColorChanged() {
        this.hasLabelColorChanged = true;
    }
    
    public boolean hasLabelAlignmentChanged() {
        return this.hasLabelAlignmentChanged;
    }

    public void setLabelAlignmentChanged() {
        this.hasLabelAlignmentChanged = true;
    }
    
    public boolean hasUsesAutoLabelLineChanged() {
        return hasUsesAutoLabelLineChanged;
    }
    
    public void setUsesAutoLabelLineChanged() {
        this.hasUsesAutoLabelLineChanged = true;
    }
    
    /**
     * Each call returns a fresh instance, so callers never share flags.
     */
    public static ImageAssociationModificationHint createLabelCenterChangeHint() {
        ImageAssociationModificationHint hint = new ImageAssociationModificationHint();
        hint.setLabelCenterChanged();
        return hint;
    }
    
    public static ImageAssociationModificationHint createNavigationRegionChangeHint() {
        ImageAssociationModificationHint hint = new ImageAssociationModificationHint();
        hint.setNavigationRegionChanged();
        return hint;
    }


    public static ImageAssociationModificationHint createLabelColorChangeHint() {
        ImageAssociationModificationHint hint = new ImageAssociationModificationHint();
        hint.setLabelColorChanged();
        return hint;
    }


    public void setWorksIndependentlyChanged() {
        this.hasWorksIndependentlyChanged = true;
    }

    public boolean hasWorksIndependentlyChanged() {
        return hasWorksIndependentlyChanged;
    }
    
	public Locale getLocale() {
		return locale;
	}
	/**
	 * Sets the locale without marking a label-text change.
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}

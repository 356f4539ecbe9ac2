/*
 * Holds the save metadata of a graphic view. It keeps two file filters built from localized
 * descriptions, one for plain views ("view") and one for symbols ("viewsymbol"), plus the filter
 * used by the last save. That last filter drives both the default filter and savedAsSymbol. The
 * format version is stored as given and can be replaced.
 */
package com.callazo.green.builder.foundation.view;

import com.callazo.green.builder.common.ViewDescription;
import com.callazo.green.builder.foundation.view.filefilters.ViewFileFilter;
import com.callazo.green.builder.foundation.view.filefilters.ViewFileFilterInstance;
import com.callazo.green.builder.foundation.view.filefilters.ViewSymbolFilterInstance;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GraphicViewInfo implements ViewInfoSupportsSymbols {
  protected FormatVersion formatVersion;

  protected ViewFileFilter viewFileFilter;
  protected ViewFileFilter viewSymbolFilter;
  /**
   * Null until a save is recorded; while null, the default filter is the plain view filter and
   * savedAsSymbol is false.
   */
  protected ViewFileFilter lastFileFilter;

  public GraphicViewInfo(LanguageInfo languageInfo, FormatVersion formatVersion) {
    this.formatVersion = formatVersion;
    this.viewFileFilter = new ViewFileFilterInstance(ViewDescription.VIEW_FILE_DESCRIPTION.getText(languageInfo),
                                                     "view");
    this.viewSymbolFilter = new ViewSymbolFilterInstance(ViewDescription.VIEW_SYMBOL_FILE_DESCRIPTION.getText(languageInfo),
                                                         "viewsymbol");
  }

  /**
   * Builds a new list on each call, always with the plain view filter first and the symbol filter
   * second.
   */
  public Collection<ViewFileFilter> getSupportedFileFilters() {
    List<ViewFileFilter> filters = new ArrayList<>();
    filters.add(viewFileFilter);
    filters.add(viewSymbolFilter);
    return filters;
  }

  public ViewFileFilter getDefaultFileFilter() {
    // Decides by isSymbol rather than by identity, so any symbol filter passed to
    // setLastSaveInformation makes this instance's own symbol filter the default.
    if (lastFileFilter != null && lastFileFilter.isSymbol()) {
      return viewSymbolFilter;
    } else {
      return viewFileFilter;
    }
  }

  public boolean savedAsSymbol() {
    return (lastFileFilter != null && lastFileFilter.isSymbol());
  }

  /**
   * Maps the flag onto one of this instance's two filters, so savedAsSymbol afterwards returns the
   * same value.
   */
  public void setSavedAsSymbol(boolean savedAsSymbol) {
    if (savedAsSymbol) {
      setLastSaveInformation(viewSymbolFilter);
    } else {
      setLastSaveInformation(viewFileFilter);
    }
  }

  /**
   * Accepts any filter; passing null returns to the state before any save.
   */
  public void setLastSaveInformation(ViewFileFilter fileFilter) {
    lastFileFilter = fileFilter;
  }

  public void setFormatVersion(FormatVersion formatVersion) {
    this.formatVersion = formatVersion;
  }

  public FormatVersion getFormatVersion() {
    return formatVersion;
  }
}

/*
 * Contract for criteria initialized from a trend data source location, then exposing that source's
 * identifier, relative path, protocol, log source property and settable tid.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJException;

public interface MetaDataCriteriaBuilder
{
	public void initialize(final String trendDataSourceLocation) throws CJException;
	public void updateTrendLogSourceProperty() throws CJException;
	
	public long getTrendSourceIdentifier();
	public String getTrendSourceRelativePath();
	public String getProtocolString();
	public String getTrendLogSourceProperty();
	public int getTidToUse();
	public void setTidToUse(int tidToUse);	
}

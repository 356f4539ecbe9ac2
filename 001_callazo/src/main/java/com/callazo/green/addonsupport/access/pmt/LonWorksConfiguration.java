package com.callazo.green.addonsupport.access.pmt;

/**
 * A LonWorks configuration property mapping.
 */
public interface LonWorksConfiguration {
}

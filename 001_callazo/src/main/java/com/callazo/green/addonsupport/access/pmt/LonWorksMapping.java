package com.callazo.green.addonsupport.access.pmt;

/**
 * A LonWorks protocol mapping.
 */
public interface LonWorksMapping extends ElementMapping {
}

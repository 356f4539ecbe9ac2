/*
 * Supplies PreserveHistory's two property lists: the compare properties, checked first, and the
 * preserve properties, copied back.
 */
package com.callazo.green.core.gcp;

import java.util.List;

public interface PreserveHistoryCriteria
      {
            List<PreserveHistory.PreserveHistoryProperty> getCompareProperties();

            List<PreserveHistory.PreserveHistoryProperty> getPreserveProperties();
      }

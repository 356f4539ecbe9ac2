/*
 * Exception declared by HierarchicalDataset's change-applying methods for callback failures, built
 * from a message alone or from a reason plus its cause.
 */
package com.callazo.green.web.cjx.data;

import com.callazo.green.web.cjx.AbstractDataSourceException;

public class AbstractDataSourceCallbackException extends AbstractDataSourceException {
  public AbstractDataSourceCallbackException(String msg) {
    super(msg);
  }

  public AbstractDataSourceCallbackException(String reason, Throwable cause) {
    super(reason, cause);
  }
}

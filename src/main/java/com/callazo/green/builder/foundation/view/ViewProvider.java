package com.callazo.green.builder.foundation.view;

/**
 * A method to return an instance of a view.
 */
public interface ViewProvider {
    /**
     * Returns the view this provider supplies.
     */
    public View getView() ;
}

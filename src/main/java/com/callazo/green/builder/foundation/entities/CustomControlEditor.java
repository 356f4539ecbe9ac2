package com.callazo.green.builder.foundation.entities;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.View;

import java.awt.Point;

/**
 * Opens a custom editor for a control's own settings.
 */
public interface CustomControlEditor {

	    /**
     * Use this to bring up the feature editor for control's personalized features.
     *
     * @param control The control whose parameters are to be personalized.
     * @param usedOnView The view the control is used on
     * @param creationPoint The point at which the control is created.
     * @return the editor's result
     */
	    boolean edit(Control control, View usedOnView, Point creationPoint);

        /**
         * Use this to bring up the feature editor for control's personalized features.
         *
         * @param control The control whose parameters are to be personalized.
         * @param usedOnView The view the control is used on
         * @return the editor's result
         */
	    boolean edit(Control control, View usedOnView);

        /**
         * Safe string used to identify this controls editor for LanguageInfo
         * @return Safe string used to identify this controls editor for LanguageInfo
         */
        String getDescriptorKey();

	/**
	 * A base class for the arguments used when creating a new control, which holds the class of
	 * the entity to create.
	 */
	abstract class NewControlArguments {
        private Class entityClass;

        public NewControlArguments(Class entityClass) {
            this.entityClass = entityClass;
        }

        public Class getEntityClass() {
            return entityClass;
        }
    } 
}

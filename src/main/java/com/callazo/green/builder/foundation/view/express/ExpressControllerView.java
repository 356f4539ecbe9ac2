/*
 * Defines a controller variant of the Express area view. When prepared for authoring it fills
 * itself with two staggered columns of eight controls each, and it limits pastes to the two
 * Express view classes. It keeps the parent's size, unit control and serialized type, changing
 * only the title key. The constructors add no controls; the defaults appear only once
 * initForAuthoring is called with a ControlFactory.
 */
package com.callazo.green.builder.foundation.view.express;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AddEntityAbstractActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.NumberControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.TextToggleControl;
import com.callazo.green.builder.foundation.entities.traits.style.StyleDefaultsDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.specialized.InitForAuthoring;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;

import java.awt.Point;

public class ExpressControllerView extends ExpressAreaView implements InitForAuthoring
    {
    public ExpressControllerView(ViewLibrarian viewLibrarian, StyleDefaultsDirector styleDefaultsDirector, LanguageFontRelations languageFontRelations,
                       ViewDirector viewDirector, ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo, FormatVersion formatVersion)
        {
        // Delegates with setDefaultLanguage set to false.
        this(viewLibrarian, styleDefaultsDirector, languageFontRelations, viewDirector, actuatorsDirector, languageInfo, false, formatVersion);
        }

    public ExpressControllerView(ViewLibrarian viewLibrarian, StyleDefaultsDirector styleDefaultsDirector, LanguageFontRelations languageFontRelations,
                           ViewDirector viewDirector, ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo,
                           boolean setDefaultLanguage, FormatVersion formatVersion)
        {
        super(viewLibrarian, styleDefaultsDirector, languageFontRelations, viewDirector, actuatorsDirector, languageInfo, setDefaultLanguage, formatVersion);
        }

    @Override
    public String getTitleResourceKey()
        {
        return "document-definition.controller-view";
        }
    
    @Override
    public Class getUnitControlForThisViewType()
    	{
    	return EXPRESS_VIEW_UNIT_CONTROL;
    	}

    
    @Override
    public void initForAuthoring(ControlFactory controlFactory)
        {
        // Each call adds sixteen more controls, so calling it again on the same view adds a second
        // full set.
        addDefaultControls(controlFactory);
        }

    private void addDefaultControls(ControlFactory controlLibrarian)
        {
        Control control;
        // The left column starts at (20,20), and each next control moves 10 right and 22 down, so
        // the eighth lands at (90,174).
        Point addPoint = new Point(20,20);
        // Add left column.
        for (int i = 0; i <8; i++){            
            control = controlLibrarian.getControlInstance(NumberControl.class);    
            // Style is finalized against this view before the control is added and placed.
            AddEntityAbstractActuator.finalizeStyle(control, this);
            add(control);
            control.setLocation(addPoint.x, addPoint.y );
            addPoint.x += 10;
            addPoint.y += 22;
        }

        // Add right column.
        addPoint = new Point(200,20);
        // The right column repeats the same stagger from (200,20), ending at (270,174), but uses
        // TextToggleControl instead of NumberControl.
        for (int i = 0; i <8; i++){            
            control = controlLibrarian.getControlInstance(TextToggleControl.class);    
            AddEntityAbstractActuator.finalizeStyle(control, this);
            add(control);
            control.setLocation(addPoint.x, addPoint.y );
            addPoint.x += 10;
            addPoint.y += 22;
        }
        
        }

    @Override
    public boolean canPaste(View pastedView)
        {
        Class pastedClass = pastedView.getClass();
        // The comparison is by exact class, so subclasses of either Express view and every other
        // GraphicView are refused, which is narrower than the parent's rule.
        if (ExpressAreaView.class != pastedClass && ExpressControllerView.class != pastedClass)
            {
            return false;
            }

        return true;
        }


    }

/*
 * Defines the graphic view used for Express areas. It sets itself to the small Express size when
 * built, reports the EXPRESSAREA serialized type unless an override is set, names
 * TextToggleControl as its unit control, and accepts pastes of any graphic view. The size and
 * unit-control constants are public so other views and callers can share them.
 */
package com.callazo.green.builder.foundation.view.express;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.entities.controls.graphic.TextToggleControl;
import com.callazo.green.builder.foundation.entities.traits.style.StyleDefaultsDirector;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;

import java.awt.Dimension;

/**
 * A graphic view for Express areas. It starts at the small Express view size and
 * accepts pastes from any graphic view.
 */
public class ExpressAreaView extends GraphicView
    {
    /**
     * The small and large Express sizes share a height of 898; the large one is 220 wider (1886
     * against 1666).
     */
    public static final Dimension EXPRESS_VIEW_SMALL_SIZE = new Dimension(1666, 898);
    public static final Dimension EXPRESS_VIEW_LARGE_SIZE = new Dimension(1886, 898 );
    
    /**
     * A second, smaller pair of sizes; unlike the pair above, their heights differ (543 and 569).
     */
    public static final Dimension CCN_EXPRESS_VIEW_SMALL_SIZE = new Dimension(741, 543);
    public static final Dimension CCN_EXPRESS_VIEW_LARGE_SIZE = new Dimension(976, 569);

    
    public static final Class EXPRESS_VIEW_UNIT_CONTROL = TextToggleControl.class;
    
    
    /**
     * Serialized type reported when no override has been set.
     */
    private static final SerializedViewInfo.ViewType NORMAL_VIEW_TYPE_FOR_THIS_VIEW = SerializedViewInfo.ViewType.EXPRESSAREA;

    @Override
    public SerializedViewInfo.ViewType getViewType()
        {
        // A non-null overriddenViewType wins over the normal type, so this class can be saved
        // under another serialized type.
        if (overriddenViewType != null)
            return overriddenViewType;

        return NORMAL_VIEW_TYPE_FOR_THIS_VIEW;
        }
    

    public ExpressAreaView(ViewLibrarian viewLibrarian, StyleDefaultsDirector styleDefaultsDirector, LanguageFontRelations languageFontRelations,
                       ViewDirector viewDirector, ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo, FormatVersion formatVersion)
        {
        // Delegates with setDefaultLanguage set to false.
        this(viewLibrarian, styleDefaultsDirector, languageFontRelations, viewDirector, actuatorsDirector, languageInfo, false, formatVersion);
        }

    public ExpressAreaView(ViewLibrarian viewLibrarian, StyleDefaultsDirector styleDefaultsDirector, LanguageFontRelations languageFontRelations,
                           ViewDirector viewDirector, ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo,
                           boolean setDefaultLanguage, FormatVersion formatVersion)
        {
        super(viewLibrarian, styleDefaultsDirector, languageFontRelations, viewDirector, actuatorsDirector, languageInfo, setDefaultLanguage, formatVersion);
        // Runs after the superclass constructor, so any size set there is replaced by the small
        // Express size.
        setSize(EXPRESS_VIEW_SMALL_SIZE); // Set initial size.
        }

    @Override
    public String getTitleResourceKey()
        {
        return "document-definition.area-view";
        }
    
    @Override
    public Class getUnitControlForThisViewType()
    	{
    	return EXPRESS_VIEW_UNIT_CONTROL;
    	}      

    
    @Override
    public boolean canPaste(View pastedView)
        {
        Class pastedClass = pastedView.getClass();
        // Exact-class match for the two Express views.
        if ( ExpressAreaView.class == pastedClass || ExpressControllerView.class == pastedClass)
            {
            return true;
            }
        // Any other GraphicView or subclass is also accepted, so only non-graphic views reach
        // false.
        if ( GraphicView.class.isAssignableFrom(pastedClass) )
            {
            return true;
            }
        return false;
        }

    @Override
    public ViewType viewType()
        {
        // This is the builder's ViewType enum, separate from the serialized type, and the override
        // in getViewType does not affect it.
        return ViewType.expressArea;
        }
    }

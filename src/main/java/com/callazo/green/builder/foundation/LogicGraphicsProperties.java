/*
 * Links the graphic properties read from a logic file to the controls of the active view. Each
 * control is matched by building its expression (microblock path plus any property name) and
 * comparing it to a property's full path. Loading replaces the property list, after which the
 * whole active view is re-associated. Entity, view and view-change notifications then keep that
 * control-to-property map current one control at a time. Registered change observers are told
 * after each such update. The map also serves selection of associated controls and creation of new
 * controls preconfigured from chosen properties.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.actuators.AddGraphicControlActuator;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.SingleLineTextControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.LogicBuilderGraphicProperties;
import com.callazo.green.common.foundation.LogicBuilderGraphicProperties.GraphicProperty;
import com.callazo.green.common.foundation.LogicBuilderGraphicProperties.Info;
import com.callazo.green.common.foundation.LogicBuilderGraphicProperties.InvalidLogicFileException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.GcpFile;

import java.awt.Point;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class LogicGraphicsProperties implements EntityModificationObserver, ViewChangeObserver, ViewObserver {
    /**
     * Holds at most one property per control, the first in list order whose full path equals the
     * control's expression.
     */
    private HashMap<Control, GraphicProperty> associatedControlsHashMap = new HashMap<Control, GraphicProperty>();
    private List<GraphicProperty> logicGraphicProperties = new ArrayList<GraphicProperty>();

    public boolean hasProperties ( ) {
        return ( logicGraphicProperties.size() > 0 );
    }

    public List<GraphicProperty> getProperties ( ) {
        // A copy, so callers cannot change the list the associations are built from.
        return new ArrayList<GraphicProperty>( logicGraphicProperties );
    }

    private Info graphicsPropertiesInfo = null;

    public String getComment ( ) {
        return ( graphicsPropertiesInfo != null ? graphicsPropertiesInfo.comment : null );
    }

    private ViewDirector viewDirector;
    private SelectActuator selectActuator;
    private AddGraphicControlActuator addGraphicControlActuator;
    protected EntityModificationHint hint;

    /**
     * Registers itself with the observable and the view director at construction, so associations
     * follow edits from the moment the object exists.
     */
    LogicGraphicsProperties( SelectActuator selectActuator, AddGraphicControlActuator addGraphicControlActuator, ModificationObservable modificationObservable, ViewDirector viewDirector ) {
        this.viewDirector = viewDirector;
        this.selectActuator = selectActuator;
        this.addGraphicControlActuator = addGraphicControlActuator;
        modificationObservable.addEntityObserver( this, false );
        modificationObservable.addViewFlagObserver( this, false );
        viewDirector.addViewObserver( this );
        hint = new EntityModificationHint();
    }

    private void loadProperties ( Info graphicsPropertiesInfo ) {
        if ( graphicsPropertiesInfo != null ) {
            this.graphicsPropertiesInfo = graphicsPropertiesInfo;
            // Takes the Info's own list rather than a copy, then rebuilds all associations against
            // the active view.
            this.logicGraphicProperties = graphicsPropertiesInfo.graphicProperties;
            loadControlAssociations();
        }
    }

    public void clearProperties ( ) {
        graphicsPropertiesInfo = null;
        logicGraphicProperties = new ArrayList<GraphicProperty>();
        // This also notifies change observers, through loadControlAssociations, before any new
        // properties are loaded.
        loadControlAssociations();
    }

    public void loadProperties ( CoreNode coreNode ) {
        clearProperties();
        // A node outside that category, or a null node, leaves the properties cleared.
        if ( coreNode != null && coreNode.isInCategory( 2105344 ) ) {
            CoreEquipmentNode equipmentNode = ( CoreEquipmentNode ) ( Object ) coreNode;
            try {
                // The equipment file is obtained from the GCP definition before the zip is closed,
                // and only then parsed for graphic info.
                GcpFile gcpFile = new GcpFile( equipmentNode.getGCPDefinition() );
                File equipmentFile = gcpFile.getEquipmentFile();
                gcpFile.closeZipFileQuiet();
                LogicBuilderGraphicProperties lBGraphicProperties = new LogicBuilderGraphicProperties();
                Info graphicsPropertiesInfo = lBGraphicProperties.getGraphicInfo( equipmentFile );
                loadProperties( graphicsPropertiesInfo );
            }
            catch ( LogicBuilderGraphicProperties.InvalidLogicFileException e ) {
                // do nothing
            }
            catch ( CoreNotFoundException e ) {
                // do nothing
            }

            // Reached even when parsing failed, so observers see the cleared state.
            notifyChangeObservers();
        }

    }

    public void loadProperties ( File logicFile ) {
        clearProperties();
        try {
            LogicBuilderGraphicProperties lBGraphicProperties = new LogicBuilderGraphicProperties();
            Info graphicsPropertiesInfo = lBGraphicProperties.getGraphicInfo( logicFile );
            loadProperties( graphicsPropertiesInfo );
        }
        catch ( InvalidLogicFileException e ) {
            // do nothing
        }
        notifyChangeObservers();
    }

    private void associateControls ( Control[] controls ) {
        if ( hasProperties() ) {
            for ( Control control : controls ) {
                if ( control != null ) associateControl( control );
            }
        }
    }

    private void associateControl ( Control control ) {
        if ( hasProperties() ) {
            GraphicProperty foundProperty = null;
            // The old entry is removed first, so a control whose expression no longer matches
            // loses its association instead of keeping a stale one.
            associatedControlsHashMap.remove( control );
            if ( ( foundProperty = findPropertyExpressionMatch( control ) ) != null ) {
                associatedControlsHashMap.put( control, foundProperty );
            }
        }
    }

    private void dissociateControls ( Control[] controls ) {
        for ( Control control : controls ) {
            dissociateControl( control );
        }
    }

    private void dissociateControl ( Control control ) {
        associatedControlsHashMap.remove( control );
    }

    /**
     * Rebuilds the control's expression for every property checked, so the cost grows with the
     * number of properties.
     */
    private GraphicProperty findPropertyExpressionMatch ( Control control ) {
        for ( GraphicProperty property : logicGraphicProperties ) {
            if ( property.getFullPath().equals( getControlsExpression( control ) ) ) {
                return property;
            }
        }
        return null;
    }

    public void loadControlAssociations ( ) {
        loadControlAssociations( viewDirector.getActiveView() );
    }

    private void loadControlAssociations ( View view ) {
        // A fresh map is made even when there is no view or no property, which leaves every
        // control unassociated.
        associatedControlsHashMap = new HashMap<Control, GraphicProperty>();
        if ( view != null && hasProperties() ) {
            List controlsList = view.getControls();
            Control[] controls = new Control[controlsList.size()];
            for ( int index = 0; index < controlsList.size(); index++ ) {
                // Non-control entries leave a null slot, which associateControls skips.
                if ( controlsList.get( index ) instanceof Control ) {
                    controls[index] = ( Control ) controlsList.get( index );
                }
            }
            associateControls( controls );
        }
        notifyChangeObservers();
    }

    public void entityCreated ( Entity entity, View view, Object createdBy ) {
        if ( entity instanceof Control ) {
            associateControl( ( Control ) entity );
            notifyChangeObservers();
        }
    }

    /**
     * Slots for removed entities that are not controls stay null.
     */
    public void entityRemoved ( List removedEntities, Object removedBy, View view ) {
        Control[] controls = new Control[removedEntities.size()];
        for ( int index = 0; index < removedEntities.size(); index++ ) {
            if ( removedEntities.get( index ) instanceof Control ) {
                controls[index] = ( Control ) removedEntities.get( index );
            }
        }
        dissociateControls( controls );
        notifyChangeObservers();
    }

    public void entityModified ( Entity entity, View view, Object changedBy, EntityModificationHint hint ) {
        // A repaint-only modification cannot change a control's expression, so association and
        // notification are skipped.
        if ( hint.isHintedAt( Hint.JustRepaintControl ) ) {
            //do nothing
            return;
        }
        else if ( entity instanceof Control ) {
            associateControl( ( Control ) entity );
            notifyChangeObservers();
        }
    }

    public void entitiesModified ( List modifiedEntites, View view, Object changedBy, EntityModificationHint hint ) {
        Control[] controls = new Control[modifiedEntites.size()];
        for ( int index = 0; index < modifiedEntites.size(); index++ ) {
            if ( modifiedEntites.get( index ) instanceof Control ) {
                controls[index] = ( Control ) modifiedEntites.get( index );
            }
        }
        // Each modified control is re-matched exactly as in associateControl.
        associateControls( controls );
        notifyChangeObservers();
    }

    public void activeViewChanged ( View view ) {
        loadControlAssociations();
    }

    public void viewOpened ( View view ) {
    }

    public void viewClosed ( View view ) {
    }

    public void viewSaved ( View view ) {
    }

    public void viewChange ( View view ) {
        loadControlAssociations();
    }

    public interface LogicGraphicsPropertiesChangeObserver {
        public void changed ( LogicGraphicsProperties logicGraphicsProperties );
    }

    /**
     * Observers are notified in the order they were added; the same observer added twice is called
     * twice.
     */
    ArrayList<LogicGraphicsPropertiesChangeObserver> changeObservers = new ArrayList<LogicGraphicsPropertiesChangeObserver>();

    public void addChangeObserver ( LogicGraphicsPropertiesChangeObserver changeObserver ) {
        changeObservers.add( changeObserver );
    }

    public void removeChangeObserver ( LogicGraphicsPropertiesChangeObserver changeObserver ) {
        changeObservers.remove( changeObserver );
    }

    private void notifyChangeObservers ( ) {
        for ( LogicGraphicsPropertiesChangeObserver changeObserver : changeObservers ) {
            changeObserver.changed( this );
        }
    }

    public List<Control> getControls ( GraphicProperty graphicProperty ) {
        ArrayList<Control> controlsList = new ArrayList<Control>();
        Set keys = associatedControlsHashMap.keySet();
        for ( Object key : keys ) {
            // Compared by identity, so only the exact GraphicProperty instance held in the map
            // counts.
            if ( associatedControlsHashMap.get( key ) == graphicProperty ) {
                controlsList.add( ( Control ) key );
            }
        }
        return controlsList;
    }

    public void selectAssociatedControls ( GraphicProperty graphicProperty ) {
        List<Control> controls = getControls( graphicProperty );
        // Selects the associated controls in the active view; an empty list is passed when nothing
        // is associated.
        selectActuator.actuate( controls, viewDirector.getActiveView(), false, true );
    }

    public String[] getMBDefinitionNames ( ) {
        ArrayList<String> mbDefinitionNamesList = new ArrayList<String>();
        if ( hasProperties() ) {
            for ( GraphicProperty logicGraphicProperty : logicGraphicProperties ) {
                // Keeps each microblock definition name once, in the order first met.
                if ( !mbDefinitionNamesList.contains( logicGraphicProperty.getMicroblockDefinitionName() ) ) {
                    mbDefinitionNamesList.add( logicGraphicProperty.getMicroblockDefinitionName() );
                }
            }
        }
        String[] mbDefinitionNames = new String[mbDefinitionNamesList.size()];
        return mbDefinitionNamesList.toArray( mbDefinitionNames );
    }

    public void createControls ( GraphicProperty[] properties ) {
        // The classes array is index-aligned with properties, and so are the returned controls,
        // which is why properties[index] configures controls[index]. An unknown property type
        // throws before any control is created.
        Class[] controlClasses = new Class[properties.length];
        int classIndex = 0;
        for ( GraphicProperty property : properties ) {
            controlClasses[classIndex] = getControlClassFromPropertyType( property.getPropertyType() );
            classIndex++;
        }
        Control[] controls = addGraphicControlActuator.createControls( controlClasses, viewDirector.getActiveView() );
        for ( int index = 0; index < controls.length; index++ ) {
            setControlsExpressionValues( controls[index], properties[index].getPropertyGQL() );
        }
        // All new controls are added at once at the fixed point (10, 10), with this object passed
        // as the creator.
        addGraphicControlActuator.add( controls, viewDirector.getActiveView(), new Point( 10, 10 ), this );
    }

    private void setControlsExpressionValues ( Control control, String propertyGqlExpression ) {
        try {
            // getDeclaredMethod finds only methods declared by the control's own class, not
            // inherited ones; without such a method the catch below applies.
            Method setPropertyMethod = control.getClass().getDeclaredMethod( "setProperty", new Class[]{String.class} );

            // split the expression into the microblock path and the property name after the last '/'
            int indexOfLastForwardSlash = propertyGqlExpression.lastIndexOf( '/' );
            // Example: "a/b/c" gives microblock path "a/b" and property "c". With no '/',
            // lastIndexOf gives -1, substring throws, and the catch stores the whole expression as
            // the path.
            String expressionValue = propertyGqlExpression.substring( 0, indexOfLastForwardSlash );
            String propertyValue = propertyGqlExpression.substring( indexOfLastForwardSlash + 1 );
            setPropertyMethod.invoke( control, new Object[]{propertyValue} );
            control.setMicroblockPath( expressionValue );
        }
        catch ( Exception e ) {
            // control has no property of its own, so it takes the full expression as its path
            control.setMicroblockPath( propertyGqlExpression );
        }
    }

    /**
     * The inverse of setControlsExpressionValues, so a control configured from a property rebuilds
     * that property's full path and matches it again. Example: path "a/b" with property "c" gives
     * "a/b/c"; a property ".x" gives "a/b.x".
     */
    private String getControlsExpression ( Control control ) {
        String expressionValue = control.getMicroblockPath();

        try {
            Method getPropertyMethod = control.getClass().getDeclaredMethod( "getProperty", new Class[]{} );
            String propertyValue = ( String ) getPropertyMethod.invoke( control, new Object[]{} );
            if ( propertyValue != null && propertyValue.length() > 0 ) { // the control defines the property name itself
                if ( propertyValue.startsWith( "." ) )
                    expressionValue += propertyValue;
                else
                    expressionValue += "/" + propertyValue;
            }
        }
        catch ( Exception e ) {
            // control does not define a property; use the microblock path alone
        }

        return expressionValue;

    }

    private Class getControlClassFromPropertyType ( String propertyType ) {
        Class controlClass = PROPERTY_TYPE_TO_CONTROL_MAP.get( propertyType );
        if ( controlClass != null ) {
            return controlClass;
        }
        else {
            throw new RuntimeException( "LogicGraphicsProperties.getControlClassFromPropertyType( String propertyType ) + unknown logic builder property type!" );
        }
    }

    /**
     * Only the types put here can be turned into controls by createControls.
     */
    private final static HashMap<String, Class> PROPERTY_TYPE_TO_CONTROL_MAP = new HashMap<String, Class>();

    static {
        PROPERTY_TYPE_TO_CONTROL_MAP.put( "chrstr", SingleLineTextControl.class );
    }


}

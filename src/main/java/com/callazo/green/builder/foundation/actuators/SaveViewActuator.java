/*
 * Saves a view by handing a serialize-out interaction to the serialization director, then updates
 * the view and its listeners if that succeeds. Views not generated by the equipment builder lose
 * their equipment selections resource before serializing. A failed serialize returns false and
 * leaves the modified and upgraded flags as they were. The title key and icon describe the save
 * action.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.MostRecentlyUsedListManager;
import com.callazo.green.common.foundation.languages.ResourceKey;

import javax.swing.ImageIcon;

public class SaveViewActuator extends ActuatorAbstract {

    /**
     * Dependencies
     */
    private SerializationDirector serializerDirector;
    private MostRecentlyUsedListManager recentlyUsedListManager;
    private ViewDirector viewDirector;

    /**
     * Public constructor
     */
    public SaveViewActuator(ViewDirector viewDirector, SerializationDirector serializerDirector,
                            MostRecentlyUsedListManager recentlyUsedListManager) {

        this.viewDirector = viewDirector;
        this.serializerDirector = serializerDirector;
        this.recentlyUsedListManager = recentlyUsedListManager;
    }

    /**
     * Attempts to serialize out the view of the given interaction
     * @param interaction SerializeOutInteraction
     * @return boolean true if the view was serialized out
     */
    public boolean activate(SerializationDirector.SerializeOutInteraction interaction){

        View view = interaction.getView();

        // The resource is removed before serializing, so it is left out of the output unless the
        // equipment builder produced this save.
        if(!interaction.isGeneratedByEquipmentBuilder())
            removeEquipmentBuilderXmlEntry(view);

        if(serializerDirector.serializeOut(interaction)){
            // Internal serialize-outs keep the modified flag, send no saved notice and leave the
            // recently used list unchanged; only the upgraded-state flag is cleared for them.
            if(!interaction.isInternalSerializeOut()){
                view.setModified(false);
                viewDirector.notifyViewSaved(view);
                recentlyUsedListManager.addFile(view.getFile());


            }

            view.setUpgradedViewState(false);
            return true;
        }else
            return false;
    }

    private void removeEquipmentBuilderXmlEntry(View view){
        view.removeResource(new ResourceKey("equipmentbuilder/equipment_selections.xml"));
    }

    @Override
    public String getTitleResourceKey(){
        return "file.save";
    }

    @Override
    public ImageIcon getIcon(){
        return VbImage.IMAGE_SAVE.getIcon();
    }


}

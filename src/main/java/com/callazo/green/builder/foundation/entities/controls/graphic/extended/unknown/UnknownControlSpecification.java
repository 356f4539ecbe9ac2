/*
 * Describes a placeholder control built from serialized info. It keeps the control's definition
 * id, versions and extension name along with the given error text. It uses the shared
 * UnknownRenderer and an editor creator that carries the error. The control has a fixed 20 by 20
 * size that the user cannot resize. It also registers the same do-nothing upgrade task for each
 * version from 1 up to the current file version minus one.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.unknown;

import com.callazo.green.addonsupport.view.control.properties.upgrade.SingleVersionUpgradeTask;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyConverter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.SerializedControlInfo;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.specification.StandardJava2DControlSpecification;

import java.awt.Dimension;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UnknownControlSpecification extends StandardJava2DControlSpecification
{
    /**
     * A single renderer is shared by all specifications, and UnknownRenderer treats all its
     * instances as equal in any case.
     */
    private static final UnknownRenderer RENDERER = new UnknownRenderer();
    private static final DummyUpgradeTask dummyUpgradeTask = new DummyUpgradeTask();

    private String error;

    private String extensionName;

    public UnknownControlSpecification(SerializedControlInfo controlInfo, String title, String error, ControlPropertiesDefinition controlPropertiesDefinition)
    {
        super(controlInfo.getControlDefinitionID(),
                title,
                controlInfo.getCurrentVersion(),
                controlInfo.getReadFileVersion(),
                RENDERER,
                controlPropertiesDefinition,
                new UnknownControlEditorCreator(error), new StandardPropertyConverter());

        this.error = error;
        this.extensionName = controlInfo.getExtensionName();

        // A small 20 by 20 box, enough to fit the question mark the renderer draws.
        setInitialSize(new Dimension(20, 20));

        setUserResizable(false, false);

        // This runs after the super call, because generateUpgradeTasks reads
        // getCurrentFileVersion.
        setAllUpgradeTasks(generateUpgradeTasks());
    }

    private Map<Integer, SingleVersionUpgradeTask> generateUpgradeTasks()
    {
        Map<Integer, SingleVersionUpgradeTask> tasks = new LinkedHashMap<Integer, SingleVersionUpgradeTask>();

        // For example, a current file version of 4 gives keys 1, 2 and 3, in that order because
        // LinkedHashMap keeps insertion order. A version of 1 or less gives an empty map.
        for (int index = 1; index < getCurrentFileVersion(); index++)
        {
            // Every key maps to the same shared DummyUpgradeTask instance.
            tasks.put(index, dummyUpgradeTask);
        }

        return tasks;
    }
}

/*
 * Builds the description objects, basic infos and lists that StandardControlEditorCreator
 * assembles. The creator gets all of them from this class instead of constructing them itself.
 * Most methods just call a constructor with the arguments they are given. The one
 * ChoiceContainerFactory passed in at construction goes to every drop list and radio button
 * description made here.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.addonsupport.viewbuilder.control.editor.CustomComponentFactory;
import com.callazo.green.addonsupport.viewbuilder.control.editor.FileFieldListener;
import com.callazo.green.addonsupport.viewbuilder.control.properties.CharacterValidator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice.Choice;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice.ChoiceContainerFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.CheckboxUIElementDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.ColorUIElementDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.ControlSizeUIElementDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.CustomControlUIElementDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.DropListUIElementDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.FileFieldUIElementDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.PropertyEditorUIElementDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.RadioButtonUIElementDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.SingleRootPaneUIElementDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.TabPaneDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.TabUIElementDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.TextUIElementDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.TitledBorderUIElementDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.VerticalSpaceUIElementDescription;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class StandardControlEditorCreatorHelperFactory
{
    /**
     * Shared by every drop list and radio button description this factory creates.
     */
    @NotNull private ChoiceContainerFactory choiceContainerFactory;

    public StandardControlEditorCreatorHelperFactory(@NotNull ChoiceContainerFactory choiceContainerFactory)
    {
        this.choiceContainerFactory = choiceContainerFactory;
    }

    /**
     * Needs only the basic info, since a checkbox takes no choices or validator.
     */
    public CheckboxUIElementDescription createCheckboxUIElementDescription(@NotNull BasicUIElementDescriptionInfo descriptionInfo)
    {
        return new CheckboxUIElementDescription(descriptionInfo);
    }

    public ColorUIElementDescription createColorUIElementDescription(@NotNull BasicUIElementDescriptionInfo descriptionInfo)
    {
        return new ColorUIElementDescription(descriptionInfo);
    }

    /**
     * Takes no arguments and is not tied to a property, so there is no info.
     */
    public ControlSizeUIElementDescription createControlSizeUIElementDescription()
    {
        return new ControlSizeUIElementDescription();
    }

    /**
     * The component factory is handed on unchanged to the description.
     */
    public CustomControlUIElementDescription createCustomControlUIElementDescription(CustomComponentFactory componentFactory)
    {
        return new CustomControlUIElementDescription(componentFactory);
    }

    /**
     * Receives the same choices list object that the creator gives to the ChoiceBuilder, plus the
     * shared choice container factory.
     */
    public DropListUIElementDescription createDropListUIElementDescription(@NotNull BasicUIElementDescriptionInfo descriptionInfo,
                                                                           boolean isEditable,
                                                                           @NotNull List<Choice> choices,
                                                                           @NotNull CharacterValidator characterValidator)
    {
        return new DropListUIElementDescription(descriptionInfo,
                                                isEditable,
                                                choices,
                                                characterValidator,
                                                choiceContainerFactory);
    }

    /**
     * The extensions arrive from the creator with any single leading dot already removed, and the
     * listener is never null there.
     */
    public FileFieldUIElementDescription createFileFieldUIElementDescription(@NotNull BasicUIElementDescriptionInfo descriptionInfo,
                                                                             @NotNull FileFieldListener fileFieldListener,
                                                                             @NotNull String fileDescription,
                                                                             @NotNull String[] fileExtensions)
    {
        return new FileFieldUIElementDescription(descriptionInfo,
                                                 fileFieldListener,
                                                 fileDescription,
                                                 fileExtensions);
    }

    /**
     * Like the drop list, it gets the creator's choices list and the shared choice container
     * factory.
     */
    public RadioButtonUIElementDescription createRadioButtonUIElementDescription(@NotNull BasicUIElementDescriptionInfo descriptionInfo,
                                                                                 boolean eachOnSeparateLine,
                                                                                 @NotNull List<Choice> choices)
    {
        return new RadioButtonUIElementDescription(descriptionInfo,
                                                   eachOnSeparateLine,
                                                   choices,
                                                   choiceContainerFactory);
    }

    /**
     * The creator passes a copy from createSubElementList here, because it clears its own list
     * right after this call.
     */
    public SingleRootPaneUIElementDescription createSingleRootPaneUIElementDescription(@NotNull List<PropertyEditorUIElementDescription> subDescriptions)
    {
        return new SingleRootPaneUIElementDescription(subDescriptions);
    }

    /**
     * Starts with a new empty tab list; tabs are added later through addTabDescription, one per
     * createWithinTab call.
     */
    public TabPaneDescription createTabPaneDescription()
    {
        return new TabPaneDescription(new ArrayList<>());
    }

    /**
     * The sub descriptions are the list of the sub creator that the caller fills through the
     * returned builder.
     */
    public TabUIElementDescription createTabUIElementDescription(@NotNull String titleOrResourceKey,
                                                                 @NotNull List<? extends PropertyEditorUIElementDescription> subDescriptions)
    {
        return new TabUIElementDescription(titleOrResourceKey,
                                           subDescriptions);
    }

    /**
     * Carries the microblock flag worked out by the creator and the validator looked up for the
     * property.
     */
    public TextUIElementDescription createTextUIElementDescription(@NotNull BasicUIElementDescriptionInfo descriptionInfo,
                                                                   boolean isMicroblockProperty,
                                                                   @NotNull CharacterValidator characterValidator)
    {
        return new TextUIElementDescription(descriptionInfo,
                                            isMicroblockProperty,
                                            characterValidator);
    }

    /**
     * Like the tab, it takes the sub creator's list, whose contents are added after this call.
     */
    public TitledBorderUIElementDescription createTitledBorderUIElementDescription(@NotNull String titleOrResourceKey, @NotNull List<PropertyEditorUIElementDescription> subDescriptions)
    {
        return new TitledBorderUIElementDescription(titleOrResourceKey, subDescriptions);
    }

    /**
     * The height is passed on as given, and no range is enforced here.
     */
    public VerticalSpaceUIElementDescription createVerticalSpaceUIElementDescription(int height)
    {
        return new VerticalSpaceUIElementDescription(height);
    }

    /**
     * Only pairs the definition with the property id; no check is made that the property exists.
     */
    public BasicUIElementDescriptionInfo createInfo(@NotNull ControlPropertiesDefinition controlPropertiesDefinition,
                                                    @NotNull String propertyID)
    {
        return new BasicUIElementDescriptionInfo(controlPropertiesDefinition,
                                                 propertyID);
    }

    /**
     * A shallow copy: the same descriptions in the same order, in a new ArrayList that is
     * unaffected when the source is cleared.
     */
    public List<PropertyEditorUIElementDescription> createSubElementList(List<PropertyEditorUIElementDescription> elementDescriptions)
    {
        return new ArrayList<>(elementDescriptions);
    }

    /**
     * A new mutable empty list on each call, so each drop list or radio group gets its own
     * choices.
     */
    public List<Choice> createChoiceList()
    {
        return new ArrayList<>();
    }

    /**
     * Binds the standard property assistant passed to create into the factory the editor uses.
     */
    public UIElementDescriptionBasedControlEditorHelperFactoryFactory createUIElementDescriptionBasedControlEditorHelperFactoryFactory(StandardPropertyAssistant standardPropertyAssistant)
    {
        return new UIElementDescriptionBasedControlEditorHelperFactoryFactory(standardPropertyAssistant);
    }
}

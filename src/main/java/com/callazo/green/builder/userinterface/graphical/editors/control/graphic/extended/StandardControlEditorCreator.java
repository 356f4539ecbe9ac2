/*
 * Collects, in call order, the UI element descriptions that make up one control's property editor,
 * building each from the control's properties definition through the helper factory. Each add
 * method builds a basic info for the property and has a lambda turn it into a type-specific
 * description, which goes onto a shared list. A titled border or tab section gets a fresh creator
 * from the creator factory, and that creator's list is passed into the parent's section
 * description, so later adds on the returned builder fill that section. Non-text inputs throw if
 * their property is searchable. create wraps the list in a single root pane when needed and hands
 * it to the description-based editor.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.addonsupport.viewbuilder.control.ControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.editor.ChoiceBuilder;
import com.callazo.green.addonsupport.viewbuilder.control.editor.ControlEditorBuilder;
import com.callazo.green.addonsupport.viewbuilder.control.editor.CustomComponentFactory;
import com.callazo.green.addonsupport.viewbuilder.control.editor.FileFieldListener;
import com.callazo.green.addonsupport.viewbuilder.control.properties.CharacterValidator;
import com.callazo.green.builder.common.BuilderUtilities;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.SwingFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice.Choice;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.PropertyEditorUIElementDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.SingleRootPaneUIElementDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.TabPaneDescription;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.TabUIElementDescription;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardControlEditorCreator
        implements ControlEditorCreator
{

    /**
     * Descriptions in the order they were added. getElementDescriptions hands out this same list
     * object, and the section methods pass a sub creator's list into the parent's description, so
     * addRootPane changes it in place rather than assigning a new list.
     */
    @NotNull
    private List<PropertyEditorUIElementDescription> elementDescriptions;
    @NotNull
    private ControlPropertiesDefinition controlPropertiesDefinition;
    @NotNull
    private StandardControlEditorCreatorHelperFactory helperFactory;
    @NotNull
    private ChoiceBuilderFactory choiceBuilderFactory;
    @NotNull
    private StandardControlEditorCreatorFactory standardControlEditorCreatorFactory;
    @NotNull
    private SwingFactory swingFactory;

    /**
     * Convenience constructor that starts with an empty ArrayList and its own new SwingFactory.
     */
    public StandardControlEditorCreator(@NotNull ControlPropertiesDefinition controlPropertiesDefinition,
                                        @NotNull StandardControlEditorCreatorHelperFactory helperFactory,
                                        @NotNull ChoiceBuilderFactory choiceBuilderFactory,
                                        @NotNull StandardControlEditorCreatorFactory standardControlEditorCreatorFactory)
    {
        this(new ArrayList<>(),
             controlPropertiesDefinition,
             helperFactory,
             choiceBuilderFactory,
             standardControlEditorCreatorFactory,
             new SwingFactory());
    }

    /**
     * Stores every argument as given; the supplied list itself is appended to and later cleared,
     * not copied.
     */
    public StandardControlEditorCreator(@NotNull List<PropertyEditorUIElementDescription> elementDescriptions,
                                        @NotNull ControlPropertiesDefinition controlPropertiesDefinition,
                                        @NotNull StandardControlEditorCreatorHelperFactory helperFactory,
                                        @NotNull ChoiceBuilderFactory choiceBuilderFactory,
                                        @NotNull StandardControlEditorCreatorFactory standardControlEditorCreatorFactory,
                                        @NotNull SwingFactory swingFactory)
    {
        this.elementDescriptions = elementDescriptions;
        this.controlPropertiesDefinition = controlPropertiesDefinition;
        this.helperFactory = helperFactory;
        this.choiceBuilderFactory = choiceBuilderFactory;
        this.standardControlEditorCreatorFactory = standardControlEditorCreatorFactory;
        this.swingFactory = swingFactory;
    }

    /**
     * Builds the shared info for the property, then lets the type-specific creator turn it into a
     * description; a null result adds nothing and raises no error.
     */
    private void addDescription(String propertyID,
                                UIElementDescriptionCreator creator)
    {
        BasicUIElementDescriptionInfo descriptionInfo = extractBasicUIElementDescriptionInfoForProperty(propertyID);
        PropertyEditorUIElementDescription elementDescription = creator.createUIElementDescription(descriptionInfo);
        if(elementDescription != null){
            elementDescriptions.add(elementDescription);
        }
    }

    /**
     * Supplied as a lambda by each add method, so the type-specific construction runs only after
     * the common info has been built.
     */
    private interface UIElementDescriptionCreator
    {
        PropertyEditorUIElementDescription createUIElementDescription(BasicUIElementDescriptionInfo descriptionInfo);
    }

    /**
     * Pairs this creator's properties definition with the property id; every property-bound add
     * method goes through here.
     */
    @NotNull
    private BasicUIElementDescriptionInfo extractBasicUIElementDescriptionInfoForProperty(String propertyID)
    {
        return helperFactory.createInfo(controlPropertiesDefinition,
                                        propertyID);
    }

    /**
     * Text fields skip the searchable check, since only text-based fields may be searchable. The
     * microblock flag is true only when the id equals the definition's microblock property path
     * exactly.
     */
    public void addTextField(@NotNull String propertyID)
    {
        addDescription(propertyID,
                       descriptionInfo -> {
                           boolean isMicroblockProperty = propertyID.equals(controlPropertiesDefinition.getMicroblockPropertyPath());
                           return helperFactory.createTextUIElementDescription(descriptionInfo,
                                                                               isMicroblockProperty,
                                                                               extractCharacterValidatorForProperty(descriptionInfo));
                       });
    }

    /**
     * Looks the validator up by the id stored in the info, which is the same id passed to
     * addDescription.
     */
    private CharacterValidator extractCharacterValidatorForProperty(BasicUIElementDescriptionInfo descriptionInfo)
    {
        return controlPropertiesDefinition.getCharacterValidator(descriptionInfo.getPropertyID());
    }

    /**
     * The searchable check runs first, so a rejected property throws before anything is appended.
     */
    public void addCheckBox(@NotNull String propertyID)
    {
        verifyNotSearchableProperty(propertyID);
        addDescription(propertyID,
                       descriptionInfo -> helperFactory.createCheckboxUIElementDescription(descriptionInfo));
    }

    /**
     * Only non-editable drop lists are checked, because an editable one accepts typed text like a
     * text field. The same choices list object goes to the description and to the returned
     * ChoiceBuilder, and it starts empty, so its entries come from calls made on that builder
     * after this method returns.
     */
    public ChoiceBuilder addDropList(@NotNull String propertyID,
                                     boolean isEditable)
    {
        if(!isEditable){
            verifyNotSearchableProperty(propertyID);//Could have typed in invalid text and stored it.
        }
        List<Choice> choices = helperFactory.createChoiceList();
        addDescription(propertyID,
                       descriptionInfo -> helperFactory.createDropListUIElementDescription(descriptionInfo,
                                                                                           isEditable,
                                                                                           choices,
                                                                                           extractCharacterValidatorForProperty(descriptionInfo)));
        return choiceBuilderFactory.create(choices);
    }

    /**
     * Radio groups are always checked for searchability. Like the drop list, the description and
     * the returned builder receive the same, initially empty, choices list.
     */
    public ChoiceBuilder addRadioGroup(@NotNull String propertyID,
                                       boolean eachOnSeparateLine)
    {
        verifyNotSearchableProperty(propertyID);
        List<Choice> choices = helperFactory.createChoiceList();
        addDescription(propertyID,
                       descriptionInfo -> helperFactory.createRadioButtonUIElementDescription(descriptionInfo,
                                                                                              eachOnSeparateLine,
                                                                                              choices));
        return choiceBuilderFactory.create(choices);
    }

    /**
     * A null listener is replaced with a no-op one, so the description always gets a listener.
     * Extensions are normalised first, e.g. ".png" and "jpg" become "png" and "jpg".
     */
    public void addFileField(@NotNull String propertyID,
                             @Nullable FileFieldListener originalFileFieldListener,
                             @NotNull String fileDescription,
                             @NotNull String... fileExtensions)
    {
        FileFieldListener fileFieldListener = originalFileFieldListener != null ? originalFileFieldListener : new DummyFileFieldListener();
        String[] correctedFileExtensions =  removeDotFromFileExtensions(fileExtensions);
        addDescription(propertyID,
                       descriptionInfo -> helperFactory.createFileFieldUIElementDescription(descriptionInfo,
                                                                                            fileFieldListener,
                                                                                            fileDescription,
                                                                                            correctedFileExtensions));
    }

    /**
     * Keeps the input order and length; an empty varargs call yields an empty array.
     */
    private String[] removeDotFromFileExtensions(String[] fileExtensions)
    {
        List<String> newFileExtensions = new ArrayList<>();
        for(String fileExtension: fileExtensions){
            newFileExtensions.add(removeDotPrefix(fileExtension));
        }
        return newFileExtensions.toArray(new String[fileExtensions.length]);
    }

    /**
     * Strips only one leading dot, so "..txt" becomes ".txt" and "txt" is returned unchanged.
     */
    private String removeDotPrefix(String fileExtension)
    {
        if(fileExtension.startsWith(".")){
            return fileExtension.substring(1);
        }
        return fileExtension;
    }

    /**
     * Listener whose two callbacks do nothing, used when addFileField receives null.
     */
    private class DummyFileFieldListener
            implements FileFieldListener
    {

        @Override public void fileCleared(ControlInstance controlInstance)
        {
            //Dummy
        }

        @Override public void fileSet(ControlInstance controlInstance,
                                      File file)
        {
            //Dummy
        }
    }

    /**
     * Adds a text field for the path id, then an editable drop list for the property. Being
     * editable, the drop list skips the searchable check. Its choices are filled right away rather
     * than left to the caller.
     */
    public void addMicroblockPathAndProperty(@NotNull String microblockPathID,
                                             @NotNull String propertyID)
    {
        addTextField(microblockPathID);
        ChoiceBuilder choiceBuilder = addDropList(propertyID, true);
        buildStandardPropertyChoices(choiceBuilder);
    }

    /**
     * Loads the path property choices through BuilderUtilities and adds only each choice's stored
     * value as a simple choice, in list order.
     */
    @NotNull
    private void buildStandardPropertyChoices(ChoiceBuilder choiceBuilder)
    {
        LanguageInfo languageInfo = createDummyLanguageInfo();
        List<BuilderUtilities.ReferenceNameChoice> referenceNameChoices = BuilderUtilities.loadPathProperties(languageInfo);
        for(int index = 0; index < referenceNameChoices.size(); index++){
            BuilderUtilities.ReferenceNameChoice choice = referenceNameChoices.get(index);
            choiceBuilder.addSimpleChoice(choice.getStoredValue());
        }
    }

    /**
     * LanguageInfo built with two null constructor arguments, whose getText returns the resource
     * key itself, so any text lookup made while loading choices yields the key.
     */
    @NotNull
    private LanguageInfo createDummyLanguageInfo()
    {
        return new LanguageInfo(null,
                                null)
        {
            @Override
            public String getText(String resourceKey)
            {
                return resourceKey;
            }
        };
    }

    /**
     * Color pickers are a non-text input, so searchable properties are rejected before the
     * description is added.
     */
    public void addColorPicker(@NotNull String propertyID)
    {
        verifyNotSearchableProperty(propertyID);
        addDescription(propertyID,
                       descriptionInfo -> helperFactory.createColorUIElementDescription(descriptionInfo));
    }

    /**
     * Not tied to a property, so it bypasses addDescription and is appended without an info or a
     * null check.
     */
    public void addControlSizeFields()
    {
        elementDescriptions.add(helperFactory.createControlSizeUIElementDescription());
    }

    /**
     * The height is passed through unchanged, with no range check here.
     */
    public void addVerticalSpace(int height)
    {
        elementDescriptions.add(helperFactory.createVerticalSpaceUIElementDescription(height));
    }

    /**
     * Appended directly; the factory is handed on unchanged to the description.
     */
    public void addCustomComponent(@NotNull CustomComponentFactory componentFactory)
    {
        elementDescriptions.add(helperFactory.createCustomControlUIElementDescription(componentFactory));
    }

    /**
     * The sub creator uses the same properties definition, and its list goes into the titled
     * border appended here; the caller fills the border through the returned builder. This code
     * never calls create on the sub creator, so its list is not wrapped in a root pane.
     */
    public ControlEditorBuilder createWithinTitledBorder(String titleOrResourceKey)
    {
        StandardControlEditorCreator subFactory = standardControlEditorCreatorFactory.create(controlPropertiesDefinition);
        elementDescriptions.add(helperFactory.createTitledBorderUIElementDescription(titleOrResourceKey,
                                                                                     subFactory.getElementDescriptions()));
        return subFactory;
    }

    /**
     * Consecutive tab calls share one tab pane. Tab A then tab B gives one pane with two tabs,
     * while tab A, a text field, then tab B gives two separate panes, because the last description
     * is no longer a tab pane.
     */
    public ControlEditorBuilder createWithinTab(String titleOrResourceKey)
    {
        TabPaneDescription tabPaneDescription = determineTabPaneDescription();
        StandardControlEditorCreator subFactory = standardControlEditorCreatorFactory.create(controlPropertiesDefinition);
        TabUIElementDescription tabUIElementDescription = helperFactory.createTabUIElementDescription(titleOrResourceKey,
                                                                                                      subFactory.getElementDescriptions());
        tabPaneDescription.addTabDescription(tabUIElementDescription);
        return subFactory;
    }

    /**
     * Reuses the last description if it is a tab pane; otherwise creates an empty one and appends
     * it, so the tab is added to a pane that is already in the list.
     */
    private TabPaneDescription determineTabPaneDescription()
    {
        TabPaneDescription tabPaneDescription;
        if(isLastDescriptionATabPane()){
            tabPaneDescription = (TabPaneDescription) elementDescriptions.get(elementDescriptions.size() - 1);
        } else {
            tabPaneDescription = helperFactory.createTabPaneDescription();
            elementDescriptions.add(tabPaneDescription);
        }
        return tabPaneDescription;
    }

    /**
     * An empty list has no last element, so it returns false and a new tab pane is created.
     */
    private boolean isLastDescriptionATabPane()
    {
        if(elementDescriptions.isEmpty()){
            return false;
        }
        return elementDescriptions.get(elementDescriptions.size() - 1) instanceof TabPaneDescription;
    }

    /**
     * Wraps the list first, so the editor receives it in its final shape. It receives this same
     * list object, a new empty list and the swing factory.
     */
    @Override
    public ControlEditor create(StandardPropertyAssistant standardPropertyAssistant)
    {
        addRootPane();
        UIElementDescriptionBasedControlEditorHelperFactoryFactory helperFactoryFactory = helperFactory.createUIElementDescriptionBasedControlEditorHelperFactoryFactory(standardPropertyAssistant);
        return new UIElementDescriptionBasedControlPropertiesEditor(elementDescriptions,
                                                                    new ArrayList<>(),
                                                                    helperFactoryFactory,
                                                                    swingFactory);
    }

    /**
     * Leaves an empty list alone. Only the first entry is tested, so a list such as tab pane then
     * text field is not wrapped. Otherwise the entries are copied into a new list for the root
     * pane before the clear, and the root pane becomes the only entry. A second create call
     * therefore does not wrap again.
     */
    private void addRootPane()
    {
        if(elementDescriptions.isEmpty()){
            return;
        }
        PropertyEditorUIElementDescription firstDescription = elementDescriptions.get(0);
        if ((firstDescription instanceof TabPaneDescription) || (firstDescription instanceof SingleRootPaneUIElementDescription))
        {
            return;//Don't need to add a root JPanel, so it's fine as is.
        }
        // createSubElementList returns a copy; passing elementDescriptions itself would leave the
        // root pane holding a list that the next line empties.
        SingleRootPaneUIElementDescription singleRootPaneUIElementDescription = helperFactory.createSingleRootPaneUIElementDescription(helperFactory.createSubElementList(elementDescriptions));
        elementDescriptions.clear();
        elementDescriptions.add(singleRootPaneUIElementDescription);
    }

    private void verifyNotSearchableProperty(String propertyID)
    {
        // Thrown as an unchecked RuntimeException while the editor is being described, with the
        // property id in the message.
        if(controlPropertiesDefinition.isSearchable(propertyID)){
            throw new RuntimeException("The '" + propertyID + "' property is marked as searchable but it's presenting itself in a non-text UI. Only text-based fields can be searchable. Otherwise, the user could do a Replace and insert an invalid value.");
        }
    }

    /**
     * Returns the live list, not a copy; section methods rely on this to link a sub creator's
     * contents into the parent.
     */
    @NotNull
    public List<PropertyEditorUIElementDescription> getElementDescriptions()
    {
        return elementDescriptions;
    }
}

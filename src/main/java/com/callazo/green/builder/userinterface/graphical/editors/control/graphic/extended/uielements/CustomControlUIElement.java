/*
 * Hosts a component created by a CustomComponentFactory inside the property editor and passes the
 * editor's lifecycle calls on to it. buildUI must run first. It creates the component, records the
 * property IDs the component reports, lays out the component's optional header beside its main
 * component and registers that header with the build state. Registration, saving on close,
 * refreshing, enabling, showing and validating are then handed to that component, which stays null
 * until buildUI runs.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.addonsupport.viewbuilder.control.editor.CustomComponent;
import com.callazo.green.addonsupport.viewbuilder.control.editor.CustomComponentFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomControlUIElement implements PropertyEditorUIElement
{
    @NotNull
    private final CustomComponentFactory componentFactory;
    private SwingFactory swingFactory;
    @NotNull
    private List<String> propertyIDs = new ArrayList<>();
    @Nullable
    private CustomComponent customComponent;

    public CustomControlUIElement(@NotNull CustomComponentFactory componentFactory, @NotNull SwingFactory swingFactory)
    {
        this.componentFactory = componentFactory;
        this.swingFactory = swingFactory;
    }

    @Override
    public void buildUI(ControlInstanceInternal controlInstance, BuildUIHelper buildUIHelper, BuildUIState buildUIState)
    {
        customComponent = componentFactory.createComponent(controlInstance, buildUIHelper.getEditorUtils());
        setPropertyIds();
        JComponent headerComponent = customComponent.getHeaderComponent();
        JPanel panel = createHeaderAndComponentPanel(headerComponent, customComponent.getMainUIComponent());
        buildUIState.getParentPanel().add(panel);
        // The same header component is both placed in the row panel and registered with the build
        // state.
        buildUIState.addHeader(headerComponent);
    }

    private void setPropertyIds() {
        String[] ids = customComponent.getPropertyIds();
        if (ids != null)
        {
            propertyIDs.addAll(Arrays.asList(ids));
        }
    }

    protected JPanel createHeaderAndComponentPanel(JComponent headerLabel, JComponent component)
    {
        // The panel and its layout come from swingFactory rather than being constructed here, so
        // another factory or an override changes how the row is built.
        JPanel panel = swingFactory.createPanel();
        panel.setLayout(swingFactory.createBoxLayout(panel, BoxLayout.X_AXIS));

        // When the header is null, the row holds only the main component.
        if (headerLabel != null)
            panel.add(headerLabel);
        panel.add(component);

        return panel;
    }

    @Override
    public void registerProperties(StandardPropertyAssistant standardPropertyAssistant)
    {
        for (String propertyID : propertyIDs)
        {
            // Each ID is registered twice, once for this element and once for the custom component
            // itself.
            standardPropertyAssistant.register(propertyID, this);
            standardPropertyAssistant.register(propertyID, customComponent);
        }
    }

    @Override
    public void editorIsAboutToClose()
    {
        customComponent.saveValuesToControlInstance();
    }

    @Override
    public void propertyValueHasChanged()
    {
        customComponent.updateValuesFromControlInstance();
    }

    @Override
    public void enable(boolean isEnabled)
    {
        customComponent.enable(isEnabled);
    }

    @Override
    public void show(boolean isShown)
    {
        customComponent.show(isShown);
    }

    @Override
    public void validateNow()
    {
        customComponent.validate();
    }

    @Override
    public boolean equals(Object that)
    {
        // equals and hashCode are derived reflectively from all fields, including customComponent
        // and propertyIDs. Both results therefore change once buildUI fills those fields.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}

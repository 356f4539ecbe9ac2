/*
 * Builds and drives the main palette bar: initialize turns each section definition into a section
 * of concrete palette items and hands the list to a PaletteBar. After that the class reacts to
 * outside events. Control program activation, lock changes and equipment classification changes
 * update the shared isInsideMultiblock and currentControlProgram fields, which the inner section
 * and item classes read live to decide visibility and enablement; visibility is then recomputed
 * and available-palette observers are told. Section selections from the bar are forwarded into a
 * synchronization group. The last chosen section's order is saved in user preferences at shutdown
 * and restored after startup.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.green.common.ui.synchronize.BasicSynchronizationGroup;
import com.callazo.green.common.ui.synchronize.SynchronizationGroup;
import com.callazo.green.common.ui.synchronize.SynchronizedItem;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.palette.DefinitionPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.ExpandableGapPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.MicroblockDefinitionPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.foundation.palette.SpacerPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.DeveloperMode;
import com.callazo.logicbuilder.userinterface.graphical.palette.generic.PaletteBar;
import com.callazo.logicbuilder.userinterface.graphical.palette.generic.PaletteItem;
import com.callazo.logicbuilder.userinterface.graphical.palette.generic.PaletteSection;
import com.callazo.logicbuilder.userinterface.graphical.palette.restrictor.MicroblockFilterStrategy;
import com.callazo.logicbuilder.userinterface.graphical.palette.restrictor.MicroblockFilterStrategyFactory;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.GrayFilter;
import javax.swing.JComponent;

public class LogicBuilderPalette implements InternationalizationObserver, SynchronizationGroup, SynchronizedItem,
                                            PaletteBar.SelectionChangedObserver, ActiveControlProgramObserver, LockedControlProgramService.LockedStateObserver,
                                            Application.ApplicationObserver, CompileTypeService.CompileTypeObserver
{
    /**
     * Fallback image key that SpacerPaletteItem uses when its descriptor names no image.
     */
    public static final String BLANK_IMAGE_MENU_KEY = "blank-menu-image.png"; //todo: name with palette?
    /**
     * Preference key under which the order number of the current section is saved at shutdown and
     * read back after startup.
     */
    public static final String LAST_SECTION = "last-section";

    /**
     * Replaced on every languageInfoChanged; the inner section and item constructors read it, so
     * it has to be set before sections are built.
     */
    private LanguageInfo languageInfo;
    /**
     * Receives the definition of any palette-bar definition item the user selects, through that
     * item's selected method.
     */
    private DefinitionableAdderAndEditor definitionableAdderAndEditor;

    private PaletteBar paletteBar = new PaletteBar();
    /**
     * This palette adds itself here in initialize and forwards its own bar selections into it.
     */
    private BasicSynchronizationGroup basicSynchronizationGroup = new BasicSynchronizationGroup();
    /**
     * Notifies AvailablePalettesChangedObserver instances after each visibility reset.
     */
    private ObservableOverlord availablePalettesObservableOverlord = new ObservableOverlord();


    /**
     * Read live by BasicPaletteSection.isVisible and by the microblock items' isEnabled and
     * canBeSelected, so a change takes effect on the next query without rebuilding items.
     */
    private boolean isInsideMultiblock = false;
    /**
     * The program of the active view, or null; it picks the filter strategy and the vendor
     * channel, and it is compared by reference in lockedStateChanged to ignore events for other
     * programs.
     */
    private ControlProgram currentControlProgram = null;


    /**
     *
     * @param definitionableAdderAndEditor - the interface for creating definitions from palettes
     */
    public LogicBuilderPalette(DefinitionableAdderAndEditor definitionableAdderAndEditor)
    {
        this.definitionableAdderAndEditor = definitionableAdderAndEditor;
    }

    /**
     *
     * @param paletteSections List
     * @param applicationLanguageInfo - a LanguageInfo
     * @param lockedControlProgramService - a LockedControlProgramService
     */
    public void initialize(List<PaletteSectionDefinition> paletteSections, LanguageInfo applicationLanguageInfo, LockedControlProgramService lockedControlProgramService)
    {
        // Set first because the section and item constructors called from
        // instantiatePaletteSections read this field.
        languageInfo = applicationLanguageInfo;

        //observers
        lockedControlProgramService.addLockedStateObserver(this, true);
        paletteBar.addSelectionChangedObserver(this, true);  // we're listening for when the menu bar changes selections.
        basicSynchronizationGroup.addSynchronizedItem(this);

        paletteBar.initialize(languageInfo);

        instantiatePaletteSections(paletteSections);

        // Runs after the bar has its sections, so visibility is computed, and observers told, for
        // the full set.
        resetVisibleSections();

        // Get everything configured properly before it is time to display.
        languageInfoChanged(languageInfo);
    }

    /**
     * Creates the list of sections and items and hands them to the palette bar.
     *
     * @param paletteSections List
     */
    private void instantiatePaletteSections(List<PaletteSectionDefinition> paletteSections)
    {
        // Sections keep the order of the definitions list.
        List<PaletteSection> sections = new ArrayList<PaletteSection>();
        for ( PaletteSectionDefinition sectionDefinition : paletteSections )
        {
            PaletteSection section = instantiatePaletteSection(sectionDefinition);
            if (null != section)
            {
                sections.add(section);
            }
        }

        paletteBar.setSections( sections );
    }


    /**
     * This method handles the creation of each palette section.
     *
     * @param sectionDefinition PaletteSectionDefinition
     * @return PaletteSection
     */
    private PaletteSection instantiatePaletteSection(PaletteSectionDefinition sectionDefinition)
    {
        List<PaletteItem> items = new ArrayList<PaletteItem>();
        // Every descriptor yields an item; an unrecognised descriptor type throws from
        // processPaletteItem and aborts the whole build.
        for (PaletteItemDescriptor itemDescriptor : sectionDefinition.getItems())
        {

            PaletteItem item = processPaletteItem(languageInfo, itemDescriptor);
            items.add(item);
        } // end of for loop that goes through all the items in the section

        BasicPaletteSection section = new BasicPaletteSection(sectionDefinition, items);
        // Applies vendor channel and classification filtering to the new items using the control
        // program current at build time, which is null if none has been activated yet.
        section.resetPaletteItems();


        return section;
    } // end of instantiatePaletteSection()


    private PaletteItem processPaletteItem(LanguageInfo languageInfo, PaletteItemDescriptor itemDescriptor)
    {
        // The microblock descriptor test comes before the general definition test, so a descriptor
        // matching both gets the microblock item with its multiblock checks.
        if (itemDescriptor instanceof MicroblockDefinitionPaletteItemDescriptor)
            return new PaletteBarMicroblockDefinitionPaletteItem(languageInfo, (MicroblockDefinitionPaletteItemDescriptor)itemDescriptor);

        if (itemDescriptor instanceof DefinitionPaletteItemDescriptor)
            return new PaletteBarDefinitionPaletteItem(languageInfo, (DefinitionPaletteItemDescriptor)itemDescriptor);

        if (itemDescriptor instanceof SpacerPaletteItemDescriptor)
            return new SpacerPaletteItem(languageInfo, itemDescriptor);

        // The gap item is built without the descriptor or the language info.
        if (itemDescriptor instanceof ExpandableGapPaletteItemDescriptor)
            return new ExpandableGapPaletteItem();

        throw new RuntimeException("Unknown palette item definition:  " + itemDescriptor);
    } // end of processPaletteItem()



    public JComponent getMainPanel()
    {
        return paletteBar.getMainPanel();
    }


    /**
     * Stores the new language and forwards it to the bar; initialize also calls this once at the
     * end so the bar is configured before display.
     */
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
        paletteBar.languageInfoChanged(languageInfo);
    }



    public Iterator visibleSectionIterator()
    {
        return paletteBar.visibleSectionIterator();
    }



    public void setCurrentPaletteSection(PaletteSection currentMenuSection)
    {
        paletteBar.setCurrentPaletteSection(currentMenuSection);
    }


    public PaletteSection getCurrentPaletteSection()
    {
        return paletteBar.getCurrentPaletteSection();
    }



    public void addSynchronizedItem(SynchronizedItem synchronizedItem)
    {
        basicSynchronizationGroup.addSynchronizedItem(synchronizedItem);
    }


    public void notifySelectionChange(Object selectionID, boolean isSelected)
    {
        basicSynchronizationGroup.notifySelectionChange(selectionID, isSelected);
    }


    public void removeSynchronizedItem(SynchronizedItem synchronizedItem)
    {
        basicSynchronizationGroup.removeSynchronizedItem(synchronizedItem);
    }

    /**
     * This is the PaletteBar observer method for when a different PaletteSection has been selected.
     * The selection is passed on to the synchronization group so the other palettes can reflect it.
     *
     * @param paletteSection - PaletteSection
     */
    public void paletteSelectionChanged(PaletteSection paletteSection)
    {
        // Passes the newly selected section itself as the selection id, which select below casts
        // back to PaletteSection.
        basicSynchronizationGroup.notifySelectionChange(paletteSection, true);
    }


    /**
     * @see SynchronizedItem
     */
    public void select(Object selectionID, boolean isSelected)
    {
        // A selection id that is not a PaletteSection makes this cast throw ClassCastException;
        // isSelected is ignored.
        setCurrentPaletteSection((PaletteSection)selectionID);
    }


    /* These are for active control program observations.  When this application's active control program changes.  This
       is different that the LockedStateObserver interface that fires when ANY control program changes.
     */
    public void availableControlProgramsChanged()
    {
    }


    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
    {
        // Stays false for a null view, and for a view with no program or with a locked program.
        boolean isEnabled = false;
        // A null view means no active program: the multiblock flag and program reference are
        // cleared so visibility and lock checks treat the palette as detached.
        if (controlProgramViewInfo == null)
        {
            paletteBar.setEnabled(false);
            isInsideMultiblock = false;
            currentControlProgram = null;
        }
        else
        {
            // Example: an unlocked program gives true; a locked program, or a view that returns no
            // program, gives false.
            isEnabled = controlProgramViewInfo.getControlProgram() != null &&
                        !controlProgramViewInfo.getControlProgram().isLockedFromUser();

            // True when the view reports a current multiblock; microblock items not allowed in
            // multiblocks then become disabled and unselectable.
            isInsideMultiblock = controlProgramViewInfo.getCurrentMultiblock() != null;

            currentControlProgram = controlProgramViewInfo.getControlProgram();

        }

        paletteBar.setEnabled(isEnabled);


        resetVisibleSections();//need to make sure that our microblock restrictions are checked as soon as possible after control program selection changes.
    }



    /**
     * Implemented by parties that need to know when the set of visible sections may have changed.
     */
    public interface AvailablePalettesChangedObserver
    {
        void availablePaletteSectionsChanged();
    }

    public void addAvailablePalettesChangedObserver(AvailablePalettesChangedObserver observer, boolean inEventQueue)
    {
        availablePalettesObservableOverlord.addObserver(observer, inEventQueue);
    }

    public void removeAvailablePalettesChangedObserver(AvailablePalettesChangedObserver observer)
    {
        availablePalettesObservableOverlord.removeObserver(observer);
    }

    private void notifyAvailablePalettesChanged()
    {
        // Each registered observer is cast to AvailablePalettesChangedObserver, so only that type
        // should be added.
        availablePalettesObservableOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
                ((AvailablePalettesChangedObserver)observer).availablePaletteSectionsChanged();
            }
        });
    }


    /**
     * Called after initialization, program activation and classification changes. The bar's
     * visible sections are recomputed first and observers notified second, so observers see the
     * updated set.
     */
    public void resetVisibleSections()
    {
        paletteBar.resetVisibleSections();
        notifyAvailablePalettesChanged();
    }

    /**
     * @see LockedControlProgramService.LockedStateObserver
     */
    public void lockedStateChanged(ControlProgram controlProgram)
    {
        // Lock events for any program other than the one this palette shows are ignored; identity
        // is compared, not equals.
        if (currentControlProgram != controlProgram)
            return;

        // Reaching here with null means both references are null, and the bar is then disabled.
        if (controlProgram == null || controlProgram.isLockedFromUser())
        {
            paletteBar.setEnabled(false);
        }
        else
        {
            paletteBar.setEnabled(true);
        }

    } // end of lockedStateChanged()



    /**
     * Section backed by a PaletteSectionDefinition; it reads the outer languageInfo,
     * currentControlProgram and isInsideMultiblock, so its answers follow the palette's current
     * state.
     */
    private class BasicPaletteSection implements PaletteSection
    {
        private PaletteSectionDefinition definition;
        private List<PaletteItem> items;
        /**
         * Loaded once in the constructor with the language info in effect then; a later language
         * change does not reload it.
         */
        private Image image;
        /**
         * Created from image the first time it is asked for, then cached.
         */
        private Image disabledImage;
        private java.awt.Rectangle bounds = new Rectangle();


        public BasicPaletteSection(PaletteSectionDefinition definition, List<PaletteItem> items)
        {
            this.definition = definition;
            this.items = items;

            image = languageInfo.getImage(definition.getImageResourceKey());
        }


        public String toString()
        {
            return languageInfo.getText(definition.getDisplayNameResourceKey()) +
                   " (" + bounds.x + ", " + bounds.y + ") (" +
                   bounds.width + ", " + bounds.height + ")";
        }




        public Image getMenuImage()
        {
            return image;
        }



        public Image getDisabledMenuImage()
        {
            if (disabledImage == null)
            {
                disabledImage = GrayFilter.createDisabledImage(image);
            }
            return disabledImage;
        }


        public java.awt.Rectangle getBounds()
        {
            // Returns the field itself, so callers that change the rectangle change this section's
            // bounds.
            return bounds;
        }



        public Dimension getSize()
        {
            // Rectangle.getSize returns a new Dimension, so changing the result does not resize
            // the section.
            return bounds.getSize();
        }



        public void setSize(int width, int height)
        {
            bounds.setSize(width, height);
        }


        public List<PaletteItem> getItems()
        {
            return items;
        }


        public String getResourceKey()
        {
            return definition.getDisplayNameResourceKey();
        }


        public String getMnemonicKey()
        {
            return definition.getMnemonicResourceKey();
        }


        /**
         * Checks run in a fixed order. A classification restriction hides the section whatever its
         * conditional says. Always shows it. Developer needs both a developer build and developer
         * mode switched on. Any other conditional asks the definition whether it is restricted,
         * given the multiblock flag.
         */
        public boolean isVisible()
        {
            //check based on the equipment classification
            MicroblockFilterStrategy microblockFilterStrategy = MicroblockFilterStrategyFactory.getPaletteFilterStrategy(currentControlProgram);
            boolean classificationRestricted = microblockFilterStrategy.isPaletteSectionRestricted(definition);

            if (classificationRestricted)
            {
                return false;
            }
            else if (definition.getConditional().equals(PaletteSectionDefinition.Conditional.Always))
            {
                return true;
            }
            else if (definition.getConditional().equals(PaletteSectionDefinition.Conditional.Developer))
            {
                // only shown on developer builds, and only if developer mode is enabled.
                return CJProduct.isDeveloper() && DeveloperMode.getInstance().isDeveloperModeEnabled();
            }
            else
            {
                return !definition.isRestrictedMultiblock(isInsideMultiblock);
            }
        }


        public PaletteSectionDefinition getDefinition()
        {
            return definition;
        }



        /**
         * For each item, the descriptor is first switched to the first selected vendor's channel;
         * the item is then hidden if the filter strategy for the current program restricts it.
         */
        public void resetPaletteItems()
        {
            for (PaletteItem item : items)
            {
                //need to set the proper vendor-id on the non-unique descriptors (i.e. GreenBMS, etc...)
                PaletteItemDescriptor paletteItemDescriptor = item.getPaletteItemDescriptor();

                // Without a current program the vendor channel is left unchanged, but the filter
                // step below still runs.
                if (paletteItemDescriptor != null && currentControlProgram != null)
                {
                    SupportedVendors supportedVendors = currentControlProgram.getMarker().getSupportedVendors();
                    List<VendorId> vendorIds = supportedVendors.getSelectedVendorIds();
                    // Only the first selected vendor id is used; a null or empty list leaves the
                    // channel as it was.
                    if (vendorIds != null && !vendorIds.isEmpty())
                    {
                        paletteItemDescriptor.switchToChannel(VendorIdentifier.convert(vendorIds.get(0)));
                    }
                }

                //check based on the equipment classification
                MicroblockFilterStrategy microblockFilterStrategy = MicroblockFilterStrategyFactory.getPaletteFilterStrategy(currentControlProgram);
                boolean classificationRestricted = microblockFilterStrategy.isPaletteItemRestricted(paletteItemDescriptor);

                item.setVisible(!classificationRestricted);

            }
        }

    } // end class BasicPaletteSection


    /**
     * Palette-bar version of a microblock item: selecting it adds its definition, and it is
     * disabled inside multiblocks when its flags do not allow that.
     */
    public class PaletteBarMicroblockDefinitionPaletteItem extends MicroblockDefinitionPaletteItem
    {
        private boolean isAllowedInsideMultiblocks;

        public PaletteBarMicroblockDefinitionPaletteItem(LanguageInfo languageInfo, MicroblockDefinitionPaletteItemDescriptor itemDescriptor)
        {
            super(languageInfo, itemDescriptor);

            this.itemDescriptor = itemDescriptor;

            MicroblockDefinition microblockDefinition = (MicroblockDefinition)getDefinition();

            // Read once from the definition flags; the multiblock state it is compared with is
            // read live from the outer palette.
            isAllowedInsideMultiblocks = microblockDefinition.getMicroblockDefinitionFlags().isAllowedInMultiblocks();
        }

        public boolean isEnabled()
        {
            // Disabled only when the view is inside a multiblock and this microblock is not
            // allowed there. Example: inside a multiblock with the flag false gives false; outside
            // a multiblock gives true either way.
            if (isInsideMultiblock && !isAllowedInsideMultiblocks)
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        public boolean canBeSelected()
        {
            // Uses the same rule as isEnabled, so a disabled item also cannot be chosen.
            if (isInsideMultiblock && !isAllowedInsideMultiblocks)
            {
                return false;
            }
            else
            {
                return true;
            }
        }


        public MicroblockDefinitionPaletteItemDescriptor getItemDescriptor()
        {
            return (MicroblockDefinitionPaletteItemDescriptor)itemDescriptor;
        }



        public void selected()
        {
            // Hands the definition to the adder and editor given to the palette's constructor.
            definitionableAdderAndEditor.addFromDefinition(getDefinition());
        }

        private Definition getDefinition()
        {
            return getItemDescriptor().getDefinition();
        }
    }

    /**
     * Palette-bar version of a plain definition item; selecting it adds the wrapped definition
     * through the palette's adder and editor.
     */
    public class PaletteBarDefinitionPaletteItem extends DefinitionPaletteItem
    {
        public PaletteBarDefinitionPaletteItem(LanguageInfo languageInfo, DefinitionPaletteItemDescriptor itemDescriptor)
        {
            super(languageInfo, itemDescriptor);
        }

        public void selected()
        {
            definitionableAdderAndEditor.addFromDefinition(definitionItemDescriptor.getDefinition());
        }
    }

    private void restoreSettings()
    {
        Preferences restoreSettings = Preferences.userNodeForPackage(LogicBuilderPalette.class);

        // Defaults to -1 when nothing has been saved yet.
        int last_priority = restoreSettings.getInt(LAST_SECTION, -1);

        // The stored order is looked up among the visible sections; if none matches, the current
        // section is left unchanged.
        PaletteSection paletteSection = paletteBar.getVisiblePaletteSectionWithOrder(last_priority);

        if (paletteSection != null)
            paletteBar.setCurrentPaletteSection(paletteSection);
    }


    private void saveSettings()
    {
        Preferences prefs = Preferences.userNodeForPackage(LogicBuilderPalette.class);
        PaletteSection paletteSection = paletteBar.getCurrentPaletteSection();

        if (paletteSection != null )
        {
            // The section's order number is persisted rather than the object, so it can be matched
            // against the section definitions on a later restore.
            int lastSection = paletteSection.getDefinition().getOrder();

            prefs.putInt(LAST_SECTION, lastSection);
        }
    } // end of saveSettings()

    /**
     * A required implementation of the Application observer.
     *
     */
    public void uiStartupComplete()
    {
        restoreSettings();
    }

    /**
     * A required implementation of the Application observer.
     *
     */
    public void uiShuttingDown()
    {
        saveSettings();
    }

    /**
     * Override method on when the equipment classification changes for recalculating the visibility of 
     * microblock icons based on the equipment classification.
     *
     */
    public void equipmentClassificationChanged(ControlProgram controlProgram, EquipmentClassification equipmentClassification)
    {
        // Both arguments are ignored; every section's visibility is recomputed and observers are
        // notified.
        resetVisibleSections();
    }


}

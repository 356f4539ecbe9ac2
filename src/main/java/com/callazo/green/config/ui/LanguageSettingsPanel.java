/*
 * Builds a Swing panel for choosing which known languages are supported, which one is the system
 * language and, for an existing database, which one the current session uses. setupUI creates the
 * widgets and fills the two combos with the active languages and the checkbox list with every
 * known language. It then selects the stored values. A list listener keeps both combos in step
 * with what is checked. isValidPanel checks the choices and asks before dropping saved languages,
 * recording the user's answer in a flag. onApply then calls save, which reassigns affected
 * operators, updates the operator's locale, activates or deactivates languages and changes the
 * system locale.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.SortedComboBox;
import com.callazo.green.common.ui.JCheckBoxList;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class LanguageSettingsPanel extends BasicBasePanel
{
    private SortedComboBox currentLocaleCombo = null;
    private SortedComboBox systemLocaleCombo = null;
    private JCheckBoxList  supportedLocalesList = null;
    /**
     * Set once by the constructor. When true, English is the only language treated as active, the
     * Current Session combo is neither shown nor validated nor saved, and the database-loaded
     * checks are skipped.
     */
    private boolean        forNewDb;
    /**
     * Set to true only when the user presses OK on the removal warning in isValidPanel. save reads
     * it to decide whether operators whose language is no longer supported get the system
     * language.
     */
    private boolean        checkOrphanedOperatorLanguage = false;
    /**
     * True only while setupUI checks the initially active languages. The list listener then skips
     * adding items that populateFields already put into the combos, which would otherwise appear
     * twice.
     */
    private boolean        loadingSupportedLocales = false;

    private static final CJTrace trace = new CJTrace(LanguageSettingsPanel.class);

    /**
     * Orders LangInfo items by their display text, so both combos and the checkbox list list
     * languages in the same order. Any non-LangInfo item makes the cast throw ClassCastException.
     */
    private static final Comparator toStringLangInfoComparator = new Comparator()
    {
        public int compare( Object o1, Object o2)
        {
            LanguageManager.LangInfo li1 = (LanguageManager.LangInfo)o1;
            LanguageManager.LangInfo li2 = (LanguageManager.LangInfo)o2;
            return li1.toString().compareTo( li2.toString());
        }
    };


    private ConfigMainFrame configMainFrame;

    /**
     * Used for an existing database: the panel gets a border and the Current Session combo.
     */
    public LanguageSettingsPanel(ConfigMainFrame configMainFrame)
    {
        this( configMainFrame, false );
    }

    public LanguageSettingsPanel(ConfigMainFrame configMainFrame, boolean newDb)
    {
        this.configMainFrame = configMainFrame;

        this.setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );
        // The standard border is only applied for an existing database; in new-database mode the
        // panel is left without it.
        if ( !newDb )
            this.setBorder( ComponentUtility.createStandardEmptyBorder(true, true, true, true ) );

        forNewDb = newDb;
    }

    public String toString()
    {
        return "Language";
    }

    /**
     * Rebuilds the panel from scratch each time: removeAll plus new component instances keep
     * repeated calls from stacking widgets or listeners. The steps run in this order: create, wire
     * listener, populate, select stored values, lay out, enable.
     */
    public void setupUI()
    {
        this.removeAll();

        currentLocaleCombo = new SortedComboBox(toStringLangInfoComparator);
        systemLocaleCombo = new SortedComboBox(toStringLangInfoComparator);
        supportedLocalesList = new JCheckBoxList();

		supportedLocalesList.addCheckBoxListListener(new JCheckBoxList.Listener()
		{
            // Adds a newly checked language to the System combo and, for an existing database, to
            // the Current Session combo. If nothing is selected yet, it becomes the system choice.
            // For example, with an empty System combo, checking one language both adds and selects
            // it.
            public void itemChecked(Object data)
            {
                if ( loadingSupportedLocales )
                    return;
                systemLocaleCombo.addItem(data);
                if ( systemLocaleCombo.getSelectedItem() == null )
                    systemLocaleCombo.setSelectedItem(data);
                if ( !forNewDb )
                    currentLocaleCombo.addItem(data);
            }
            // Not guarded by loadingSupportedLocales, since setup only ever checks items and never
            // unchecks them.
            public void itemUnchecked(Object data)
            {
                systemLocaleCombo.removeItem(data);
                if ( !forNewDb )
                    currentLocaleCombo.removeItem(data);
            }
        });

        // If an existing database is not loaded, the combos and list stay empty and the later
        // selection helpers find nothing to select.
        if ( forNewDb || configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().isDatabaseLoaded() )
            populateFields();

        JPanel currentLocalePanel = ComponentUtility.getComponentWithHeaderPanel(currentLocaleCombo, "Current Session (not saved to database):");
        JPanel systemLocalePanel = ComponentUtility.getComponentWithHeaderPanel(systemLocaleCombo, "System:");
        JPanel supportedLocalesPanel = ComponentUtility.getComponentWithHeaderPanelInsideScrollPane(supportedLocalesList, "Supported Languages:");

        // Must run after populateFields(), since selection only matches items already in the
        // combos and list. Items checked here are already in the combos, so the listener above
        // ignores them while they are being checked.
        setCurrentOperatorLocale();
        setCurrentSystemLocale();
        loadingSupportedLocales = true;
        setCurrentSupportedLocales();
        loadingSupportedLocales = false;

        add(supportedLocalesPanel);

        add( ComponentUtility.getEtchedLine() );

        add(systemLocalePanel);

        if ( !forNewDb )
        {
            add(ComponentUtility.getEtchedLine());

            add(currentLocalePanel);
        }

        enableThem();
    }


    /**
     * Both combos receive the active languages, or English alone for a new database. The checkbox
     * list receives every known language, so unchecked entries are the ones that are known but not
     * active.
     */
    private void populateFields()
    {
        Operator theOperator = configMainFrame.getSiteBuilderController().getUserSession().getOperator();

        String currentLocale = theOperator.getUserLocale().getCountry();

        List activeLocales;
        if ( forNewDb )
            activeLocales = Collections.singletonList(LanguageManager.ENGLISH_LANG_INFO);
        else
            activeLocales = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();

        ComponentUtility.populateComboBox(currentLocaleCombo,activeLocales,currentLocale);
        ComponentUtility.populateComboBox(systemLocaleCombo,activeLocales,currentLocale);

        // Sorting a new ArrayList leaves the manager's own collection in its original order.
        List allLangs = new ArrayList(LanguageManager.getLanguageManager().getKnownLanguages());
        Collections.sort(allLangs, toStringLangInfoComparator);
        supportedLocalesList.setListData(allLangs);
    }

    private void setCurrentOperatorLocale()
    {
        if ( !forNewDb )
        {
            Operator theOperator = configMainFrame.getSiteBuilderController().getUserSession().getOperator();
            setSelectedLanguage(currentLocaleCombo, theOperator.getUserLocale());
        }
    }

    private void setCurrentSystemLocale()
    {
        Locale currentSystemLocale = LanguageManager.getSystemLocale();
        setSelectedLanguage(systemLocaleCombo, currentSystemLocale);				
    }


    /**
     * Scans the items in order and selects the first whose Locale equals the given one. If none
     * match, the previous selection is kept. Every item must be a LangInfo.
     */
    private static void setSelectedLanguage(JComboBox comboBox, Locale currentSelectionLocale)
    {
        for ( int i = 0 ; i < comboBox.getItemCount() ; i++ )
        {
            LanguageManager.LangInfo info = (LanguageManager.LangInfo)comboBox.getItemAt(i);
            if ( info.getLangLocale().equals( currentSelectionLocale ) )
            {
                comboBox.setSelectedIndex(i);
                break;
            }
        }
    }


    /**
     * Checks each list entry found in the active set; contains relies on LangInfo equality. With
     * English as the only active language in new-database mode, only the English entry ends up
     * checked.
     */
    private void setCurrentSupportedLocales()
    {
        List activeLangs;
        if ( forNewDb )
            activeLangs = Collections.singletonList(LanguageManager.ENGLISH_LANG_INFO);
        else
            activeLangs = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();

        for ( int index = 0 ; index < supportedLocalesList.getModel().getSize() ; index++)
        {
            LanguageManager.LangInfo listLanguageItem = (LanguageManager.LangInfo)supportedLocalesList.getElementAt(index);

            if ( activeLangs.contains(listLanguageItem) )
                supportedLocalesList.checkElement(index, true);
        }
    }

    /**
     * Compares each entry's checked state with its active status in the core manager and calls
     * activate or deactivate only where they differ. A failure is logged with code 1004 and the
     * loop moves on, so one bad language does not stop the rest.
     */
    private void setSupportedLocales()
    {
        for( int index = 0 ; index < supportedLocalesList.getModel().getSize() ; index++ )
        {
            LanguageManager.LangInfo languageWrapper = (LanguageManager.LangInfo)supportedLocalesList.getElementAt(index);

            boolean shouldBeActive = supportedLocalesList.isChecked(index);
            boolean isActive = CoreLanguageManager.getCoreLanguageManager().isActiveLanguage( languageWrapper.getLangExt() );

            try
            {
                if ( shouldBeActive && !isActive )
                    CoreLanguageManager.getCoreLanguageManager().activateLanguage( languageWrapper );
                else if ( !shouldBeActive && isActive )
                    CoreLanguageManager.getCoreLanguageManager().deactivateLanguage( languageWrapper.getLangExt() );
            }
            catch( Exception e ) {
                String msg = "Error " + (shouldBeActive?"activating":"deactivating") + " language " + languageWrapper;
                CJProduct.logFault( msg, e );
                configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().getSession().logError( 1004, msg );
            }
        }
    }

    /**
     * Returns the checked entries in list order. The result is empty when nothing is checked.
     */
    private Vector getCurrentlySelectedSupportedLocales()
    {
        Vector currentlyCheckLanguages = new Vector();

        for ( int index = 0 ; index < supportedLocalesList.getModel().getSize() ; index++ )
        {
            Object listedObject = supportedLocalesList.getElementAt(index); 

            if ( supportedLocalesList.isChecked(index) )
                currentlyCheckLanguages.add( listedObject );
        }
        return currentlyCheckLanguages;
    }

    /**
     * The loop condition stops at the first checked entry.
     */
    private boolean isAtLeastOneLanguageSupported()
    {
        boolean foundOne = false;

        for ( int index = 0 ; index < supportedLocalesList.getModel().getSize() && !foundOne ; index++ )
        {
            foundOne = supportedLocalesList.isChecked(index);
        }
        return foundOne;
    }


    /**
     * Runs the checks in order and stops at the first failure, setting its message and marking the
     * offending component before returning false. The supported-language check comes first because
     * the later checks only look among checked entries. For an existing database that is not
     * loaded, the panel is always valid.
     */
    public boolean isValidPanel()
    {
        if ( !forNewDb )
        {
            if ( !configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().isDatabaseLoaded() )
                return true;
        }
        if ( !isAtLeastOneLanguageSupported() )
        {
            setValidationMessage( "At least one 'Supported Language' must be checked", ValidationSeverity.ERROR );
            setComponentInError(supportedLocalesList);
        }
        else
        {
            if ( !isSelectedSystemLanguageSupported() )
            {
                setValidationMessage( "The selected 'System' language is not a 'Supported Language'", ValidationSeverity.ERROR );
                setComponentInError(systemLocaleCombo);
            }
            else
            {
                if ( !forNewDb && !isSelectedCurrentSessionLanguageSupported() )
                {
                    setValidationMessage( "The selected 'Current Session' language is not a 'Supported Language'", ValidationSeverity.ERROR );
                    setComponentInError(currentLocaleCombo);
                }
                else
                {
                    if ( !forNewDb )
                    {
                        // Lists saved active languages that are no longer checked. If there are
                        // any, the user must confirm. OK sets the flag save uses to reassign
                        // operators; Cancel or closing the dialog returns false and leaves the
                        // flag unchanged.
                        List<String> localesToRemove = getLocalesToBeRemoved();

                        if ( localesToRemove.size() > 0 )
                        {
                            StringBuffer buffer = new StringBuffer();

                            buffer.append( "<HTML><FONT style='font-weight-normal'> You removed support for the following language(s):<BR><BR>" );
                            for ( String s : localesToRemove )
                                buffer.append(s + "<BR>");
                            buffer.append("<BR>WebCTRL will assign the <b>System</b> language to any operators using these languages.<BR> Do you want to continue?<BR><BR>");

                            JLabel jLabel = new JLabel(buffer.toString());
                            int optionPaneResult = JOptionPane.showConfirmDialog(this, jLabel, "Warning", JOptionPane.OK_CANCEL_OPTION);

                            if ( optionPaneResult == JOptionPane.OK_OPTION )
                                checkOrphanedOperatorLanguage = true;

                            return optionPaneResult == JOptionPane.OK_OPTION ? true : false;
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Matches saved and checked languages by display text, using a nested scan. For example, if
     * English and French are saved and only English is checked, the result holds French's display
     * text.
     */
    private List<String> getLocalesToBeRemoved( )
    {
        List<LanguageManager.LangInfo> selectedLocales = getCurrentlySelectedSupportedLocales();
        List<LanguageManager.LangInfo> savedLocales    = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
        List<String>                   localesToRemove = new ArrayList<String>();

        for ( LanguageManager.LangInfo savedLocale : savedLocales )
        {
            boolean found = false;
            String savedLocaleString = savedLocale.toString();

            for ( LanguageManager.LangInfo selectedLocale : selectedLocales )
            {
                String selectedLocaleString = selectedLocale.toString();

                if ( savedLocaleString.equals(selectedLocaleString) )
                    found = true;
            }
            if ( !found )
                localesToRemove.add( savedLocaleString );
        }
        return localesToRemove;
    }


    /**
     * Matches by getLangExt. Returns false when nothing is checked.
     */
    private boolean isSelectedSystemLanguageSupported()
    {
        Vector checkedLanguagesVector = getCurrentlySelectedSupportedLocales();

        LanguageManager.LangInfo systemLocale = (LanguageManager.LangInfo)systemLocaleCombo.getSelectedItem();

        for ( int i = 0 ; i < checkedLanguagesVector.size() ; i++ )
        {
            LanguageManager.LangInfo  tempCNW = (LanguageManager.LangInfo)checkedLanguagesVector.get(i);

            if ( systemLocale.getLangExt().equals( tempCNW.getLangExt() ))
                return true;
        }
        return false;
    }

    /**
     * Same match rule as the System check, applied to the Current Session combo.
     */
    private boolean isSelectedCurrentSessionLanguageSupported()
    {
        Vector checkedLanguagesVector = getCurrentlySelectedSupportedLocales();

        LanguageManager.LangInfo currentLocale = (LanguageManager.LangInfo)currentLocaleCombo.getSelectedItem();

        boolean matchFound = false;
        for ( int i = 0 ; i < checkedLanguagesVector.size() ; i++ )
        {
            LanguageManager.LangInfo  tempCNW = (LanguageManager.LangInfo)checkedLanguagesVector.get(i);

            if ( currentLocale.getLangExt().equals( tempCNW.getLangExt() ))
            {
                matchFound = true;
                break;
            }
        }
        return matchFound;
    }


    /**
     * Does nothing unless a database is loaded. After saving, it fires a font change event and
     * refreshes the tree view so the new language is shown.
     */
    public void onApply()
    {
        if ( !configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().isDatabaseLoaded() )
            return;

        save();

        configMainFrame.getSiteBuilderController().getPreferences().getLanguagePreferences().issueFontChangeEvent(configMainFrame);
        configMainFrame.getSiteBuilderController().getTreeViewLord().visuallyUpdate();
    }

    /**
     * Operator reassignments are committed before the supported set changes, and the system locale
     * is changed last. For a new database, only the language activation and the system locale
     * steps run.
     */
    private void save()
    {
        if ( !forNewDb )
        {
            Operator        theOperator = configMainFrame.getSiteBuilderController().getUserSession().getOperator();
            CoreDataSession dataSession = configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().getSession();
            List<Operator>  list        = Operator.getAllOperators(dataSession);
            List<LanguageManager.LangInfo> supportedLocales  = getCurrentlySelectedSupportedLocales();
			
            if ( checkOrphanedOperatorLanguage )
            {
                for ( Operator operator : list )
                {
                    boolean operatorLanguageValid = OperatorHasValidLanguage( operator, supportedLocales );
				
                    if ( !operatorLanguageValid )
                    {
                        // Every orphaned operator gets the same value: the extension of the
                        // language selected in the System combo.
                        String systemDefaultLanguage = ((LanguageManager.LangInfo)systemLocaleCombo.getSelectedItem()).getLangExt();
                        changeOperatorLanguage( dataSession, operator, systemDefaultLanguage );
                    }
                }
                dataSession.commit();
            }
            LanguageManager.LangInfo currentLocale = (LanguageManager.LangInfo)currentLocaleCombo.getSelectedItem();
            if (currentLocale != null)
            {
                theOperator.setUserLocale(currentLocale.getLangExt());
            }
        }
        setSupportedLocales();

        String newSystemLanguage = ((LanguageManager.LangInfo)systemLocaleCombo.getSelectedItem()).getLangExt();

        // The system locale is set only when the chosen extension differs from the current system
        // locale's string form, so an unchanged choice causes no call.
        if ( !newSystemLanguage.equals( CoreLanguageManager.getSystemLocale().toString() ) )
        {
            try 
            {
                CoreLanguageManager.getCoreLanguageManager().setSystemLocale( newSystemLanguage );
            } catch ( CJException exception ) 
            {
                // A failure is only reported when tracing is on; the user sees no message and the
                // old system locale stays.
                if ( trace.on )
                    trace.error("can't set system locale : ", exception);
            }
        }
    }
	
    /**
     * Compares Locale objects, unlike the validation checks, which compare getLangExt or display
     * text.
     */
    private boolean OperatorHasValidLanguage( Operator operator, List<LanguageManager.LangInfo> supportedLocales )
    {
        for ( LanguageManager.LangInfo selectedLocale : supportedLocales )
        {
            Locale locale   =  selectedLocale.getLangLocale();
            Locale userLang = operator.getUserLocale();
            if ( locale.equals( userLang ) )
                            return true;
        }
        return false;
    }
	
    /**
     * Writes the language extension into the operator's preferences/locale node. If the node is
     * missing, the stack trace is printed and that operator is left unchanged. Nothing is
     * committed here; save commits once after the loop.
     */
    private void changeOperatorLanguage( CoreDataSession dataSession, Operator operator, String language )
    {
        try
        {
            CoreNode opNode = operator.getNode(dataSession);
            CoreNode localeNode = opNode.getChild("preferences").getChild("locale");
            localeNode.setValueString(language);
        }
        catch( CoreNotFoundException e )
        {
            e.printStackTrace();
        }
    }

    private void enableThem()
    {
        currentLocaleCombo.setEnabled(forNewDb || configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().isDatabaseLoaded());
        // && binds tighter than ||, so a new database enables these controls even in read-only
        // mode. For an existing database, they need both a loaded database and a writable run
        // mode.
        boolean doWeEnable = forNewDb || configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().isDatabaseLoaded() &&
                                  !configMainFrame.getSiteBuilderController().getFoundation().getRunMode().isReadOnly();

        systemLocaleCombo.setEnabled( doWeEnable );
        supportedLocalesList.setEnabled( doWeEnable );

        // Each list entry is also enabled or disabled on its own, in addition to the list as a
        // whole.
        for ( int index = 0 ; index < supportedLocalesList.getModel().getSize() ; index++)
            supportedLocalesList.enableElement(index,doWeEnable);
    }

    public String getUIHelpID() { return HelpLinks.HELP_LINK_16.toString(); }
}

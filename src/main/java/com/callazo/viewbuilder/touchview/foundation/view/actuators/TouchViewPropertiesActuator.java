/*
 * Applies edits from a touch view's property settings to its adapter and tracks whether any edit
 * really changed something. Callers bracket a batch of edits with startChangeSet and endChangeSet.
 * Most setters compare the new value with the current one, write only on a difference, and OR true
 * into the shared changed flag. endChangeSet then reports whether the batch changed anything and
 * clears the flag. Language and translation updates also notify the view director of the modified
 * view. Language import reads .map files as properties, keeps those whose keys match the active
 * language's keys, and returns both the accepted maps and the rejected files without applying
 * them.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ChangedStateBoolean;
import com.callazo.green.builder.foundation.actuators.NoTokenActuator;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.actuators.control.ViewActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.undoredo.Snapshot;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TargetDeviceAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TranslationFile;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageImportResponse;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueMap;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public class TouchViewPropertiesActuator extends ViewActuator implements NoTokenActuator {

    /**
     * The flag is shared by every setter within one change set; orSet means that once any edit
     * sets it to true, later unchanged edits cannot clear it.
     */
    protected ChangedStateBoolean changed = new ChangedStateBoolean( false );
    protected EntityModificationHint entityModificationHint;
    protected Snapshot beforeSnapshot;

    public TouchViewPropertiesActuator(ViewDirector viewDirector,
                                       ModificationObservable modificationObservable,
                                       TokenActuator undoRedoTokenActuator) {
        super( modificationObservable, undoRedoTokenActuator, viewDirector );
        entityModificationHint = new EntityModificationHint();
    }

    @Override
    public void startChangeSet() {
        changed.set( false );
    }

    @Override
    public boolean endChangeSet() {
        // getAndSet returns the flag and resets it in one step, so a second call with no edits in
        // between returns false.
        return changed.getAndSet( false );
    }

    public void setAdminPasswordReset( boolean enabled, TouchViewAdapter adapter ) {
        if ( adapter.getAdminPasswordReset() != enabled ) {
            adapter.setAdminPasswordReset( enabled );
            changed.orSet( true );
        }
    }

    public void setAllowPasswordManagementOnDevice( boolean enabled, TouchViewAdapter adapter ) {
        if ( adapter.isAllowPasswordManagementOnDevice() != enabled ) {
            adapter.setAllowPasswordManagementOnDevice( enabled );
            changed.orSet( true );
        }
    }

    public void setUserPassword( String userPassword, TouchViewAdapter adapter ) {
        // A null new password throws here, while a null current password paired with a non-null
        // new one counts as a change.
        if ( ! userPassword.equals( adapter.getUserPassword() ) ) {
            adapter.setUserPassword( userPassword );
            changed.orSet( true );
        }
    }

    public void setAdminPassword( String adminPassword, TouchViewAdapter adapter ) {
        if ( ! adminPassword.equals( adapter.getAdminPassword() ) ) {
            adapter.setAdminPassword( adminPassword );
            changed.orSet( true );
        }
    }

    public void setFactoryPassword( String factoryPassword, TouchViewAdapter adapter ) {
        if ( ! factoryPassword.equals( adapter.getFactoryPassword() ) ) {
            adapter.setFactoryPassword( factoryPassword );
            changed.orSet( true );
        }
    }

    public void updateTargetDeviceAttributes( TargetDeviceAttributes targetDeviceAttributes, TouchViewAdapter adapter ) {
        // Device attributes exist only on custom touch views, so null attributes or any other
        // adapter type are ignored and the flag is left alone.
        if ( targetDeviceAttributes != null && adapter instanceof CustomTouchViewAdapter ) {
            CustomTouchView customTouchView = (CustomTouchView) adapter.getTouchView();
            if ( hasDeviceAttributesChanged( customTouchView.getTargetDeviceAttributes(), targetDeviceAttributes ) ) {
                customTouchView.setTargetDeviceAttributes( targetDeviceAttributes );
                changed.orSet( true );
            }
        }
    }

    private boolean hasDeviceAttributesChanged( TargetDeviceAttributes beforeAttributes, TargetDeviceAttributes afterAttributes ) {
        // Attributes differ if any one of width, height, pixels per inch or name differs; every
        // getter on the current attributes must return non-null for the equals calls.
        return ! beforeAttributes.getWidth().equals( afterAttributes.getWidth() ) ||
                ! beforeAttributes.getHeight().equals( afterAttributes.getHeight() ) ||
                ! beforeAttributes.getPixelsPerInch().equals( afterAttributes.getPixelsPerInch() ) ||
                ! beforeAttributes.getName().equals( afterAttributes.getName() );
    }

    public void updateSupportedLanguages(List<SupportedLanguage> supportedLanguages, TouchViewAdapter adapter ) {
        // List equality depends on order, so the same languages in a different order count as a
        // change and trigger an update and notification.
        if ( ! adapter.getSupportedLanguages().equals( supportedLanguages ) ) {
            adapter.updateSupportedLanguages( supportedLanguages );
            viewDirector.notifyViewModified( adapter );
            changed.orSet( true );
        }
    }

    public void updateLanguageValueMaps( List<LanguageValueMap> languageValueMaps, TouchViewAdapter adapter ) {
        List<LanguageValueMap> currentLanguageValueMaps = adapter.getTouchView().getLanguageValueDirector().getAllLanguageValueMaps();
        // A null or empty list is ignored, so this method can never clear all language value maps;
        // it acts only on a non-empty list unequal to the current maps.
        if ( languageValueMaps != null && ! languageValueMaps.isEmpty() && ! currentLanguageValueMaps.equals( languageValueMaps ) ) {
            TouchView touchView = adapter.getTouchView();
            touchView.updateLanguageValueMaps( languageValueMaps );
            // The adapter is told about the active language only after the view holds the new
            // maps, so it sees the replaced values.
            adapter.activeLanguageChanged();
            viewDirector.notifyViewModified( adapter );
            changed.orSet( true );
        }
    }

    public LanguageImportResponse importLanguageValueMapsFromFiles( TouchViewAdapter adapter, File[] languageResourceFiles ) {

        TouchView touchView = adapter.getTouchView();
        SupportedLanguage activeLanguage = touchView.getActiveLanguage();
        // The active language's resources form the reference key set that every imported file is
        // validated against.
        List<LanguageValue> activeLanguageResources = touchView.getLanguageResources( activeLanguage );

        LanguageValueMap activeLanguageValueMap = new LanguageValueMap( activeLanguage );
        activeLanguageValueMap.putAll( activeLanguageResources );

        LanguageImportResponse languageImportResponse = importLanguageValueMapsFromFiles( languageResourceFiles, activeLanguageValueMap, touchView );

        // The flag is raised only if at least one file was imported; nothing is written to the
        // touch view here, and the caller gets the maps to apply.
        changed.orSet( ! languageImportResponse.getLanguageValueMaps().isEmpty() );

        return languageImportResponse;

    }

    private LanguageImportResponse importLanguageValueMapsFromFiles( File[] languageResourceFiles, LanguageValueMap activeLanguageValueMap, TouchView touchView ) {

        List<File> unimportedFilesList = new ArrayList<>();
        List<LanguageValueMap> languageValueMapList = new ArrayList<>();

        // A file is imported only if it exists, ends in .map, has a base name matching a supported
        // language for this view, forName finds that language, and its keys pass validation; any
        // failure, including an IOException, leaves importedLanguageValueMap null and lists the
        // file as unimported.
        for ( File languageResourceFile : languageResourceFiles ) {

            LanguageValueMap importedLanguageValueMap = null;

            if ( isSupportedLanguageResourceFile( languageResourceFile, ".map", touchView ) ) {
                try {
                    SupportedLanguage supportedLanguage = getLanguage( languageResourceFile );

                    if ( supportedLanguage != null ) {
                        Properties languageResourceProperties = new Properties();
                        // Reading through a UTF-8 reader matters because Properties.load on a raw
                        // stream would decode the bytes as ISO-8859-1.
                        try ( final FileInputStream languageResourceFileInputStream = new FileInputStream( languageResourceFile ); final InputStreamReader reader = new InputStreamReader( languageResourceFileInputStream, StandardCharsets.UTF_8 ) ) {
                            languageResourceProperties.load( reader );
                        }

                        List<LanguageValue> languageValues = getValidateLanguageValuesFromFile( languageResourceProperties, activeLanguageValueMap );
                        if ( languageValues != null ) {
                            importedLanguageValueMap = new LanguageValueMap( supportedLanguage, languageValues );
                            languageValueMapList.add( importedLanguageValueMap );
                        }
                    }
                }
                catch ( IOException ioe ) {
                    // Do nothing
                }
            }

            if ( importedLanguageValueMap == null ) {
                unimportedFilesList.add( languageResourceFile );
            }
        }

        return new LanguageImportResponse( languageValueMapList, unimportedFilesList );
    }

    private SupportedLanguage getLanguage( File languageResourceFile ) {
        String fileName = languageResourceFile.getName();
        // The name is cut at its last dot, so a file named X.map yields X; the caller has already
        // checked the .map suffix, so a dot is present.
        String languageName = fileName.substring( 0, fileName.lastIndexOf( '.' ) );

        return SupportedLanguage.forName( languageName );
    }

    @Nullable
    private List<LanguageValue> getValidateLanguageValuesFromFile( Properties languageResourceProperties, LanguageValueMap activeLanguageValueMap ) {

        // Keys loaded from a properties file are always strings
        List<String> keys = new ArrayList<>( (Collection<String>) (Collection<?>) languageResourceProperties.keySet() );

        // Properties keys are unique, so matching counts plus every key found in the active map
        // means the key sets are equal. For example, with 3 active keys, a file with 2 keys, or
        // with 3 keys one of which is unknown, returns null.
        if ( keys.size() == activeLanguageValueMap.size() ) {
            List<LanguageValue> languageValues = new ArrayList<>();
            // Properties is hash-based with no defined order, so sorting makes the values come out
            // in key order whatever the order in the file.
            Collections.sort( keys );
            for ( String key : keys ) {
                LanguageValueKey newLanguageValueKey = new LanguageValueKey( key );
                if ( activeLanguageValueMap.containsKey( newLanguageValueKey ) ) {
                    languageValues.add( new LanguageValue( newLanguageValueKey, languageResourceProperties.get( key ).toString() ) );
                }
                else {
                    return null;
                }
            }
            return languageValues;
        }

        return null;
    }

    public void setTranslationResources( Collection<TranslationFile> language, CustomTouchViewAdapter adapter ) {

        CustomTouchView customTouchView = (CustomTouchView) adapter.getTouchView();

        // setTranslationResources on the view reports whether anything changed, and that result is
        // ORed into the flag.
        changed.orSet( customTouchView.setTranslationResources( language ) );

        // This reads the whole change set's flag, so a notification is also sent when an earlier
        // edit in the same set changed something, even if the translations did not.
        if ( changed.get() ) {
            viewDirector.notifyViewModified( adapter );
        }

    }

    /**
     * Files failing the .translation check are skipped silently, and files that raise an
     * IOException are printed and skipped. The change flag is not touched; only
     * setTranslationResources applies the result.
     */
    public List<TranslationFile> createTranslationResources( File[] translationFilesArray, TouchView touchView ) {
        List<TranslationFile> translationFiles = new ArrayList<>();

        for ( File file : translationFilesArray ) {
            if ( isSupportedLanguageResourceFile( file, ".translation", touchView ) ) {
                try {
                    translationFiles.add( new TranslationFile( file ) );
                }
                catch ( IOException ioe ) {
                    System.out.println( "Error capturing file: '" + file.getName() + "'" );
                    ioe.printStackTrace();
                }
            }
        }
        return translationFiles;
    }

    /**
     * A file that does not exist always returns false; otherwise the name must end with the
     * extension and its base name must equal a language's name() exactly, with case counted.
     */
    public static boolean isSupportedLanguageResourceFile( File file, String supportedExtension, TouchView touchView ) {
        if ( file.exists() ) {
            String fileName = file.getName();

            if ( ! fileName.endsWith( supportedExtension ) ) {
                return false;
            }

            // The base name is cut at the first occurrence of the extension; for a name like
            // X.translation that gives X.
            int extensionStartIndex = fileName.indexOf( supportedExtension );

            fileName = fileName.substring( 0, extensionStartIndex );

            // Only the languages that SupportedLanguage.filteredValues returns for this touch view
            // are accepted, not every SupportedLanguage value.
            for ( SupportedLanguage supportedLanguage : SupportedLanguage.filteredValues( touchView ) ) {
                if ( fileName.equals( supportedLanguage.name() ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setExcludeFromDownload( boolean excludeFromDownload, TouchViewAdapter adapter ) {
        if ( adapter.getExcludedFromDownload() != excludeFromDownload ) {
            adapter.setExcludedFromDownload( excludeFromDownload );
            changed.orSet( true );
        }
    }

}

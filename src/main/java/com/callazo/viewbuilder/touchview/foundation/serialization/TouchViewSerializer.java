/*
 * Reads and writes TouchView files for the builder's serialization framework, with TouchViewReader
 * and TouchViewWriter doing the file work. Loading reads a file into a TouchViewAdapter and
 * refuses it if the permissions marker does not allow editing. It then goes through every control
 * to fill in missing language keys and render previews, updates custom screen headers and records
 * the source file. Saving stamps a version and a revision, writes with encryption on, then checks
 * sizes. If any of these steps fails, the adapter's file, name and named flag are restored and a
 * TouchViewIOException is thrown.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.serialization.InvalidViewException;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.serialization.Serializer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.MessageManager;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.green.toolscommon.revision.Revision;
import com.callazo.viewbuilder.touchview.foundation.legacy.PermissionsManagerWrapper;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.serialization.verify.TouchViewSizeValidator;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.AggregateControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueInitializer;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.jdom.Document;
import org.jdom.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring builds this bean only when it is first requested, and injection points choose it among
 * Serializer beans by the qualifier name.
 */
@Component
@Lazy(true)
@Qualifier("touchViewSerializer")
public class TouchViewSerializer implements Serializer
{
    /**
     * This flag is passed to the writer on every save, so serializeOut has no path that writes
     * without encryption.
     */
    private static final Boolean ENCRYPT = true;

    /**
     * These collaborators are set once by the constructor and never reassigned in this class.
     */
    private TouchViewWriter touchViewWriter;

    private TouchViewReader touchViewReader;

    private PermissionsManagerWrapper permissionsManager;

    private TouchViewSizeValidator touchViewSizeValidator;

    @Autowired
    public TouchViewSerializer(TouchViewWriter touchViewWriter, TouchViewReader touchViewReader,
                               PermissionsManagerWrapper permissionsManager,
                               TouchViewSizeValidator touchViewSizeValidator)
    {
        this.touchViewWriter = touchViewWriter;
        this.touchViewReader = touchViewReader;
        this.permissionsManager = permissionsManager;
        this.touchViewSizeValidator = touchViewSizeValidator;
    }


    @Override
    public boolean canSerializeIn(File file) throws InvalidViewException
    {
        // readInfo reports whether the header could be read. An unreadable file yields false, and
        // a readable one is accepted only when its view type is IMPRESS.
        SerializedViewInfo info = new SerializedViewInfo();
        if (info.readInfo(file))
            return info.internalViewType == SerializedViewInfo.ViewType.IMPRESS;

        return false;
    }

    @Override
    public View serializeIn(File file, SerializationDirector.SerializeInInteraction interactor, View view, LanguageInfo languageIgnored)
    {
        // The whole file is read before the permission check, because the marker comes from the
        // loaded adapter.
        TouchViewAdapter touchViewAdapter = touchViewReader.read(file);

        final Marker permissionsMarker = touchViewAdapter.getPermissionsMarker();
        if (weHavePermissionToEdit(interactor, languageIgnored, permissionsMarker))
        {
            for (Control control : touchViewAdapter.getAllControls())
            {
                // Every control from getAllControls is cast to TouchViewControlAdapter, so any
                // other Control type would raise ClassCastException here.
                if ( ((TouchViewControlAdapter) control).getTouchViewControl() instanceof LanguageValueUser) {
                    assureLanguageValueKeyIsGood((LanguageValueUser) ((TouchViewControlAdapter)control).getTouchViewControl(), touchViewAdapter);
                }
                // For an aggregate, its adapted children get their previews first, and the
                // renderPreview call after this branch then renders the aggregate itself.
                if (((TouchViewControlAdapter) control).getTouchViewControl().isAggregateControl())
                    renderViewPortControls((AggregateControl) ((TouchViewControlAdapter) control).getTouchViewControl(), touchViewAdapter);

                control.renderPreview(touchViewAdapter);
            }
            final TouchView touchView = touchViewAdapter.getTouchView();
            final List<Screen> screens = touchView.getScreens();
            // Only CustomScreen instances are kept, so other screens get no header update.
            final List<CustomScreen> customScreens = screens
                    .stream()
                    .filter(s -> s instanceof CustomScreen)
                    .map(s->(CustomScreen)s).collect(Collectors.toList());
            // This runs after every control preview has been rendered, and each header is updated
            // with its own screen's language value key.
            customScreens.forEach(cs->cs.getHeader().updateLocations(touchView, cs.getLanguageValueKey()));
            // serializeOut later saves this file as priorFile, to restore it if a write fails.
            touchViewAdapter.setFile(file);
            return touchViewAdapter;
        }

        // Null signals a refused load, and weHavePermissionToEdit has already informed the user.
        return null;
    }

    /**
     * Renders child controls of aggregate controls before the aggregate control itself is rendered.
     *
     * @param aggregateControl the aggregate control to render
     * @param touchViewAdapter the adapter controlling the view
     */
    private void renderViewPortControls(AggregateControl aggregateControl, TouchViewAdapter touchViewAdapter)
    {
        for (Control control : aggregateControl.getAdaptedControls())
        {
            control.renderPreview(touchViewAdapter);
        }
    }

    private void assureLanguageValueKeyIsGood(LanguageValueUser lvu, TouchViewAdapter touchViewAdapter)
    {
        // A missing key object and a key object whose key is null are treated alike: in either
        // case a default is created from the whole TouchView. Otherwise the existing key is left
        // as it is.
        if(lvu.getLanguageValueKey() == null || lvu.getLanguageValueKey().getKey() == null)
            LanguageValueInitializer.initializeDefaultValueFor(lvu, touchViewAdapter.getTouchView());
    }

    private boolean weHavePermissionToEdit(SerializationDirector.SerializeInInteraction interactor, LanguageInfo languageIgnored, Marker permissionsMarker)
    {
        // On denial the interactor is told before false is returned, and languageIgnored picks the
        // language of that message.
        if (!permissionsManager.isPermitted(PermissionsType.PermitEdit, permissionsMarker))
        {
            String message = MessageManager.getPermissionDeniedMessage(permissionsMarker, PermissionsType.PermitEdit, languageIgnored);
            interactor.informUserOfInvalidView(message);
            return false;
        }
        return true;
    }

    @Override
    public View serializeIn(InputStream inputStream, SerializationDirector.SerializeInInteraction interactor, View view, LanguageInfo languageIgnored)
    {
        return null;
    }

    @Override
    public void initializeView(DataInputter inputStream, View view, Element root, SerializationDirector.SerializeInInteraction interactor, boolean isSnapShot)
    {

    }

    @Override
    public boolean serializeOut(File outputFile, SerializationDirector.SerializeOutInteraction interactor)
    {
        View view = interactor.getView();
        if (view instanceof TouchViewAdapter)
        {
            TouchViewAdapter adapter = (TouchViewAdapter) view;
            // These three values are the only state the catch block puts back.
            File priorFile = adapter.getFile();
            String priorName = adapter.getName();
            boolean priorNamed = adapter.isNamedView();
            try
            {
                // Only when the interactor asks is the view renamed to the output file name and
                // marked as named (the name is written into the file's header).
                if (interactor.nameViewFile())
                {
                    adapter.setFile(outputFile);
                	adapter.setName(outputFile.getName());
                	adapter.setNamedView(true);
                }
                // The version and revision are changed before writing so the file carries them,
                // and the catch block undoes neither.
                updateSourceVersion(adapter);
                // For a Save As the history is cleared before the new Revision is added, so the
                // new file starts its own history; a normal save appends to the existing one.
                updateRevisionHistory(adapter, interactor.isSaveAs());
                touchViewWriter.write(adapter, outputFile, ENCRYPT, interactor);

                // The size check runs on the file just written, after the write has completed. An
                // exception from it still triggers the rollback below.
                touchViewSizeValidator.checkForSizeProblems(outputFile, interactor, adapter.getTouchView());
                return true;
            }
            catch (Exception e)
            {
                // A failed write leaves the view's file and name as they were. Any failure,
                // including one from the size check, is rethrown wrapped in TouchViewIOException,
                // so callers never get false for an I/O error.
                adapter.setFile(priorFile);
                adapter.setName(priorName);
                adapter.setNamedView(priorNamed);
                throw new TouchViewIOException("Error writing TouchView file. " + e.getMessage(), e);
            }
        }
        // Views that are not TouchViewAdapter instances are left unchanged and reported as not
        // handled.
        return false;
    }

    private void updateRevisionHistory(TouchViewAdapter adapter, Boolean isSaveAs)
    {
    	if(isSaveAs) {
    		adapter.clearRevisionHistory();
    	}
    	adapter.addRevision(new Revision());
	}

	private void updateSourceVersion(TouchViewAdapter adapter)
    {
        // Every save stamps the fixed version "1.3.0", whatever version the view had when it was
        // loaded.
        adapter.getTouchView().setVersion("1.3.0");
    }

    @Override
    public Document generateCJV(View view, SerializationDirector.SerializeOutInteraction interactor, boolean isSnapShot)
    {
        return null;
    }
}

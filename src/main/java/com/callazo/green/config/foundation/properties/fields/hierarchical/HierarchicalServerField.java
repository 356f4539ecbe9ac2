/*
 * Lets the user pick the hierarchical server a node refers to, from choices built out of HSUtil
 * server info and sorted case-insensitively by display text. initialize reads the node's HSVALUE
 * path, keeps only the part after the last slash as the reference name, and save writes it back as
 * "/trees/config/serverlist/" plus that name. As a server-names observer, the field rebuilds its
 * choices when the names change and lets FirstServerSelector pick the first server. initialize
 * must run first, since it stores the session that buildChoiceList queries and creates the
 * selector that hierarchicalServerNamesChanged uses.
 */
package com.callazo.green.config.foundation.properties.fields.hierarchical;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractEnumerationEditorCoreNodeField;
import com.callazo.green.config.foundation.services.HierarchicalServerNamesEditor;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;

/**
 * Editor field for choosing the hierarchical server a system link refers to.
 */
public class HierarchicalServerField extends AbstractEnumerationEditorCoreNodeField<String, HierarchicalServerField.HierarchicalServerChoice, CoreNode>
    implements HierarchicalServerNamesEditor.ServerEditorObserver
{
    /**
     * Taken from the node in initialize and passed to serverInfoAbstraction whenever the choice
     * list is built.
     */
    private CoreDataSession session;
    /**
     * When true, a null stored reference name yields no choice at all instead of a choice whose
     * value is null.
     */
    private boolean isForNewNode;
    /**
     * Wraps the static HSUtil lookup so that another server source can be supplied through the
     * three-argument constructor.
     */
    private ServerInfoAbstraction serverInfoAbstraction;
    private FirstServerSelector firstServerSelector;

    /**
     * The value is the server reference name that gets saved; toString is the text shown in the
     * list.
     */
    public class HierarchicalServerChoice implements EnumerationEditorField.EnumerationChoice<String>
    {
        private String toString;
        private String serverReferenceName;

        public HierarchicalServerChoice(HSUtil.ServerInfo serverInfo)
        {
            this.toString = serverInfo.getDisplayName() + " @ " + serverInfo.getIPAddress();
            this.serverReferenceName = serverInfo.getReferenceName();
        }

        public HierarchicalServerChoice(String serverReferenceName)
        {
            // Built from a bare reference name, so the shown text is the reference name itself.
            this.toString = serverReferenceName;
            this.serverReferenceName = serverReferenceName;
        }

        @Override
        public String getValue()
        {
            return serverReferenceName;
        }

        @Override
        public String toString()
        {
            return toString;
        }
    }

    public HierarchicalServerField(boolean enabled, boolean isForNewNode)
    {
        this(enabled, isForNewNode, new ServerInfoAbstraction());
    }

    public HierarchicalServerField(boolean enabled, boolean isForNewNode, ServerInfoAbstraction serverInfoAbstraction)
    {
        super(enabled);
        this.isForNewNode = isForNewNode;
        this.serverInfoAbstraction = serverInfoAbstraction;
    }

    @Override
    public String getFieldName()
    {
        return "Hierarchical System";
    }

    @Override
    public HierarchicalServerChoice createChoiceFromTextualValue(String value)
    {
        return new HierarchicalServerChoice(value);
    }

    @Override
    public HierarchicalServerChoice createChoiceFromInternalValue(String serverReferenceName)
    {
        if (serverReferenceName == null && isForNewNode)
        {
            // With no current choice, a new node fails validate with "Must select a server." until
            // one is picked.
            return null;
        }
        return new HierarchicalServerChoice(serverReferenceName);
    }

    protected List<HierarchicalServerChoice> buildChoiceList()
    {
        List<HierarchicalServerChoice> choices = new ArrayList<>();
        // The set is raw, so each element is cast to HSUtil.ServerInfo; any other element type
        // throws ClassCastException.
        SortedSet serverList = serverInfoAbstraction.getServerValues(session);
        for (Object aServerList : serverList)
        {
            HSUtil.ServerInfo server = (HSUtil.ServerInfo) aServerList;
            choices.add(new HierarchicalServerChoice(server));
        }

        // Sorting by display text ignoring case makes the list alphabetical whatever order the
        // server set itself uses.
        Collections.sort(choices, new Comparator<HierarchicalServerChoice>()
        {
            @Override
            public int compare(HierarchicalServerChoice o1, HierarchicalServerChoice o2)
            {
                return o1.toString().compareToIgnoreCase(o2.toString());
            }
        });

        return choices;
    }

    public static class ServerInfoAbstraction
    {
        public SortedSet getServerValues(CoreDataSession session)
        {
            return HSUtil.getServerValues(session);
        }
    }

    protected EditorFieldError validate()
    {
        HierarchicalServerChoice hierarchicalServerChoice = getCurrentChoice();
        if (hierarchicalServerChoice == null || hierarchicalServerChoice.getValue() == null || "".equals(hierarchicalServerChoice.getValue()))
        {
            return new BasicEditorFieldError("Must select a server.");
        }
        else if (!containsChoice(getCurrentChoice()))
        {
            // Reached when a value is set but is not among the current choices, such as a stored
            // name for a server that is no longer listed.
            return new BasicEditorFieldError("Invalid server");
        }
        return null;
    }

    @Override
    public boolean canEnterAnyValue()
    {
        // False keeps the user to the listed choices instead of free text.
        return false;
    }

    @Override
    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        this.session = coreNode.getSession();

        // For example, "/trees/config/serverlist/alpha" yields "alpha"; a value with no slash is
        // used whole.
        String serverPath = coreNode.getAttribute(CoreNode.HSVALUE);
        String serverReferenceName = null;
        if (serverPath != null)
        {
            int indexOfLastSlash = serverPath.lastIndexOf('/');
            if (indexOfLastSlash == -1)
            {
                serverReferenceName = serverPath;
            }
            else
            {
                serverReferenceName = serverPath.substring(indexOfLastSlash + 1);
            }
        }
        initializeFromInternalValue(serverReferenceName, propertiesEditor);

        // Created after the choices are loaded, so automatic selection is armed only when no value
        // was stored and no server was listed yet.
        firstServerSelector = new FirstServerSelector(serverPath, getChoices());
    }

    @Override
    public EditorFieldError save(CoreNode saveToNode)
    {
        // The earlier error state is kept so the UI is refreshed when a previous error is cleared
        // by this save.
        boolean previousHadAnError = error != null;
        error = null;

        String referenceName = getValueOfCurrentChoice();
        // With no reference name nothing is written and no error is raised, so the node keeps its
        // existing attribute.
        if (referenceName != null)
        {
            String value = "/trees/config/serverlist/" + referenceName;

            try
            {
                saveToNode.setAttribute(CoreNode.HSVALUE, value);
            }
            catch (CJDataValueException e)
            {
                e.printStackTrace();
                error = new BasicEditorFieldError("Internal error. Failed to set hierarchical system.");
            }
        }

        // Notifies only when there is an error now or there was one before, so unchanged clean
        // saves stay quiet.
        if (error != null || previousHadAnError)
        {
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        return error;
    }

    @Override
    public void hierarchicalServerNamesChanged()
    {
        // Choices are refreshed before selectFirstItem so it sees the new list, and the UI is
        // notified last so it shows the result.
        resetAvailableChoices();
        firstServerSelector.selectFirstItem(this);
        editorFieldUIObserverLord.notifyStateUpdated();
    }
}

package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Add custom nodes to existing systems that are now standard nodes as of sr21
 * NULL CHECKING IS INTENTIONALLY NOT DONE ON EXPECTED NODES
 * DataValueException will be caught and reported to the user to understand what values were non-null but
 * the structure was not as anticipated.
 */
public class Fixsr21upgrade extends CoreBuiltinBase {

    public static final CoreProcInfo info = new CoreProcInfo();

    public static CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.userPriv = 251;
        info.description = "Fixes a upgrade failure from sr20 to sr21 that has been reported intermittently by customers where email settings, disable schedule views, and sc certificates are not being set.";
        info.usage = "fixsr21upgrade";
    }

    // used to know if nodes were created for upgrades
    private final List<CoreNode> createdNodes = new ArrayList<>();

    @Override
    public int builtinMain() {

        // Try-with-resources closes the session even when an exception is thrown, so failures need
        // no separate cleanup.
        try (CoreDataSession fixUpSession = CoreDataSession.open(currentNode.getSession().getUserSession(), 1)) {

            // /trees/config/system is expected to exist
            CoreNode systemNode = fixUpSession.getExpectedNode("/trees/config/system");

            // UI Settings Node
            CoreNode uiSettingsNode = createNodeWhenAbsent(systemNode, "uisettings", (short) 503);
            createNodeWhenAbsent(uiSettingsNode, "disable_schedule_view", (short) 401, "false");

            // Email Server Config
            CoreNode emailConfNode = createNodeWhenAbsent(systemNode, "emailserverconfiguration", (short) 503);
            createNodeWhenAbsent(emailConfNode, "from", (short) 407, getDefaultFromAddress());
            createNodeWhenAbsent(emailConfNode, "mailhost", (short) 407, "");
            createNodeWhenAbsent(emailConfNode, "smtpserverport", (short) 403, "25");
            // Only this node gets a definition attribute; every other node is created with a null
            // definition.
            createNodeWhenAbsent(emailConfNode, "transportprotocol", (short) 409, "1", "#commonui/smtp_transport_protocols");
            createNodeWhenAbsent(emailConfNode, "specifyuser", (short) 401, "false");
            createNodeWhenAbsent(emailConfNode, "user", (short) 407, "");
            createNodeWhenAbsent(emailConfNode, "password", (short) 407, "");
            createNodeWhenAbsent(emailConfNode, "mimeattachment", (short) 401, "false");

            // SC certificates node
            CoreNode sccertsNode = createNodeWhenAbsent(systemNode, "sccertificates", (short) 503);
            createNodeWhenAbsent(sccertsNode, "expirationcheckenable", (short) 401, "true");
            createNodeWhenAbsent(sccertsNode, "expirationcheck", (short) 401, "false");
            createNodeWhenAbsent(sccertsNode, "lastnotification", (short) 410, "Mon 1 Jan 2001");
            createNodeWhenAbsent(sccertsNode, "expirationchecktime", (short) 411, "4:30:0:*");
            createNodeWhenAbsent(sccertsNode, "warningthreshold", (short) 403, "60");
            createNodeWhenAbsent(sccertsNode, "criticalthreshold", (short) 403, "7");

            // Commit runs even when nothing was created; createdNodes decides only which message
            // is printed.
            fixUpSession.commit();

            if(createdNodes.isEmpty()) {
                stdout.println("The upgrade fix is already applied, no changes were made to the settings.");
            } else {
                stdout.println("Done upgrading disable_schedule_view, emailserverconfiguration, and sccertificates settings.");
                // The list is cleared on both success and failure so a reused instance starts the
                // next run empty.
                createdNodes.clear();
            }
            return 0;
        } catch (Exception e) {
            stderr.println("Exception: " + e);
            createdNodes.clear();
            return 2;
        }
    }

    /**
     * Creates a new node if absent
     *
     * @param parentNode    the node to create under
     * @param referenceName refname of node to create
     * @param nodeType      type of node to create
     * @return The created or retrieved node
     * @throws CJDataValueException Thrown if the path to create a node is invalid, the parentNode is hidden,
     *                              or a refname contains invalid characters
     */
    private CoreNode createNodeWhenAbsent(CoreNode parentNode, String referenceName, short nodeType) throws CJDataValueException {
        return createNodeWhenAbsent(parentNode, referenceName, nodeType, null, null);
    }

    /**
     * Creates a new node if absent
     *
     * @param parentNode    the node to create under
     * @param referenceName refname of node to create
     * @param nodeType      type of node to create
     * @param value         initial value of node
     * @param definition    definition attribute of node
     * @return The created or retrieved node
     * @throws CJDataValueException Thrown if the path to create a node is invalid, the parentNode is hidden,
     *                              or a refname contains invalid characters
     */
    private CoreNode createNodeWhenAbsent(CoreNode parentNode, String referenceName, short nodeType, String value, String definition) throws CJDataValueException {
        // Existing nodes are returned untouched, which keeps their current values and makes the
        // command safe to run again.
        if(!parentNode.hasChild(referenceName)) {
            CoreNode newChild = parentNode.createChild(nodeType, referenceName);

            // A null value leaves the new node at its type's default, as the two-argument overload
            // does for the container nodes.
            if (value != null) {
                newChild.setValueString(value);
            }

            if (definition != null) {
                newChild.setAttribute(CoreNode.DEFINITION, definition);
            }
            // Null value or definition print as "null" in this message.
            stdout.println("Node [" + parentNode.getPath() + "/" + referenceName + "] created with value [" + value + "] and definition [" + definition + "].");

            createdNodes.add(newChild);
            return newChild;
        } else {
            stdout.println("Node [" + parentNode.getPath() + "/" + referenceName + "] already exists, not created nor modified.");
            return parentNode.getExpectedChild(referenceName);
        }
    }

    /**
     * Creates a new node if absent
     *
     * @param parentNode    the node to create under
     * @param referenceName refname of node to create
     * @param nodeType      type of node to create
     * @param value         initial value of node
     * @return The created or retrieved node
     * @throws CJDataValueException Thrown if the path to create a node is invalid, the parentNode is hidden,
     *                              or a refname contains invalid characters
     */
    private CoreNode createNodeWhenAbsent(CoreNode parentNode, String referenceName, short nodeType, String value) throws CJDataValueException {
        return createNodeWhenAbsent(parentNode, referenceName, nodeType, value, null);
    }

    /**
     * Calculates the expected value of the default from address
     * @return default expected from address of the email config node
     */
    private String getDefaultFromAddress() {
        CJProduct.Family family = CJProduct.getFamily();
        String fromString = "Server";
        switch (family) {
            case WEBCTRL:
                fromString = "WebCTRL_Server";
                break;
            case SITESCAN:
                fromString =  "SiteScan_Web";
                break;
            case IVU_PLUS:
            case IVU_PRO:
            case IVU_FIELDASSISTANT:
                fromString =  "i-Vu_Server";
                break;
            case IVU_FDT:
            case OEM_FDT:
                fromString =  "Factory_Download_Tool";
                break;
            case OEMCTRL:
                fromString =  "WebCTRL_for_OEMs";
                break;
            case APPLOADER:
                fromString =  "AppLoader";
                break;
            default:
                fromString =  "Server";
                break;
        }
        return fromString;
    }
}

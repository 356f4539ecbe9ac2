package com.callazo.green.common.foundation.bundle;

import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XMLUtility;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Abstract base class dealing with a logic control bundle
 */

public abstract class AbstractBundle implements Bundle
{
	private static final CJTrace trace = new CJTrace(AbstractBundle.class);

	//////////////////////////////////////////////////////////////////////////
	//	Instance variables
	//////////////////////////////////////////////////////////////////////////

	protected SecureSignedZipStreamDataInputter dataInputter;

	/**
	 * Permissions marker. It is set by loadPermissions or by the missing-file path of
	 * initialize(File), and setPermissionsFromEncryptedString replaces it outright.
	 */
	protected Marker marker;
	protected File file;
	/**
	 * Becomes true only as a side effect of hasCCNDevices finding a CCN block, and is never reset
	 * afterwards.
	 */
	protected boolean hasCCNDevice = false;

	/**
	 * Name looked up by getInfoValue in the info entry to get the bundle's saved file name; the
	 * field is public and not final.
	 */
	public static String RESOURCE_NAME = "last-saved-file-name";


	//////////////////////////////////////////////////////////////////////////
	//	Abstract methods
	//////////////////////////////////////////////////////////////////////////

	abstract protected ProcessIdentity getProcessIdentity();

	//////////////////////////////////////////////////////////////////////////
	//	Initialization
	//////////////////////////////////////////////////////////////////////////

	protected void initialize(InputStream inputStream, SignedZipStreamInputterInteraction interaction) throws IOException, NoSuchAlgorithmException
	{
		// The inputter has to exist before getInfoValue runs below, because the info entry is read
		// through dataInputter.
		ZipInputStream zipStream = new ZipInputStream(inputStream);
		dataInputter = new SecureSignedZipStreamDataInputter(zipStream, interaction);

		//	Now check the signature of our input

        String bundleName = getInfoValue(RESOURCE_NAME);

        // An archive with no entries, such as the empty stream from initialize(File), skips both
        // the signature check and permission loading, so the marker keeps whatever value it
        // already had.
        if (!dataInputter.getEntryNames().isEmpty())
        {
            if (!dataInputter.isValid())
            {
                // bundleName is null when the info entry lacks the value, so the message would
                // read "The equipment null has...".
                String errorString = "The equipment "+ bundleName +" has an invalid signature!";

                if (trace.on)
                    trace.error(errorString);
                throw new IOException(errorString);
            }
            loadPermissions(trace, bundleName);
        }
	}

	protected void initialize(File file, SignedZipStreamInputterInteraction interaction) throws IOException, NoSuchAlgorithmException
	{
		// The file is recorded even when it is null or missing, so getFile returns exactly what
		// was passed in.
		this.file = file;
		if (file != null && file.exists())
		{
			FileInputStream fileIn = new FileInputStream(file);
			initialize(fileIn, interaction);
		}
		else
		{
			// Generate an auto-generated template marker
			TemplateMarker templateMarker = Manager.createMarker(getProcessIdentity());
			// The marker is generated first because the empty stream passed next has no entries,
			// so initialize never reaches loadPermissions and this marker stays in place.
			marker = templateMarker.autoGenerateMarker(getSourceType());
			initialize(new ByteArrayInputStream(new byte[0]), interaction);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//	Bundle methods
	//////////////////////////////////////////////////////////////////////////

	@Override
	public EntryInputStreamInfo getEntry(String entryName)
	{
		return dataInputter.getInputStream(entryName);
	}

	public byte[] getBytes(String entryName) {
		return dataInputter.getBytes(entryName);
	}

	/**
	 * The Entry constant's toString() is used as the entry name.
	 */
	public EntryInputStreamInfo getEntry(Entry entry)
	{
		return dataInputter.getInputStream(entry.toString());
	}

	public List<String> getEntryNames() {
		return dataInputter.getEntryNames();
	}

    @Override
	public boolean isPermitted(PermissionsType permissionsType)
	{
		// The result depends only on the current marker, so a later
		// setPermissionsFromEncryptedString changes what is permitted.
		return Manager.isPermitted(permissionsType, marker);
	}

	@Override
	public String getPermissionsAsEncryptedString()
	{
		if (marker.isAutoGenerated())
			return "";
		return Manager.getMarkerAsEncryptedString(marker);
	}

	@Override
	public void setPermissionsFromEncryptedString(String permissions)
	{
		marker = Manager.getMarkerFromEncryptedString(permissions, getSourceType());
	}

    /**
     * Retrieves a named value from the info entry of this bundle.
     *
     * @param name the name of the value to be retrieved
     * @return the value of the named property or null if it is not found.
     */
    String getInfoValue(String name)
    {
        // Walks the info root's children in order. A child whose name matches (ignoring case)
        // supplies its value attribute; any other child is checked for an attribute called name.
        // The first non-null result ends the loop. Example: for last-saved-file-name,
        // <last-saved-file-name value="AHU.equipment"/> yields AHU.equipment.
        String value = null;

        // Any exception, including a missing or unparsable info entry, leaves the result null.
        try
        {
            Element root = getInfoDocument().getRootElement();

            List children = root.getChildren();
            Iterator childIterator = children.iterator();
            while (childIterator.hasNext())
            {
                if (value != null)
                    break;

                Element next = (Element) childIterator.next();

                if (next.getName().equalsIgnoreCase(name))
                {
                    value = next.getAttributeValue("value");
                }
                else
                {
                    value = next.getAttributeValue(name);
                }
            }
        }
        catch (Exception e)
        {
            // do nothing
        }

        return value;
    }

    public Document getInfoDocument() throws IOException, JDOMException
    {
        // If getEntry returns null, reading inputStream throws NullPointerException, which
        // getInfoValue's catch absorbs.
        EntryInputStreamInfo inputStreamInfo = getEntry(Entry.info);
        return XMLUtility.loadDocument(inputStreamInfo.inputStream);
    }

	@Override
	public boolean isValid()
	{
		return dataInputter.isValid();
	}

	public File getFile()
	{
		return file;
	}

	@Override
	public void close()
	{
		dataInputter.close();
	}

	///////////////////////////////////////////////////////////////////////////
	//	private methods
	///////////////////////////////////////////////////////////////////////////

	private boolean loadPermissions(CJTrace trace, String bundleName)
    {
        boolean success = false;

        try
        {
            //	For controller and equipment files, start from the stored marker
            EntryInputStreamInfo inputStreamInfo = getEntry(Entry.marker);
            if (inputStreamInfo == null)
                throw new CJException("Missing permissions marker " + bundleName);

            marker = Manager.getPermissionsMarkerFromEntry(dataInputter, inputStreamInfo, getProcessIdentity(), getSourceType());

            if (marker.isAutoGenerated() && License.isMultiChannel())
            {
				boolean isCarrier = isCarrierSource(bundleName);
				if(isCarrier)
				{
					SupportedVendors sv = new SupportedVendors(VendorId.makeCarrier().toString());
					Manager.setSupportedVendors(marker, sv);
				}
            }

            success = true;
        }
        catch (Exception e)
        {
            if (trace.on)
                trace.info(bundleName + " has no embedded permissions.");
            //	Since we do not have a permissions entry, just generate a new marker
            TemplateMarker templateMarker = Manager.createMarker(getProcessIdentity());
            marker = templateMarker.autoGenerateMarker(this);
        }

        return success;
    }
	
	private boolean isCarrierSource(String bundleName)
	{
		// An equipment file is treated as a carrier source if it contains a CCN
		// communications device. A view is treated as a carrier source if it is
		// an express area or express controller view.

		if(bundleName != null && bundleName.toLowerCase().endsWith("equipment"))
		{
			// The equipment-name check comes first, so a ViewBundle whose name ends in "equipment"
			// is judged only by its CCN blocks.
			return hasCCNDevices(bundleName);
		}

		if( this instanceof ViewBundle)
			return isExpressAreaViewType();

		return false;
	}
	
	private boolean hasCCNDevices(String bundleName)
	{
		// Example: bundleName AHU.equipment gives the entry AHU.xml.
		String equipmentEntryName = FilenameUtils.removeExtension(bundleName)+".xml"; //this is equip.xml
		EntryInputStreamInfo entry = getEntry(equipmentEntryName);
		Element root = JDomUtility.readXMLEntry(entry.inputStream);
		// Finds the child of root whose reference-name is blocks. The loop stops at the first
		// block whose definition contains the CCN device path, ignoring case.
		Element blocks = JDomUtility.getChild(root, "reference-name", "blocks");

		for (Object block : blocks.getChildren())
		{
			Element child = (Element) block;
			String definition = child.getAttributeValue("definition");
			// a block with the CCN device definition marks this equipment as having a CCN device
			if (definition != null && definition.toLowerCase().contains("/defs/cbs/m$ccn"))
			{
				hasCCNDevice = true;
				break;
			}				
		}

		// The field is returned, so a true from an earlier call persists.
		return hasCCNDevice;
	}
	
	private boolean isExpressAreaViewType()
	{
		SerializedViewInfo info = new SerializedViewInfo();
		// If the view info cannot be read from the inputter, the view is not treated as a carrier
		// source.
		if(!info.readInfo(dataInputter))
			return false;
		return info.internalViewType == SerializedViewInfo.ViewType.EXPRESSAREA || info.internalViewType == SerializedViewInfo.ViewType.EXPRESSCONTROLLER;
	}			

    /**
     * Stays false unless an equipment bundle's permission load went through hasCCNDevices and
     * found a CCN block.
     */
    public boolean hasCCNDevice() {
        return hasCCNDevice;
    }
}

/*
 * Saves and loads the resources held by a ResourceDirector. On write, each resource's bytes go
 * into their own entry of the data outputter, and a "resource" element under a "resources"
 * directory element records its hidden flag, original name, key, entry path and type name. On
 * read, those elements are walked, their required attributes are checked, the bytes are pulled
 * from the data inputter by the stored entry path, and the resource is added back to the director.
 * A failure on one resource is reported as a warning and the rest still go through. Only writing
 * uses the root entry prefix; reading takes each path from the stored "entry" attribute.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.DataOutputterEx;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.resources.Resource;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceType;
import com.callazo.logicbuilder.foundation.resources.ResourceTypeConstants;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.services.ResourceEditor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ResourceDirectorReaderWriter
{
    /**
     * Prefix placed before every written entry name with no separator added, so a root of "x/" and
     * key "k1" on a visible resource gives "x/resources/visible/k1".
     */
    private String subDirectory;

    public ResourceDirectorReaderWriter(String rootEntry) {
        subDirectory = rootEntry;
    }

    public void write(DataOutputterEx dataOutputter, Element parentElement, ResourceDirector resourceDirector, SerializeErrorInteraction seis) {
        Element dirOfResources = NativeFormatConstants.addDirectoryElement(parentElement, "resources");

        for(Resource resource: resourceDirector.getResources(true)) {
            // The entry is written before its describing element, so a resource whose bytes failed
            // to save gets no element pointing at a missing entry.
            String resourceEntryNameSaved = writeResourceEntryContents(dataOutputter, resource, seis);
            if(resourceEntryNameSaved == null) {
                // Saving failed; the error has already been reported
                continue;
            }
            writeResourceInfoElement(dirOfResources, resource, resourceEntryNameSaved);
        }
    }

    /**
     * Returns the entry name when the bytes were stored. On any exception it reports a warning
     * naming the resource's original file name and returns null, which write uses to skip the
     * resource.
     */
    public String writeResourceEntryContents(DataOutputterEx dataOutputter, Resource resource, SerializeErrorInteraction seis) {
        String resourceEntryName = getResourceEntryName(resource);
        try {
            // Hidden resources are stored through cipherEntry rather than writeEntry, and
            // getResourceEntryName puts them under "hidden/" based on the same flag.
            if (resource.isHidden()) {
                writeHiddenEntry(dataOutputter, resourceEntryName, resource);
            } else {
                dataOutputter.writeEntry(resourceEntryName, resource.getBuffer());
            }
            return resourceEntryName;
        } catch (Exception e) {
            String msgForm = seis.getLanguageInfo().getText("Failed_to_save_resource_0");
            // The cast makes the array serve as the format's argument list, so {0} in the
            // localized text becomes the original file name.
            String msg = MessageFormat.format(msgForm, (Object[]) new String[]{resource.getOriginalFileName()});
            seis.reportSerializationError(new ErrorHolder(msg, e, ErrorLevel.WARNING));
        }
        return null;
    }

    private void writeHiddenEntry(DataOutputterEx dataOutputter, String resourceEntryName, Resource resource) throws Exception {
        dataOutputter.cipherEntry(resourceEntryName, resource.getBuffer());
    }

    private String getResourceEntryName(Resource resource) {
        String dirName;
        if(resource.isHidden()) {
            dirName = "hidden/";
        } else {
            dirName = "visible/";
        }
        // For example, a hidden resource with key "abc" under root "root/" is stored at
        // "root/resources/hidden/abc".
        return subDirectory + "resources/" + dirName + resource.getKey();
    }

    private void writeResourceInfoElement(Element dirElement, Resource resource, String resourceEntryName) {
        Element resourceElement = new Element("resource");
        dirElement.addContent(resourceElement);
        // readResource treats only the exact string "true" as hidden, so whatever this writes for
        // true must match that text.
        JDomUtility.setAttributeAsBoolean(resourceElement, "is-hidden", resource.isHidden());
        resourceElement.setAttribute("original-name", resource.getOriginalFileName());
        resourceElement.setAttribute("key", resource.getKey());
        resourceElement.setAttribute("entry", resourceEntryName);
        // Stored by name. readResource maps it back with
        // ResourceTypeConstants.getOrCreateResourceType, or guesses a type from the original name
        // when the attribute is absent.
        resourceElement.setAttribute("type", resource.getResourceType().getName());
    }

    public void read(DataInputter dataInputter, Element parentElement, ResourceDirector resourceDirector, SerializeErrorInteraction seis) {
        // Looks up the DIR child whose reference-name is "resources", which is the name write
        // gives its directory element.
        Element resourcesElement = JDomUtility.getChild(parentElement, "DIR", "reference-name", "resources");
        List resourceElements = resourcesElement.getChildren("resource");
        Iterator itty = resourceElements.iterator();
        while(itty.hasNext()) {
            Element resourceElement = (Element) itty.next();
            readResource(dataInputter, resourceElement, resourceDirector, seis);
        }
    }

    private void readResource(DataInputter dataInputter, Element resourceElement, ResourceDirector resourceDirector, SerializeErrorInteraction seis) {
        String originalName = resourceElement.getAttributeValue("original-name");
        String key = resourceElement.getAttributeValue("key");
        String isHidden = resourceElement.getAttributeValue("is-hidden");
        String entry = resourceElement.getAttributeValue("entry");
        String type = resourceElement.getAttributeValue("type");

        // Without an original name there is nothing to put in the message, so a generic warning is
        // reported instead.
        if(originalName==null) {
            seis.reportSerializationError(new ErrorHolder(seis.getLanguageInfo().getText("Failed_to_load_an_unknown_reso"), (String) null, ErrorLevel.WARNING));
            return;
        }
        // Key, hidden flag and entry path are required and the resource is skipped without them.
        // Type is optional.
        if(key==null || isHidden==null || entry==null) {
            String msgForm=seis.getLanguageInfo().getText("Failed_to_load_0_resource");
            seis.reportSerializationError(new ErrorHolder(MessageFormat.format(msgForm, originalName), (String)null, ErrorLevel.WARNING));
            return;
        }
        // Any value other than exactly "true", including "false" or "TRUE", loads the resource as
        // visible.
        boolean isHiddenResource = isHidden.equals("true");
        EntryInputStreamInfo inputStreamInfo = dataInputter.getInputStream(entry);
        // The entry's reported size fixes the buffer length, so the loaded bytes are exactly that
        // many long.
        byte[] buffer = getByteBufferFromInputStream(inputStreamInfo.inputStream, inputStreamInfo.size);
        if(buffer==null) {
            String msgForm=seis.getLanguageInfo().getText("Failed_to_load_0_resource_data");
            seis.reportSerializationError(new ErrorHolder(MessageFormat.format(msgForm, originalName), (String)null, ErrorLevel.WARNING));
            return;
        }
        ResourceType resourceType=null;

        if(type==null) {
            // With no stored type, ResourceEditor picks a default type from the original file
            // name.
            resourceType = ResourceEditor.getDefaultResourceType(originalName);
        } else {
            resourceType = ResourceTypeConstants.getOrCreateResourceType(type);
        }
        resourceDirector.addResource(key, buffer, originalName, isHiddenResource, resourceType);
    }

    /**
     * Allocates exactly byteSize bytes and reads until they are filled or the stream ends; returns null only when an
     * IOException is thrown, in which case the stream is left unclosed.
     */
    private byte[] getByteBufferFromInputStream(InputStream inputStream, int byteSize) {
        byte[] buffer =  new byte[byteSize];
        BufferedInputStream bis = new BufferedInputStream(inputStream);

        try {
            int offset = 0;
            // read may return fewer bytes than asked for, so the loop keeps reading at the
            // advanced offset. If the stream ends early, the remaining bytes stay zero and the
            // buffer is still returned.
            while (offset < buffer.length) {
                int count = bis.read(buffer, offset, buffer.length - offset);
                if (count < 0) {
                    break;
                }
                offset += count;
            }
            // Closing the buffered wrapper also closes the stream that was passed in.
            bis.close();
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}

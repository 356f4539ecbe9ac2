/*
 * Turns an XML snippet of control properties into a ControlStorage. readControlStorage parses the
 * snippet to its root element and creates an empty BasicControlStorage, which it wraps in a
 * RootStorageBuilder carrying the upgrade tasks. A component reader then walks the element and
 * pushes properties and resources into that builder, and the builder finally saves, starting from
 * the given file version. Parsing sits behind XmlAbstraction so that a different parser can be
 * injected through the package-private constructor.
 */
package com.callazo.green.addonsupport.view.control.properties.serialization.reader.web;

import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.view.control.properties.serialization.reader.ControlStorageComponentReader;
import com.callazo.green.addonsupport.view.control.properties.serialization.reader.builder.RootStorageBuilder;
import com.callazo.green.addonsupport.view.control.properties.serialization.reader.builder.RootStorageBuilderFactory;
import com.callazo.green.addonsupport.view.control.properties.storage.BasicControlStorage;
import com.callazo.green.addonsupport.view.control.properties.storage.BasicControlStorageFactory;
import com.callazo.green.addonsupport.view.control.properties.upgrade.SingleVersionUpgradeTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class SimplifiedControlStorageSerializer {
    private RootStorageBuilderFactory storageBuilderFactory;
    private ControlStorageComponentReaderFactory controlStorageComponentReaderFactory;
    private BasicControlStorageFactory basicControlStorageFactory;
    private XmlAbstraction xmlAbstraction;
    private final String pathToGeneratedView;

    public SimplifiedControlStorageSerializer(RootStorageBuilderFactory storageBuilderFactory,
                                              ControlStorageComponentReaderFactory controlStorageComponentReaderFactory,
                                              BasicControlStorageFactory basicControlStorageFactory,
                                              String pathToGeneratedView) {
        // Uses the default XmlAbstraction, which parses with SAXBuilder.
        this(storageBuilderFactory, controlStorageComponentReaderFactory, basicControlStorageFactory, new XmlAbstraction(), pathToGeneratedView);
    }

    /**
     * Package-private so that a different XmlAbstraction can replace the default parser.
     */
    SimplifiedControlStorageSerializer(RootStorageBuilderFactory storageBuilderFactory,
                                       ControlStorageComponentReaderFactory controlStorageComponentReaderFactory,
                                       BasicControlStorageFactory basicControlStorageFactory,
                                       XmlAbstraction xmlAbstraction,
                                       String pathToGeneratedView) {
        this.storageBuilderFactory = storageBuilderFactory;
        this.controlStorageComponentReaderFactory = controlStorageComponentReaderFactory;
        this.basicControlStorageFactory = basicControlStorageFactory;
        this.xmlAbstraction = xmlAbstraction;
        this.pathToGeneratedView = pathToGeneratedView;
    }

    /**
     * Read control properties from XML and create an instance of {@link ControlStorage}.
     * The read content is saved through the upgrade tasks, starting at {@code currentFileVersion}.
     *
     * @param xml         is the string representation of XML snippet.
     * @return an instance of {@link ControlStorage}.
     */
    public ControlStorage readControlStorage(String xml, String currentFileVersion, Map<Integer, SingleVersionUpgradeTask> allUpgradeTasks) throws IOException {
        // A malformed snippet fails here with an IOException, before any storage or builder is
        // created.
        Element propertiesRootElement = xmlAbstraction.getRootControlElement(xml);
        BasicControlStorage controlStorage = basicControlStorageFactory.create();
        RootStorageBuilder storageBuilder = storageBuilderFactory.createRootBuilder(allUpgradeTasks, controlStorage);
        // A new reader pair is built on every call, and resource paths are resolved against
        // pathToGeneratedView.
        ControlStorageComponentReader reader = controlStorageComponentReaderFactory.create(pathToGeneratedView);
        // Reading has to happen before save, so that the entries pushed into the builder are there
        // when it saves.
        reader.readIn(propertiesRootElement, storageBuilder);
        // The version string must be a decimal integer; for example, "3" gives 3. A null or
        // non-numeric value throws NumberFormatException, and only after reading has already run.
        storageBuilder.save(Integer.parseInt(currentFileVersion));
        // The returned object is the same instance handed to the builder factory above, so it
        // holds whatever the builder stored into it.
        return controlStorage;
    }

    /**
     * Package Private Static Class - this is used to abstract XML parsing; allows the injection of a custom parser
     */
    static class XmlAbstraction {
        /**
         * Parses the whole string and returns the document's root element. A JDOMException from
         * parsing is rethrown as an IOException, with the original kept as the cause.
         */
        Element getRootControlElement(String xml) throws IOException {
            try {
                SAXBuilder builder = new SAXBuilder();
                // external entities and DTDs are not resolved
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

                // String.getBytes() encodes with the platform default charset before the bytes
                // reach the parser.
                final ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes());

                final Document build = builder.build(inputStream);
                return build.getRootElement();
            } catch (JDOMException e) {
                throw new IOException("Unable to read XML", e);
            }
        }
    }
}

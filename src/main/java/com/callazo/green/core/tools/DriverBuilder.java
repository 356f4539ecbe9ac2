/*
 * Builds a JDOM driver document and writes it pretty-printed to a file named from the driver name
 * and version. A nested type turns a node type code, a reference name and attribute pairs into an
 * element. Settings are fields with defaults, and because the constructor is private, outside code
 * gets instances only through createInstance.
 */
package com.callazo.green.core.tools;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.proxy.library.LibraryException;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DriverBuilder {
    private static final CJTrace trace = new CJTrace(DriverBuilder.class);

    private static class attrValuePair{
        String attribute, value;

        public attrValuePair(String attribute, String value) {
            this.attribute = attribute;
            this.value = value;
        }
    }

    /**
     * The TreeMap stores attributes in alphabetical key order; for a repeated key the last pair
     * wins.
     */
    private static class driverElement {
        String type, name;
        Map<String, String> attributes;

        public driverElement(short type, String name,attrValuePair ... arguments){
            this.type = NodeType.toString(type);
            this.name = name;
            attributes = new TreeMap<String, String>();
            for (attrValuePair attrs: arguments){
                attributes.put(attrs.attribute,attrs.value);
            }
        }

        public Element getElement(){
            // The element is named after the type string, and "reference-name" is set first, so an
            // attribute pair with that key would replace it.
            Element test = new Element(type);
            test.setAttribute("reference-name", name);
            for (String attrs: attributes.keySet()){
                test.setAttribute(attrs, attributes.get(attrs));
            }
            return test;
        }
    }

    /**
     * With these defaults the output file is "drv_base_1-00-000.xml".
     */
    private String driverName = "drv_base";
    private String driverVersion = "1-00-000";
    private int serverRevision = 18;
    private short driverType = 253;
    private int max_cps = 1;
    private String mbs_supported = "";
    private String product_types = "";
    private String driver_classification = "";

    private DriverBuilder(){

    }

    /**
     * Each call gives a new builder that holds the default settings.
     */
    public static DriverBuilder createInstance(){
        return new DriverBuilder();
    }

    /**
     * Writes the driver xml to a file named after the driver name and version.
     * @throws CoreDatabaseException
     * @throws LibraryException
     */
    public void exportDriver()
            throws CoreDatabaseException, LibraryException {

        Document driverxml = new Document();
        // The root element has node type 200, with server-revision as decimal text ("18") and
        // gcp-type as the NodeType name of driverType.
        driverElement gcp = new driverElement((short) 200, driverName,new attrValuePair("server-revision",""+serverRevision),new attrValuePair("gcp-type",NodeType.toString(driverType)));

        //Required attributes:
        driverxml.setRootElement(gcp.getElement());

        //Required Folders:
        driverElement drivInf = new driverElement((short) 4,RefName.DRIVER_INFO.toString());
        driverElement firmware = new driverElement((short) 4,"firmware");
        driverElement limits = new driverElement((short) 4,"limits");

        //driver_info values:
        driverElement vendorId = new driverElement((short) 407,"vendor_id",new attrValuePair("value","carrier"));

                try{
                    XMLOutputter xmlOutput = new XMLOutputter();
                    // Output format setup.
                    xmlOutput.setFormat(Format.getPrettyFormat());
                    // The relative file name resolves against the process working directory.
                    xmlOutput.output(driverxml, new FileWriter(driverName+"_"+driverVersion+".xml"));
                    System.out.println("File Saved!");
                }catch(IOException io){
                    // The IOException is printed and not thrown again, so the caller sees no
                    // failure from a failed write.
                    System.out.println(io.getMessage());
                }

    }
}

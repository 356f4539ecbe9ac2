package com.callazo.salamander.renderer.services.schematic.visio;

import com.callazo.green.common.Dom4jHelper;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Point;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PointType;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.VisioConstants;
import com.callazo.salamander.renderer.services.schematic.SchematicUtility;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * VisioSchematic contains functionality for generating schematics in Visio XML format
 */
public class VisioSchematic implements VisioConstants {
    /**
     * The default namespace is declared on the root only for the duration of getSchematic, so the
     * prefixed XPath queries can match Visio elements in the 2003 core namespace.
     */
    private static final Namespace DEFAULT_NAMESPACE = new Namespace("default", "http://schemas.microsoft.com/visio/2003/core");
    /**
     * The prefix with its colon is joined into every XPath below, for example "default:Layer".
     */
    private static final String NS_PREFIX = DEFAULT_NAMESPACE.getPrefix()+":";

    private PointList userPoints = null;
    private Element root = null;
    private Equipment equipment = null;
    private SalConnection connection = null;
    private boolean isCSB = false;
    private boolean removeFrame = false;
    
    /**
     * Instantiates and sets up VisioSchematic
     * @param connection about session info
     * @param equipment specific equipment object in the project
     * @param userPoints user sequence points
     * @param isCSB indicates if the renderer could use the CSB interface or not
     */
    public VisioSchematic(SalConnection connection, Equipment equipment, PointList userPoints, boolean isCSB, boolean removeFrame){
    	
    	this.userPoints = userPoints;
        this.equipment = equipment;
        this.connection = connection;
        this.isCSB = isCSB;
        this.removeFrame = removeFrame;
    }
    
    /**
     * Creates a Visio document and returns the document in string format
     * @param removeJobBuilder true to remove the Job Builder stencil
     * @return Visio schematic document in string format, or null if no schematic was loaded
     * @throws Exception if the document cannot be created
     */
    public String getSchematic(boolean removeJobBuilder) throws Exception{
    	// The root element is replaced on every call, so one instance can be reused; the equipment
    	// type and version pick which Visio template is loaded.
    	root = Dom4JUtility.loadXMLDocument(connection.getSchematicAsStream(equipment.getType(), equipment.getVersion(), SchematicType.visio));

        if(null != root) {
    		root.add(DEFAULT_NAMESPACE);
            // Shapes must be handled before the layers are deleted, because getLayerName looks up
            // each layer name in the Layer elements of the PageSheet.
            deleteShapes();
            deleteLayers();
            
            // remove the Job Builder stencil when requested
            if(removeJobBuilder) {
            	// Only EventDblClick and LockTextEdit cells are changed; all other content is
            	// kept.
            	root = removeJobBuilder(root);
            }

            // the namespace was only needed for the prefixed xpath queries; now that the elements have been removed,
            // remove the namespace from the declaredNamespace
            root.declaredNamespaces().remove(DEFAULT_NAMESPACE);
            // The namespace declaration is removed before serializing, so the output has no extra
            // "default" namespace declaration.
            return root.asXML();
         }
		return null;
    }

    /**
     * Deletes the layer and layer membership elements from the root element
     */
    private void deleteLayers() {
        // Delete all layer definitions
        String layerXpath = "//" + NS_PREFIX + "Layer";
        // The matches are collected into a list before any deletion, so removing an element does
        // not disturb the traversal.
        List<Element> layerList = Dom4jHelper.selectElementNodes(root, layerXpath);

        for(Element layerElement : layerList){
        	deleteElement(layerElement);
        }

        String layerMemXpath = "//" + NS_PREFIX + "LayerMem";
        List<Element> layerMembersList = Dom4jHelper.selectElementNodes(root, layerMemXpath);

        for(Element layerMemElement : layerMembersList){
        	deleteElement(layerMemElement);
        }
    }


    /**
     * Removes or updates shapes depending on the layer they belong to
     * @throws Exception if a layer name cannot be found
     */
    private void deleteShapes() throws Exception{
        String layerMemXPath= NS_PREFIX + "Pages/" + NS_PREFIX + "Page/" + NS_PREFIX + "Shapes/" + NS_PREFIX + "Shape/"
                + NS_PREFIX + "LayerMem/" + NS_PREFIX + "LayerMember";
        List<Element> layerMemberTagList = Dom4jHelper.selectElementNodes( root, layerMemXPath ); // get the <LayerMember>10</LayerMember> tags

        for(Element layerMemberElement : layerMemberTagList){
        	// The LayerMember sits under LayerMem, which sits under Shape, so two steps up reach
        	// the shape element.
        	Element shapeElement = layerMemberElement.getParent().getParent();
            // Two steps up from the Shape (through Shapes) reach the Page; its PageSheet holds the
            // layer definitions. The lookup is by unqualified name, so no namespace prefix is used
            // here.
            Element pageSheetElement = shapeElement.getParent().getParent().element("PageSheet");
            String layerNumber = layerMemberElement.getText();
            String layerName = getLayerName(pageSheetElement, layerNumber);

            // A shape listed under several LayerMember elements is handled once for each of them.
            // If an earlier pass deleted it, later passes act on a detached element.
            handleShape(shapeElement, layerName);
        }
    }

    /**
     * Gets  layer name from layer number
     * @param pageSheetElement page sheet element for layer name lookup
     * @param layerNumber number to compare for a layer name
     * @return layer name
     * @throws Exception if there is no name for the layer number
     */
    private String getLayerName(Element pageSheetElement, String layerNumber) throws Exception{
        // Layers are matched by their IX attribute, which equals the text of the LayerMember
        // element.
        String layerNameXpath = NS_PREFIX + "Layer[@IX='" + layerNumber + "']/" + NS_PREFIX + "Name";
        Element nameElement = (Element)pageSheetElement.selectSingleNode(layerNameXpath);

        if(nameElement != null)
            return nameElement.getText();

        // A layer number with no matching name stops the whole schematic, because it is thrown out
        // of getSchematic.
        throw new Exception("Error generating schematic for " + equipment.getType() + ".  Unable to find name for layer with number " + layerNumber);
    }

    /**
     * Removes the Job Builder stencil from the root element
     * @param root root xml element
     * @return root element with the Job Builder removed
     */
    private Element removeJobBuilder(Element root){

    	String eventTagXpath = "//" + NS_PREFIX + "EventDblClick";
    	List<Element> eventTagList = Dom4jHelper.selectElementNodes(root, eventTagXpath);
    	for(Element eventElement : eventTagList){
    		Attribute attributeF = eventElement.attribute("F");
    		// Every double-click event formula is replaced, so double-clicking a shape no longer
    		// runs its action.
    		attributeF.setValue("No Formula");
    	}

    	String protectionXpath = "//" + NS_PREFIX + "LockTextEdit";
    	List<Element> protectionList = Dom4jHelper.selectElementNodes(root, protectionXpath);
    	for(Element protectionElement : protectionList){
    		// Text editing is unlocked by setting the cell to 0. Setting the F attribute to "Inh"
    		// applies only where the cell already carries a formula attribute.
    		protectionElement.setText("0");
    		Attribute attributeF = protectionElement.attribute("F");
    		if(attributeF != null){
    			attributeF.setValue("Inh");
    		}
    	}

    	return root;
    }

    /**
     * Removes or renames an equipment shape to a user sequence point
     * @param shapeElement shape element to modify
     * @param layerName name of the layer associated with the shape
     * @throws Exception if the shape cannot be modified
     */
    private void handleShape(Element shapeElement, String layerName) throws Exception{
        // Removal is checked before renaming, so a user_defined layer that should be removed is
        // deleted and never renamed.
        if(SchematicUtility.shouldRemoveLayer(equipment, layerName, userPoints, isCSB, removeFrame)){
        	deleteElement(shapeElement);
        } else if(layerName.startsWith("user_defined")) {
            // The point is looked up by its layer name among the user points, and its name and
            // type are then written into the shape.
            Point userPoint = SchematicUtility.getPointFromLayerName(layerName, userPoints);
            setPointName(shapeElement, userPoint.getDisplayName());
            setPointType(shapeElement, userPoint.getType());
        }
    }

    /**
     * Deletes an element from an XML document
     * @param elementToDelete the element to delete
     */
    private void deleteElement(Element elementToDelete){
    	Element parentElement = elementToDelete.getParent();
    	parentElement.remove(elementToDelete);
    }

    /**
     * Sets the point name in the shape element
     * @param pointElement shape element to rename
     * @param pointName new name for the shape
     */
    private void setPointName(Element pointElement, String pointName){
    	// A new User element is added on every call, so handling the same shape twice adds
    	// duplicate PointName entries.
    	Element userElement = pointElement.addElement("User");
    	userElement.addAttribute("NameU", "PointName");
    	userElement.addAttribute("Name", "point_name_prop");
    	// The ID values 2 and 3 keep the PointName and PointType user cells apart within one
    	// shape.
    	userElement.addAttribute("ID", "2");

    	Element valueElement = userElement.addElement("Value");
    	valueElement.addAttribute("Unit", "STR");
    	valueElement.setText(pointName);

    	Element promptElement = userElement.addElement("Prompt");
    	promptElement.addAttribute("F", "No Formula");
    }

    /**
     * Sets the point type in the shape element
     * @param pointElement shape element to have the point type added
     * @param pointType a point type
     */
    private void setPointType(Element pointElement, PointType pointType){
    	Element userElement = pointElement.addElement("User");
    	userElement.addAttribute("NameU", "PointType");
    	userElement.addAttribute("Name", "point_type_prop");
    	userElement.addAttribute("ID", "3");

    	Element valueElement = userElement.addElement("Value");
    	valueElement.addAttribute("Unit", "STR");
    	// The stored value is the PointType's toString() text.
    	valueElement.setText(pointType.toString());

    	Element promptElement = userElement.addElement("Prompt");
    	promptElement.addAttribute("F", "No Formula");
    }
    
}

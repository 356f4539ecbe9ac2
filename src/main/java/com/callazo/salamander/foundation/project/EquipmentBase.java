package com.callazo.salamander.foundation.project;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.common.XMLDocument;
import com.callazo.salamander.foundation.connection.SalConnection;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 *
 * An equipment.  An abstract class extends by items of type Equipment.
 *
 *
 */
public abstract class EquipmentBase extends Instance
{
  protected int quantity = 1;
    protected Project project;
    protected String typeDisplayName;
    protected String type;
    protected SequenceOfOperation userSequence;
    protected PointList userPointList;
    private boolean isMetric;
    private String version;
    private SalConnection connection;




    /**
     * The connection is read while the object is being built, so it comes from whatever
     * getConnection returns before setProject or setConnection can run.
     */
    public EquipmentBase() {
        userSequence = new SequenceOfOperation(getConnection());
        userSequence.setUserDefined(true);
        userPointList = new PointList();
    }

    /**
     * Sets the current {@link Project} instance.
     * Sets the units mode (Metric or Imperial) according
     * to the units mode of the given project.
     */
    public void setProject(Project project) {
        // Project must not be null here; the units mode is copied once, so later changes to the
        // project's settings are not picked up.
        this.project = project;
        isMetric = project.getSettings().isMetric();
    }

    /**
     * Returns a reference to this equipment's parent project.
     */
    public Project getProject() {
        return project;
    }

    /**
     * Returns the parent project's connection, or the connection set directly when there is no parent project.
     */
    public SalConnection getConnection(){
        // A parent project's connection always wins over one given through setConnection.
        if (project != null){
            return project.getConnection();
        } else{
            return connection;
        }
    }

    /**
     * Sets connection for use when parent Project is null.
     */
    public void setConnection(SalConnection connection){
        this.connection = connection;
    }
    

    /**
     * Returns whether the units mode is Metric.
     */
    public boolean isMetric() {
        return isMetric;
    }

    /**
     * Sets the units mode.
     */
    public void setMetric(boolean state) {
        isMetric = state;
    }

    /**
     * Returns the type of this equipment.
     */
    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getTypeDisplayName() {
        return typeDisplayName;
    }

    protected void setTypeDisplayName(String displayName) {
        typeDisplayName = displayName;
    }

    /**
     * Returns null at this level; callers must handle null unless a subclass supplies a sequence.
     */
    public SequenceOfOperation getSequenceOfOperation() {
        return null;
    }


    /**
     * Returns null at this level; callers must handle null unless a subclass supplies a point
     * list.
     */
    public PointList getPoints() {
        return null;
    }

    public boolean canMoveUp() {
        if (project != null) {
            List parentList = project.getEquipmentList();
            // indexOf uses equals, so the first equal entry in the list decides the position.
            int indexOfOurWrapper = parentList.indexOf(this);

            // Index 0 is already the top, and -1 means this equipment is not in the list.
            if (indexOfOurWrapper > 0) {
                return true; // not already the highest in chain
            }
        }
        return false;
    }

    public boolean moveUp() {
        if (canMoveUp()) {
            List<EquipmentBase> parentList = project.getEquipmentList();
            int indexOfOurWrapper = parentList.indexOf(this);
            // The index is taken before removal, so inserting at index minus one puts it exactly
            // one slot higher, for example 3 becomes 2.
            parentList.remove(this);
            parentList.add(indexOfOurWrapper - 1, this);
            return true;
        }
        return false;
    }

    public boolean canMoveDown() {
        if (project != null) {
            List parentList = project.getEquipmentList();
            int indexOfOurWrapper = parentList.indexOf(this);
            int listCount = parentList.size();
            // An equipment missing from the list gives -1, which passes this test for any list of
            // one or more entries.
            if (indexOfOurWrapper < (listCount - 1)) {
                return true; // not already the lowest in chain
            }
        }
        return false;
    }

    public boolean moveDown() {
        if (canMoveDown()) {
            List<EquipmentBase> parentList = project.getEquipmentList();
            int indexOfOurWrapper = parentList.indexOf(this);
            // After removal the later entries shift down by one, so inserting at index plus one
            // places it one slot lower, for example 2 becomes 3.
            parentList.remove(this);
            parentList.add(indexOfOurWrapper + 1, this);
            return true;
        }
        return false;
    }

    public boolean isPredefined() {
        return true;
    }

    public boolean hasUserSequenceOfOperation() {
        return !userSequence.isEmpty();
    }

    public SequenceOfOperation getUserSequenceOfOperation() { return userSequence; }

    public void setUserSequenceOfOperation(Element element) {


        // The element is copied so later edits to the caller's XML do not reach the stored
        // sequence.
        Element newXML = element.createCopy();

        // A new sequence replaces the old one rather than adding to it.
        userSequence = new SequenceOfOperation(getConnection());
        userSequence.setUserDefined(true);

        userSequence.setSequence(newXML);
    }

    public void setUserSequenceOfOperation(String string)
    {

        // A null string skips conversion and is handed on as null.
        if(string != null){
            // Convert the raw HTML into an XHTML fragment.
            string = getStringAsXHtml(string);
        }

        userSequence = new SequenceOfOperation(getConnection());
        userSequence.setUserDefined(true);

        userSequence.addCustomSequenceText(string);
    }

    private String getStringAsXHtml(String aStr){
        try{
            XMLDocument htmlXMLDoc = new XMLDocument();
            
            // Parse html string into xml document
            Document doc = htmlXMLDoc.loadHtml(aStr);
            
            Element rootElement = doc.getRootElement();
            // Any missing root, missing body or parse failure yields an empty string, never null.
            if(rootElement == null) return "";
            
            Element bodyElement = rootElement.element("body");
            if(bodyElement == null) return "";

            // Body node should not be included in xhtml output.
            // Change to the div tag and add style of Arial instead.
            bodyElement.setName("div");
            bodyElement.addAttribute("style","font: arial");
            
            return bodyElement.asXML();
        }catch(Exception aEx){
            aEx.printStackTrace();
            return "";
        }
    }

    public void setUserSequenceOfOperation(SequenceOfOperation sequence) {

        userSequence = sequence;

    }

    public boolean hasUserPoints() {
        return userPointList.getSize() > 0;
    }

    public PointList getUserPoints() { return userPointList; }

    public PointList getUserHardwarePoints() throws Exception{

        Iterator pointIterator = getUserPoints().iterator();
        PointList hardwarePoints = new PointList();


        while ( pointIterator.hasNext())
        {
            Point point = (Point) pointIterator.next();

            // Type indexes 0-3 are hardware points
            int typeIndex = point.getTypeIndex();
            // The single ampersand evaluates both sides, which gives the same result here as a
            // logical and.
            if ((typeIndex < 4)&(typeIndex>-1))
            {
              hardwarePoints.addPoint(point);
            }
        }

        return hardwarePoints;
    }

    public void setUserPoints(PointList pointList)
    {
      userPointList = pointList;
    }



    public PointList getUserSoftwarePoints() throws Exception{

        Iterator pointIterator = getUserPoints().iterator();
        PointList softwarePoints = new PointList();
        
        
        while ( pointIterator.hasNext())
        {
            Point point = (Point)pointIterator.next();

            // Type indexes 4-5 are software points
            int typeIndex = point.getTypeIndex();
            // Only type indexes 4 and 5 pass; anything outside 0 to 5 falls into neither hardware
            // nor software.
            if ((typeIndex < 6)&(typeIndex>3))
            {
                softwarePoints.addPoint(point);
            }
        }

        return softwarePoints;
    }


    /**
     *  Returns a String representing the version
     *  of this equipment type/style.
     */

     public String getVersion(){
         return version;
     }

    /**
     * Sets a version value for this equipment.
     */

     public void setVersion(String version){
         this.version = version;
     }



     /**
     * Returns true if this equipment type/style is older
     * than the minimum supported version.
     */

    public boolean isDeprecated(){
        // Versions that compare below the fixed minimum count as deprecated.
        EquipmentVersion currentVersionHandler = new EquipmentVersion(version);
        EquipmentVersion minimumVersionHandler = new EquipmentVersion("20040922");

        if(currentVersionHandler.compareTo(minimumVersionHandler) < 0){
            return true;
        }
        return false;
    }
}

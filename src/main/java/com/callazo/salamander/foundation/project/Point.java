/*
 * Holds one control point's type, its trend, alarm and show-on-graphic flags and a user-defined
 * mark, and renders the point as a run of HTML table cells. getTypeIndex maps the type to a column
 * number from 0 to 7, and both getAsHtmlTableRow and PointList's counting and sorting depend on
 * it. The three flags follow as columns 8, 9 and 10 in the same order. Points order by display
 * name ignoring case, and copy builds a new Point with the same values.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.types.PointConstants;
import com.callazo.salamander.foundation.types.PointType;

public class Point extends Instance implements PointConstants, Comparable{
	private PointType type;
    private boolean isTrend = false;
    private boolean isAlarm = false;
    private boolean isShowOnGraphic = false;
    private boolean isUserDefined = false;

    public Point() {
		super();
	}

    public Point(String displayName, PointType pointType, boolean isTrend, boolean isAlarm, boolean isShowOnGraphic) {
        super();
        setDisplayName(displayName);
        setType(pointType);
        this.isTrend = isTrend;
        this.isAlarm = isAlarm;
        this.isShowOnGraphic = isShowOnGraphic;
    }

    /**
     * Carries over only the display name, type and the four flags; other Instance state such as
     * the reference name is not set here.
     */
    public Point copy() {
        Point copy = new Point(getDisplayName(), getType(), isTrend, isAlarm, isShowOnGraphic);
        // The user-defined mark is not a constructor argument. Without this line a copied user
        // point would count as an original point in PointList.hasMaxUserPoints.
        copy.setUserDefined(isUserDefined);
        return (copy);
    }

	public PointType getType() {
		return type;
	}
	
	public void setType(PointType type) {
		this.type = type;
	}

    /**
     * Column order is AI 0, AO 1, BI 2, BO 3, AV 4, BV 5, LP 6, SH 7. The types are compared by
     * reference, and a null or any other type gives -1, which matches none of the type columns.
     */
    public int getTypeIndex(){
        int currentType = -1;
        if(getType() == PointType.BO){
            currentType = 3;
        }
        else if(getType() == PointType.BI){
            currentType = 2;
        }
        else if(getType() == PointType.AO){
            currentType = 1;
        }
        else if(getType() == PointType.AI){
            currentType = 0;
        }
        else if(getType() == PointType.AV){
            currentType = 4;
        }
        else if(getType() == PointType.BV){
            currentType = 5;
        }
        else if(getType() == PointType.LP){
            currentType = 6;
        }
        else if(getType() == PointType.SH){
            currentType = 7;
        }
        return currentType;
    }

    public boolean isTrend() {
        return isTrend;
    }

    public void setTrend(boolean trend) {
        isTrend = trend;
    }

    public boolean isAlarm() {
        return isAlarm;
    }

    public void setAlarm(boolean alarm) {
        isAlarm = alarm;
    }

    public boolean isShowOnGraphic() {
        return isShowOnGraphic;
    }

    public void setShowOnGraphic(boolean showOnGraphic) {
        isShowOnGraphic = showOnGraphic;
    }

    /**
     * Emits the name cell and then 11 marker cells with no surrounding row tag. For a BI point
     * with only the alarm flag set and pointChar 'X', the output is the name, blank, blank, X,
     * five blanks, then blank for trend, X for alarm and blank for graphic.
     */
    public String getAsHtmlTableRow(char pointChar){
        StringBuffer thePoint = new StringBuffer();
        thePoint.append("<td class='pointname'>" + getDisplayName() + "</td>");
        String[] cell = {"<td class='pointdata'>&nbsp;</td>","<td class='pointdata'>" + pointChar + "</td>"};

        int typeIndex = getTypeIndex();
        // The loop bound of 8 is the number of type columns. A type index of -1 leaves all eight
        // cells blank.
        for(int i = 0;i < 8;i++){
            if(i == typeIndex){
                thePoint.append(cell[1]);
            }
            else{
                thePoint.append(cell[0]);
            }
        }
        if(isTrend()){
            thePoint.append(cell[1]);
        }
        else{
            thePoint.append(cell[0]);
        }
        if(isAlarm()){
            thePoint.append(cell[1]);
        }
        else{
            thePoint.append(cell[0]);
        }
        if(isShowOnGraphic()){
            thePoint.append(cell[1]);
        }
        else{
            thePoint.append(cell[0]);
        }


        thePoint.append("");
        return(thePoint.toString());
    }

    public boolean isUserDefined() {
        return isUserDefined;
    }

    public void setUserDefined(boolean userDefined) {
        isUserDefined = userDefined;
    }

    /**
     * The argument is cast to Point, so any other type fails the cast. Names that differ only in
     * case, such as "ahu" and "AHU", compare as 0.
     */
    public int compareTo(Object obj) {
        Point point = (Point)obj;
        int result = 0;
        result = getDisplayName().compareToIgnoreCase(point.getDisplayName());
        return(result);
    }
}

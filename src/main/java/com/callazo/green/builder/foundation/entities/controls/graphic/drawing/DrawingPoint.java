package com.callazo.green.builder.foundation.entities.controls.graphic.drawing;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static vector helpers that turn a polyline into joint lines and outline polygons for a thick
 * stroke. Points are also used as 2D vectors; nothing here uses the inherited x and y fields.
 */
public class DrawingPoint extends Point2D.Double
{
	///////////////////////////////////////////////////////////////////////////////////
	/// the goal of these functions is to generate miter-ed joins when 2 lines are joined together 
	/// they can also be used to mathematically manipulate the width of a lines as an y meter thick line 
	/// would be able to be drawn by translating it by x/2 sized steps along the masses of the joined lines.
	///////////////////////////////////////////////////////////////////////////////////
	
	public static Point2D add(Point2D point1, Point2D point2)
	{
		return new Point2D.Double(point1.getX() +point2.getX(), point1.getY() +point2.getY());
	}
	
	public static Point2D subtract(Point2D point1, Point2D point2)
	{
		return new Point2D.Double(point1.getX() -point2.getX(), point1.getY() -point2.getY());
	}
	/// the dot product of two vectors is given by: alpha = vectorMulti(t1, t2) = t1.x*t2.x + t1.y*t2.y;
	public static double vectorMulti(Point2D point1, Point2D point2) 
	{
		return (point1.getX() * point2.getX() + point1.getY() * point2.getY());
	}

	/// this function scales a vector by the given value
	public static Point2D multiplyVectorByValue(Point2D point1, double value)
	{
		return new Point2D.Double(point1.getX() * value, point1.getY() * value);
	}

	/// square root of the dot product of the two vectors
	public static double magnitude(Point2D point1, Point2D point2)
	{
		double vectorMulti = vectorMulti(point1, point2);
		return (Math.sqrt(vectorMulti))	 ;
	}

	/// rotating a vector 90 degrees to achieve a perpendicular vector 
  /// define vector V1 = (x,y) , vector V2 is then defined by, V2 =(-1*y,x)
	public static Point2D perpendicular(Point2D point1)// more or less the normals , even though speced as vectors
	{
		return new Point2D.Double( -1 * point1.getY(), point1.getX());
	}

	/**
	 * Unit vector from point2 toward point1. Example: (3,4) and (0,0) give (0.6,0.8). Equal points
	 * divide by zero and give NaN components.
	 */
	public static Point2D getPointMover(Point2D point1, Point2D point2) // as above is a vector not a point
	{
		/// first we find the top numerator, which is just the difference of the 2 given vectors
		Point2D numeratorPoint = subtract(point1,point2);
		// the denominator is the magnitude of our vector = mag = Math.sqrt(Math.pow(point.x, 2) + Math.pow(point.y, 2));
		double denominator = Math.sqrt(Math.pow(numeratorPoint.getX(), 2) + Math.pow(numeratorPoint.getY(), 2));
		// the result is the normalized vector we are generating
		return new Point2D.Double(numeratorPoint.getX()/denominator, numeratorPoint.getY()/denominator);
	}

	/// this function returns the unit vector perpendicular to the direction between our introduced points
	public static Point2D getPerpendicularPointMover(Point2D point1, Point2D point2) throws Exception 
	{
		// NaN here means point1 and point2 coincide, so there is no direction to turn; callers
		// catch the exception and drop the joint.
		Point2D t12 = getPointMover(point1,point2);
		// checking for NaN values !! 
		if(	!java.lang.Double.isNaN(t12.getX()) && !java.lang.Double.isNaN(t12.getY()))
			return(perpendicular(t12));
		else
			throw(new Exception("Invalid numerical value!"));
	}

	// this function generates a point mover for us that bisects the 2 vectors that we are working with
	public static Point2D getBisectingPointMover(Point2D point1, Point2D point2, Point2D point3)
	{
		
		// Both directions run backwards along the path, so their difference points across the
		// corner along the miter. On a straight run they are equal, the difference is zero and the
		// result is NaN.
		Point2D t12Point = getPointMover(point1, point2);
		Point2D t23Point = getPointMover(point2, point3);
		Point2D o2 = getPointMover(t12Point, t23Point);
		return o2 ;
	}
		
		// ///////////////////////////////////////////////////////////////////////////////////////
	// angular increase bisecting function
	// ///////////////////////////////////////////////////////////////////////////////////////
	/// to generate miters we are going to create a vector that is split by the angular listing of our VL1 & VL2 points
	// the bisecting point will be recorded once.
	// to implement the miter we are going to move from the point one of the 2 intersecting lines by the perpom PLUS the
	// the angular increase bisecting vector*lineWidth
	// this gives us a stable metric to overlay a polygon tangent across our intersecting points
	public static double getAngularBisectingIncreaseValue(Point2D bisectingPointMover, Point2D perpendicularPointMover, double increase)
	{
	 	// The miter length is width over the cosine between the bisector and the segment normal.
	 	// Example: a right-angle corner gives a dot of about 0.707, so half width 2 becomes 2.83.
	 	// A zero dot gives Infinity, and a NaN bisector gives NaN.
	 	double vectorMulti = vectorMulti(bisectingPointMover, perpendicularPointMover);
	 	return (increase/vectorMulti);

	}

	/// angleOfIntersectingLines
	public static double meaureAngleOfIntersectingLines(Point2D point1, Point2D point2, Point2D point3) throws Exception
	{
		/// this will be based off the concept of general rotation of the axis for 2 vectors
		//	RulesToFollow
		//	(a) Use the perpendicular components of all the vectors to represent the coordinate axis
		//	(b) this is the t-value for the direction
		//	(c) t2.x = t23... (-1)* t21 and so on
		// where the vectors are given by the inputed points 
		/**
		 * 		        Q2 = alpha =  t12.x*(-1)*t23.x+   n12.x*(-1)*t23.y		
		 * 		        Q3 = beta =  t12.y*(-1)*t23.x+  n12.y*(-1)*t23.y		
		 * 		      	theta = atan2(beta,alpha)		
		 */
		// this lets us represent the angle between the 2 vectors in a given direction.

		Point2D t12 = getPointMover(point1, point2); // this is the tangential point mover that we have already defined
		Point2D n12 = getPerpendicularPointMover(point1, point2);   // the normal point mover between our x&y axis
		Point2D t23 = getPointMover(point2, point3);
		// alpha is the component of the reversed second direction along the first direction, and
		// beta is its component along the normal. atan2 turns them into a signed angle in (-180,
		// 180] degrees.
		double alpha = vectorMulti(t12,multiplyVectorByValue(t23,-1));           
		double beta = vectorMulti(n12,multiplyVectorByValue(t23,-1));	
		double angle = Math.atan2(beta,alpha);
		return (Math.toDegrees(angle));
	}

	
/**
 * Returns the cross line or lines at the middle point of three. An empty array comes back if any
 * step throws, for example when the first two points coincide.
 */
public static Line2D[] getBisectingWidthLine(Point2D point1, Point2D point2, Point2D point3, double lineWidth)
{
	
		try
		{
			double halfLineWidth = (lineWidth/2);
			
			Point2D n12 = getPerpendicularPointMover(point1,point2);
			Point2D o2 = getBisectingPointMover(point1, point2, point3);
			
			// /////////////////////////
			// the calculation for the miter
			// /////////////////////////
			double g = getAngularBisectingIncreaseValue(o2, n12, halfLineWidth);
			Line2D[] returnLines;
			// A straight or degenerate corner leaves g NaN or infinite. In that case a plain
			// perpendicular line at point2 is used instead of a miter.
			if(!java.lang.Double.isNaN(g) && !java.lang.Double.isInfinite(g))
			{
				Point2D multipliedPoint = multiplyVectorByValue(o2, g);
				
				// The miter line runs from point2 + o2*g to point2 - o2*g, so it is centred on the
				// corner.
				Point2D linePoint2 = subtract(point2, multipliedPoint);
				Point2D linePoint1 = add(point2, multipliedPoint);
				
				Line2D miteredLine = new Line2D.Double(linePoint1, linePoint2);
				
				returnLines = new Line2D[]{ miteredLine} ;
				
				Point2D innerPoint = linePoint1; 
				// The inner point is whichever miter end lies closer to point1.
				if(point1.distance(linePoint2) < point1.distance(linePoint1))
				{
					innerPoint = linePoint2;
				}
				
				Line2D cappingLine = getPerpendicularWidthLine(innerPoint, point2, lineWidth);
				
				// If the capping line's P1 leads across the next segment, its ends are swapped so
				// P1 lies on the other side.
				if(new Line2D.Double(innerPoint, cappingLine.getP1()).intersectsLine(new Line2D.Double(point2,point3)))
				{
					// need to resetLine 
					cappingLine.setLine(cappingLine.getP2(), cappingLine.getP1());
				}
				///////////////////////////////////////////////////
				// end capping check
				///////////////////////////////////////////////////
				double point1ToPoint2Distance = point1.distance(point2);
				double point3ToPoint2Distance = point3.distance(point2);
				double shortestDistanceToVector = point1ToPoint2Distance;
				if(point3ToPoint2Distance < point1ToPoint2Distance)
				{
					shortestDistanceToVector = point3ToPoint2Distance;
				}
				double angle = meaureAngleOfIntersectingLines(point1, point2, point3);
				///////////////////////////////////////////////////
				/// the pointless line check
				///////////////////////////////////////////////////
				if(innerPoint.distance(point2)>= lineWidth)
				{
					if(shortestDistanceToVector<innerPoint.distance(point2))
					{
						returnLines = new Line2D[]{new Line2D.Double(cappingLine.getP1(), cappingLine.getP2())} ;
					}
					else
					if(Math.abs(angle) < 5)
					{
						returnLines = new Line2D[]{new Line2D.Double(innerPoint, cappingLine.getP1()),
								new Line2D.Double(innerPoint, cappingLine.getP2())};
					}
					
				}
			}
			/// this is used to create a filler polygon when a miter is not necessarily needed
			else
			{
				/// if the lines are straight , their is no reason to calculate the above
				/// additionally the g function will return an infinite value under these circumstances
				returnLines = new Line2D[]{getPerpendicularWidthLine(point1, point2, lineWidth)};
			}
			
			
			return returnLines;
		}
		catch(Exception exception)
		{
			return new Line2D[]{} ;
		}
	}



	/**
	 * Cross line of the given full width, centred on point2 and square to point1→point2. It throws
	 * when the two points coincide.
	 */
	public static Line2D getPerpendicularWidthLine(Point2D point1, Point2D point2, double lineWidth) throws Exception
	{
		double halfLineWidth = (lineWidth/2);
		
		Point2D n12 = getPerpendicularPointMover(point1,point2);
		
		// scale the perpendicular vector by half the line width
		Point2D multipliedN12 = multiplyVectorByValue(n12, halfLineWidth);
		Point2D linePoint2 =  subtract( point2, multipliedN12);
		Point2D linePoint1 =  add( point2, multipliedN12);
		return new Line2D.Double(linePoint1 ,  linePoint2 );
		
	}
	
	

	///////////////////////////////////////////////////////////////////////////////////////
	// these attempt to create miters when possible
	///////////////////////////////////////////////////////////////////////////////////////
	
	
	/// create an array of rounded point for ease of use
	public static Point[] roundPoints(Point2D[] pointArray)
	{
		Point[] roundedPointArray = new Point[pointArray.length];
		
		for(int pointIndex  = 0; pointIndex  < pointArray.length ; pointIndex++)
		{
			Point2D point = pointArray[pointIndex];
			Point roundedPoint = round(point);
			roundedPointArray[pointIndex] = roundedPoint;
		}
		return roundedPointArray;
	}
	
	public static Point round(Point2D point)
	{
		// Math.rint rounds halves to even: 2.5 becomes 2 and 3.5 becomes 4.
		return new Point((int)Math.rint(point.getX()), (int)Math.rint(point.getY()));
	}
	
	public static Point2D[] getThickenedLine(List<Point> points, int lineThickness, boolean isPoloygon)
	{
		Point2D[] pointArray = getPointArray(points);
		return getThickenedLine(pointArray, lineThickness, isPoloygon);
	}
	
	public static Point2D[] getThickenedLine(int[] xPoints, int[] yPoints ,int pointCount, int lineThickness, boolean isPoloygon)
	{
		Point2D[] pointArray = getPointArray(xPoints, yPoints, pointCount);
		return getThickenedLine(pointArray, lineThickness, isPoloygon);
	}

	public static Point2D[] getThickenedLine(Point2D[] pointArray, int lineThickness, boolean isPoloygon)
	{
		Line2D[] intersectingJointLines = getIntersectingJointLines(pointArray, lineThickness, isPoloygon);
		Point2D[] polygonPoints = getPolygonPoints(intersectingJointLines);
		return polygonPoints;
	}
	
	protected static Point2D[] getPolygonPoints(Line2D[] jointLines)
	{
		List<Point2D> polygonPoints = new ArrayList<Point2D>();
		// One joint line or fewer cannot bound an area, so the result is empty.
		if(jointLines.length > 1)
		{
			List<Point2D>  highPoints = new ArrayList<Point2D>();
			List<Point2D> lowPoints = new ArrayList<Point2D>();

			// P1 ends go forward along one side and P2 ends are prepended so the other side runs
			// backward, closing the outline. Each inner joint line is added twice, once as line2
			// and again as line1.
			for(int index = 0 ; index+1 < jointLines.length; index++)
			{
				
				Line2D line1 = jointLines[index];
				Line2D line2 = jointLines[index+1];
				
				// This may swap line2's ends in place. The next pass then sees the flipped line as
				// its line1, so the order of joints matters.
				untangleJoingLines(line1, line2);
				
				highPoints.add(line1.getP1());
				highPoints.add(line2.getP1());
				
				
				lowPoints.add(0,line1.getP2());
				lowPoints.add(0,line2.getP2());

			}
			polygonPoints.addAll(highPoints);
			polygonPoints.addAll(lowPoints);
		}
		
		Point2D[] polygonPointsArray = new Point2D[polygonPoints.size()];
		return polygonPoints.toArray(polygonPointsArray);
	}
		
	

	
	public static Polygon[] getPolygonalLines(List<Point> points, int lineThickness, boolean isPoloygon)
	{
		Point2D[] pointArray = getPointArray(points);
		return getPolygonalLines(pointArray, lineThickness, isPoloygon);
	}
	
	public static Polygon[] getPolygonalLines(int[] xPoints, int[] yPoints ,int pointCount, int lineThickness, boolean isPoloygon)
	{
		Point2D[] pointArray = getPointArray(xPoints, yPoints, pointCount);
		return getPolygonalLines(pointArray, lineThickness, isPoloygon);
	}

	public static Polygon[] getPolygonalLines(Point2D[] pointArray, int lineThickness, boolean isPoloygon)
	{
		Line2D[] intersectingJointLines = getIntersectingJointLines(pointArray, lineThickness, isPoloygon);
		Polygon[] polygons = getPolygonalLines(intersectingJointLines);
		return polygons;
	}

	protected static Polygon[] getPolygonalLines(Line2D[] jointLines)
	{
		List<Polygon> polygonsList = new ArrayList<Polygon>();
		if(jointLines.length > 1)
		{
			// Each neighbouring pair of joint lines becomes a separate quadrilateral: P1 to P1,
			// then P2 to P2 back.
			for(int index = 0 ; index+1 < jointLines.length; index++)
			{
				
				Line2D line1 = jointLines[index];
				Line2D line2 = jointLines[index+1];
				
				untangleJoingLines(line1, line2);
				
				Point point1 = round(line1.getP1());
				Point point2 = round(line2.getP1());
				Point point3 = round(line2.getP2());
				Point point4 = round(line1.getP2());

				Polygon newPolygon = new Polygon(new int[]{point1.x,point2.x, point3.x, point4.x}, 
																				 new int[]{point1.y,point2.y, point3.y, point4.y}, 
																				 4);
				
				polygonsList.add(newPolygon);

			}
		}
		
		Polygon[] polygonsArray = new Polygon[polygonsList.size()];
		return polygonsList.toArray(polygonsArray);
	}
		
	
	
	
	public static Polygon getPolygon(List<Point2D> pointList)
	{
		Point2D[] pointArray = new Point2D[pointList.size()];
		return getPolygon(pointList.toArray(pointArray));
	}
	
	public static Polygon getPolygon(Point2D[] pointArray)
	{
		int[] xS = new int[pointArray.length];
		int[] yS = new int[pointArray.length];
		
		for(int pointIndex = 0 ; pointIndex < pointArray.length ; pointIndex++)
		{
			xS[pointIndex] = (int)Math.rint(pointArray[pointIndex].getX());
			yS[pointIndex] = (int)Math.rint(pointArray[pointIndex].getY());
		}
		
		return new Polygon(xS, yS, pointArray.length);
	}
	
	
	/**
	 * @desc in addition to what the function names say , the 2nd to last , and last points can be intersected with the 1st, 2nd
	 * 			for a wrapped bisecting miter line
	 * @param isPoloygon whether the last point joins back to the first
	 */
	protected static Line2D[] getIntersectingJointLines(Point2D[] pointArray, int lineThickness, boolean isPoloygon)
	{
		List<Line2D> perpendicularLinesList = new ArrayList<Line2D>(pointArray.length);
		
	
		if(pointArray.length > 1)
		{
				/////////////////////////////////////////
			  /// a curious issue of if the first intersecting line needs to perpendicular rather than bisecting
				/////////////////////////////////////////
				int pointIndex  = 0 ;
				boolean hasStartCap = false;
				boolean hasEndCap = false;
				try
				{
						// The arguments are reversed, so this first line is square to the first
						// segment and sits at point 0. If points 0 and 1 coincide, it is skipped
						// silently.
						Line2D line = getPerpendicularWidthLine(pointArray[pointIndex +1], pointArray[pointIndex], lineThickness);
						perpendicularLinesList.add(line);
						hasStartCap = true;
				}
				catch(Exception exception)
				{ }
				
				// pointIndex carries over from the start cap, which left it at 0. Every point with
				// two successors gets a bisecting joint, and the last segment gets an end cap at
				// its last point.
				for(; pointIndex  +1 < pointArray.length ; pointIndex ++)
				{
						Point2D point1 = pointArray[pointIndex];
						Point2D point2 = pointArray[pointIndex + 1 ];
						if(pointIndex + 2 < pointArray.length)
						{
								Point2D point3 = pointArray[pointIndex + 2 ];
								Line2D[] lines = getBisectingWidthLine(point1, point2, point3, lineThickness);
								perpendicularLinesList.addAll(Arrays.asList(lines));
						}
						else
						{
								try
								{
										Line2D line = getPerpendicularWidthLine(point1, point2, lineThickness);
										perpendicularLinesList.add(line);
										hasEndCap = true;
								}
								catch(Exception exception)
								{ }
						}
				}
					
				
				// Closed shapes with at least three points swap both end caps for miters. The wrap
				// joint at point 0 goes both first and last, so the outline closes on itself. The
				// same array of lines is shared by both entries.
				if(isPoloygon && pointArray.length > 2)
				{
					// we requisition the second to last
					Point2D point1 = pointArray[pointArray.length - 2];
		
					// the last point
					Point2D point2 = pointArray[pointArray.length - 1 ];
					
					Point2D point3 = pointArray[0];
					
					// removing the last indexed perpendicular line to liner intersection
					if(hasEndCap)
						perpendicularLinesList.remove(perpendicularLinesList.size() - 1);
					// removing this as i am adding in the mitered line
					if(hasStartCap)
						perpendicularLinesList.remove(0);
					
					// adding in the first to last
					Line2D[] lines = getBisectingWidthLine(point1, point2, point3, lineThickness);
					perpendicularLinesList.addAll(Arrays.asList(lines));
					
					//// apply the next set
					point1 = pointArray[pointArray.length - 1];
					point2 = pointArray[0];
					point3 = pointArray[1];
					lines = getBisectingWidthLine(point1, point2, point3, lineThickness);
					perpendicularLinesList.addAll(0, Arrays.asList(lines));
					perpendicularLinesList.addAll(Arrays.asList(lines));
				}
		}
	
		Line2D[] perpendicularLinesArray = new Line2D[perpendicularLinesList.size()];
		return perpendicularLinesList.toArray(perpendicularLinesArray);
		
	}
	
	// flips line2 when the joining lines would cross each other
	private static boolean untangleJoingLines(Line2D line1, Line2D line2)
	{
		Line2D higherLine = new Line2D.Double(line1.getP1(), line2.getP1());
		Line2D lowerLine = new Line2D.Double(line1.getP2(), line2.getP2());
		
		// If the lines joining matching ends cross, the quadrilateral would fold into a bow tie.
		// Swapping line2's ends untangles it.
		if(higherLine.intersectsLine(lowerLine))
		{
			// line 2 needs to be flipped
			line2.setLine(line2.getP2(), line2.getP1());
			return true;
		}
		return false;
	}
	
	
	/**
	 * Only the first pointCount entries are read. Both arrays need at least that many elements.
	 */
	public static Point2D[] getPointArray(int[] xPoints, int[] yPoints, int pointCount)
	{
		ArrayList<Point2D> pointList = new ArrayList<Point2D>(pointCount);
		for(int pointIndex = 0 ; pointIndex < pointCount ; pointIndex++)
		{
			Point2D point = new Point2D.Double(xPoints[pointIndex], yPoints[pointIndex]);
			pointList.add(point);
		}
		Point2D[] pointArray = new Point2D[pointList.size()];
		return pointList.toArray(pointArray);
	}

	public static Point2D[] getPointArray(List<Point> points)
	{
		ArrayList<Point2D> pointList = new ArrayList<Point2D>(points.size());
		for(int pointIndex = 0 ; pointIndex< points.size() ; pointIndex++)
		{
			Point point = points.get(pointIndex);
			Point2D     point2D = new Point2D.Double(point.x, point.y);
			pointList.add(point2D);
		}
		Point2D[] pointArray = new Point2D[pointList.size()];
		return pointList.toArray(pointArray);
	}
	
	public static double MITERABLE_LINE_SEGMENT_LIMIT = 7d;
	
}

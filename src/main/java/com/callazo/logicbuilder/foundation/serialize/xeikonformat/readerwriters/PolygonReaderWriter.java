package com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters;

import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.figures.LineFigure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonUtility;
import com.callazo.logicbuilder.foundation.services.AddLineEditor;

import java.awt.Point;
import java.util.List;

import org.jdom.Element;

/**
 * <pre>
<?xml version="1.0" encoding="windows-1252"?>
    <FPOLY>
        <Origin x="74" y="607" />
        <Extents w="95" h="52" />
        <Rotation angle="0" x="0" y="0" />
        <Pen width="1" style="0">
            <Color flags="0">
                <Gdi color="13091528" />
                <Rgb color="#C77848" />
            </Color>
        </Pen>
        <Outline size="5" join="0" />
        <Color flags="0">
            <Gdi color="x" />
            <Rgb color="#RRGGBB" />
        </Color>
        <Style>1</Style>
        <Density>255</Density>
        <Pattern index="5" />
        <Points>
            <LinePoints size="4">
                <LinePoint x="0" y="0" />
                <LinePoint x="40" y="18" />
                <LinePoint x="60" y="40" />
                <LinePoint x="95" y="52" />
            </LinePoints>
        </Points>
    </FPOLY>
 *</pre>
 */
public class PolygonReaderWriter extends LineReaderWriter {
    /**
     * Suffix for generated reference names, counted per read pass.
     */
    private int referenceNameCounter = 0;

    public PolygonReaderWriter(PatternLord patternLord, Foundation.ApplicationContext applicationContext) {
        super(patternLord, applicationContext);
    }

    public void readBeginning() {
        referenceNameCounter = 0;
    }

    protected String getTag(LineFigure figure) {
        return "FPOLY";
    }


    /**
     * The last point already in linePoints is the base, so the appended relative point steps from
     * the end back to the first point and closes the shape, e.g. last (95,52), first (0,0). An
     * empty linePoints list throws here.
     */
    protected void postProcessPoints(List relativePoints, List linePoints) {
        // LogicBuilder wants to close the polygon whereas Xeikon automatically closes.
        // So create a new relative DOM <LinePoint/> that is simply a copy of the first line Point so in effect it closes.
        Point lastPoint = (Point) linePoints.get(linePoints.size() - 1);
        Point firstPoint = new Point((Point) linePoints.get(0));
        Point newPoint = XeikonUtility.createRelativePoint(lastPoint, firstPoint);

        relativePoints.add(newPoint);

    }

    protected String getDefinitionName() {
        return "polygon";
    }


    protected CreateLineResults createLine(LogicBlock logicBlock, AddLineEditor editor, Element element, boolean isPolygon, Definition definition, SerializeErrorInteraction serializeErrorInteraction, MultiblockHeritageStack multiblockHeritageStack) {
        // The counter is reset only by readBeginning, so names stay unique within one read but
        // restart at zero on the next.
        editor.setReferenceName(definition.getReferenceNamePrefix() + referenceNameCounter++);
        CreateLineResults lineResults = super.createLine(logicBlock, editor, element, isPolygon, definition, serializeErrorInteraction, multiblockHeritageStack);
        // When all points coincided the base class result is returned untouched and no fill is
        // applied.
        if (lineResults.pointsWereTheSame)
            return lineResults;

        // For polygons in LogicBuilder, the Figure must be Filled in order to get the inside fill.
        try {
            if (lineResults.figure != null)
                lineResults.figure.setFilled(true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return lineResults;
    }

    protected String getFailedToCreateMessage() {
        return "Failed to create Polygon Figure";
    }
}

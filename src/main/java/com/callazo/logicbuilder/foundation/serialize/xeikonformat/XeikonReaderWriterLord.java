/*
 * Builds one reader/writer per kind of eiw object at construction and indexes it two ways: by the
 * tag name met when reading a file, and by the Java class of the Logic Builder object being
 * written. Readers are found with getReader and writers with getWriter; both are plain map lookups
 * that return null when nothing was registered. Before reading a file, readBeginning should be
 * called so every registered reader/writer can do its initial reading work.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat;

import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.VersionInfo;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.figures.ArcFigure;
import com.callazo.logicbuilder.foundation.figures.EllipseFigure;
import com.callazo.logicbuilder.foundation.figures.ImageFigure;
import com.callazo.logicbuilder.foundation.figures.LineFigure;
import com.callazo.logicbuilder.foundation.figures.PointFigure;
import com.callazo.logicbuilder.foundation.figures.PolygonFigure;
import com.callazo.logicbuilder.foundation.figures.RectangleFigure;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters.ArcReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters.ControlProgramInfoReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters.EllipseReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters.ImageReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters.LabelReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters.LineReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters.MicroblockReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters.PointReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters.PolygonReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters.RectangleReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters.TextReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters.WireReaderWriter;

import java.util.Collection;
import java.util.HashMap;

/**
 * This class manages the associations between Logic Builder objects and their serialization/deserialization into/from
 * eiw format.
 */
public class XeikonReaderWriterLord
{
	/**
	 * Keys are exact classes, so getWriter finds an entry only for the very class registered, not
	 * for a subclass of it.
	 */
	private HashMap<Class<? extends Object>,XeikonDOMReaderWriter> readerWriterClassMap = new HashMap(); // map between java, to reader/writer
	/**
	 * Several tags can map to one shared instance, such as AWIRE and DWIRE both mapping to the
	 * same wire reader/writer.
	 */
	private HashMap<String,XeikonDOMReaderWriter> readerWriterTypeMap = new HashMap(); // map between tag type, to reader/writer
	
	public XeikonReaderWriterLord(PatternLord patternLord, ServiceDirector serviceDirector, ChoiceLord choiceLord, Foundation.ApplicationContext applicationContext)
	{
            // Both maps are filled here, so lookups work as soon as the constructor returns.
            initialize(patternLord,serviceDirector,choiceLord,applicationContext);
	}
	
	
	private void initialize(PatternLord patternLord, ServiceDirector serviceDirector, ChoiceLord choiceLord, Foundation.ApplicationContext applicationContext)
	{
		XeikonDOMReaderWriter readerWriter = new ControlProgramInfoReaderWriter();
		// The reader/writer for VersionInfo is keyed by "FileInfo", the same name
		// XeikonTagConstants.FILE_INFO holds.
		associateReaderWriter(readerWriter,VersionInfo.class,"FileInfo");

		readerWriter = new WireReaderWriter(applicationContext);
		// One instance serves both wire tags, and the second call puts the same instance under
		// Wire.class again, leaving the class map unchanged.
		associateReaderWriter(readerWriter,Wire.class,"AWIRE");
		associateReaderWriter(readerWriter,Wire.class,"DWIRE");

		readerWriter = new RectangleReaderWriter(patternLord,applicationContext);
		associateReaderWriter(readerWriter,RectangleFigure.class,"RECT");
		// Plain and filled rectangles share one reader/writer, so it must handle both tag names
		// itself; circles and arcs below follow the same pattern.
		associateReaderWriter(readerWriter,RectangleFigure.class,"FRECT");
		
		readerWriter = new EllipseReaderWriter(patternLord,applicationContext);
		associateReaderWriter(readerWriter,EllipseFigure.class,"CIRCLE");
		associateReaderWriter(readerWriter,EllipseFigure.class,"FCIRCLE");
		
		readerWriter = new ImageReaderWriter(applicationContext);
		associateReaderWriter(readerWriter,ImageFigure.class,"BITMAP");

		readerWriter = new MicroblockReaderWriter(serviceDirector,choiceLord,applicationContext);
		associateReaderWriter(readerWriter,Microblock.class,"MBICON");

		readerWriter = new LabelReaderWriter(applicationContext);
		associateReaderWriter(readerWriter,Label.class,"LABEL");
		
		readerWriter = new LineReaderWriter(patternLord,applicationContext);
		associateReaderWriter(readerWriter,LineFigure.class,"LINE");

		readerWriter = new PolygonReaderWriter(patternLord,applicationContext);
		associateReaderWriter(readerWriter,PolygonFigure.class,"FPOLY");

		readerWriter = new ArcReaderWriter(patternLord,applicationContext);
		associateReaderWriter(readerWriter,ArcFigure.class,"ARC");
		associateReaderWriter(readerWriter,ArcFigure.class,"FPIE");
	
		readerWriter = new PointReaderWriter(patternLord,applicationContext);
		associateReaderWriter(readerWriter,PointFigure.class,"POINT");

		readerWriter = new TextReaderWriter(patternLord,applicationContext);
		associateReaderWriter(readerWriter,TextFigure.class,"CFTEXT");
	}
	
	public void readBeginning()
	{
		// These values come from the tag map, where a shared instance appears once per tag; for
		// example, the wire reader/writer is listed under AWIRE and DWIRE, so its readBeginning
		// runs twice.
		Collection<XeikonDOMReaderWriter> readerWriters = readerWriterTypeMap.values();
		for (XeikonDOMReaderWriter readerWriter : readerWriters)
		{
			readerWriter.readBeginning();
		}
	}

        /**
         * A later call with a class or tag already present replaces the earlier mapping for that
         * key.
         */
        private void associateReaderWriter( XeikonDOMReaderWriter readerWriter, Class<? extends Object> figureClass, String figureType)
        {
            readerWriterClassMap.put(figureClass, readerWriter);
            readerWriterTypeMap.put(figureType, readerWriter);
        }
	
	public XeikonDOMReaderWriter getReader(String readerKey)
	{
		// Returns null for a tag with no registered reader, so callers must check before calling
		// read.
		return readerWriterTypeMap.get(readerKey);
	}

	public XeikonDOMReaderWriter getWriter(Class<? extends Object> objectClass)
	{
		// Returns null for an unregistered class, including subclasses of registered ones, since
		// HashMap lookup uses the exact Class object.
		return readerWriterClassMap.get(objectClass);
	}
	
	
}

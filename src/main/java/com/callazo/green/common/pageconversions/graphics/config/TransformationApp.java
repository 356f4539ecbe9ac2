/*
 * Builds, once per process, the filters and conversion rules for page conversion from a fixed
 * transformations XML file. The constructor first parses the file with SAX, which fills a list of
 * config objects and the debug flag. It then turns each entry into either a FileContentFilter
 * instance or a list of rule objects, creating classes by name through reflection. Filters are
 * kept in config order, and rule lists are keyed by an extended element name. Callers reach
 * everything through getInstance. Load failures are logged only when tracing is verbose and are
 * otherwise swallowed, so a bad entry is simply absent.
 */
package com.callazo.green.common.pageconversions.graphics.config;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.pageconversions.graphics.filters.FileContentFilter;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class TransformationApp 
{
	private static final CJTrace trace = new CJTrace(TransformationApp.class);
    /**
     * Holds the single instance; getInstance creates it on first use.
     */
    static TransformationApp app = null;
	/**
	 * Filters in the order they appear in the config; FileContentFilterChain runs them in this
	 * list order.
	 */
	private List fileFilters = new ArrayList(0);
	/**
	 * Maps an extended element name, built from namespace and name, to a list of rule objects.
	 */
	private Map ruleMap = new HashMap();
	private boolean debug;
	/**
	 * Resolved when the class is initialized, so the product xml directory must be known by then.
	 */
	static File appXML = 
		new File(CJProductDirectories.getXmlfilesDir(), "xsl"+File.separator+"lvl5"+File.separator+"jsp2cjv"+File.separator+"transformations.xml");

	/**
	 * Parsing must run before building, because building consumes the list that parsing fills.
	 */
	private TransformationApp() 
	{
		List configInfo = loadConfiguration(appXML);
		loadConfigurationInfo(configInfo);
	}
	
	/**
	 * Entries that are neither filter nor rule-list configs are skipped without any message.
	 */
	private void loadConfigurationInfo(List configInfo) 
	{
		Iterator configIter = configInfo.iterator();
		while (configIter.hasNext()) 
		{
			Object nextInfo = configIter.next();
			if(nextInfo instanceof FileContentFilterConfig)
			{
				Object filter = handleFileContentFilter((FileContentFilterConfig)nextInfo);
				if (filter != null) 
				{
					fileFilters.add(filter);
				} 
				else 
				{
					if(trace.verbose)
					{
						trace.info("Failed to load filter: "+((FileContentFilterConfig)nextInfo).getFilterName());
					}
				}
			} 
			else if(nextInfo instanceof RuleListConfigInfo)
			{
				RuleListConfigInfo ruleConfigInfo = ((RuleListConfigInfo)nextInfo);
				List rules = handleRuleList(ruleConfigInfo.getRules());
				// The list is empty when no rule was configured or every rule failed to load, so
				// the map never holds an empty list; a repeated key replaces the earlier list.
				if (!rules.isEmpty()) 
				{
					ruleMap.put(InputElementUtilities.getExtendedElementName(
							ruleConfigInfo.getNamespace(), ruleConfigInfo.getName()), rules);
				}
				else
				{
					if(trace.verbose)
					{
						trace.info("Failed to load rules for "+ruleConfigInfo.getName());
					}
				}
			}
		}
	}

	/**
	 * For each rule, the condition and response classes are loaded by name and created with their
	 * no-argument constructors. Each is passed its part config through init, and the pair is
	 * wrapped in a ConversionRule. A rule that throws one of the caught reflection exceptions is
	 * skipped, and the remaining rules still load.
	 */
	List handleRuleList(List configRules) 
	{
		List rules = new ArrayList();
		Iterator iterator = configRules.iterator();
		while (iterator.hasNext()) 
		{
			RuleConfigInfo ruleConfigInfo = (RuleConfigInfo) iterator.next();
			RulePartConfigInfo conditionPart = ruleConfigInfo.getCondition();
			RulePartConfigInfo responsePart = ruleConfigInfo.getResponse();
			String conditionClassName = conditionPart.getPartClass();
			String responseClassName = responsePart.getPartClass();
			try 
			{
				Class conditionClass = Class.forName(conditionClassName);
				Class responseClass = Class.forName(responseClassName);
				Object condition = conditionClass.newInstance();
				// getMethod matches parameter types exactly, so init must declare the runtime
				// class of the part config, not a supertype of it.
				Method conversionCondition_init = conditionClass.getMethod(
						"init", new Class[] { conditionPart.getClass() });
				conversionCondition_init.invoke(condition,new Object[]{conditionPart});
				Object response = responseClass.newInstance();
				Method conversionResponse_init = responseClass.getMethod(
                        "init", new Class[] {responsePart.getClass() });
				conversionResponse_init.invoke(response,new Object[]{responsePart});
				Constructor conversionRuleConstructor = 
					Class.forName(
						"com.callazo.green.common.pageconversions.graphics.process.ConversionRule").
					getConstructor(
							new Class[]{Class.forName("com.callazo.green.common.pageconversions.graphics.process.ConversionCondition"),
                            Class.forName("com.callazo.green.common.pageconversions.graphics.process.ConversionResponse")});
				rules.add(conversionRuleConstructor.newInstance(new Object[]{condition,response}));
			} 
			// catches the potential exceptions
			catch (IllegalAccessException e) 
			{
				if(trace.verbose)
				{
					trace.error(e.getMessage(),e);
				}
			}
			catch (InstantiationException e) 
			{
				if(trace.verbose)
				{
					trace.error(e.getMessage(),e);
				}
			}
			catch (ClassNotFoundException e) 
			{
				if(trace.verbose)
				{
					trace.error(e.getMessage(),e);
				}
			}
			catch (NoSuchMethodException e) 
			{
				if(trace.verbose)
				{
					trace.error(e.getMessage(),e);
				}
			}
			catch(InvocationTargetException e)
			{
				if(trace.verbose)
				{
					trace.error(e.getMessage(),e);
				}
			}
		}
		return rules;
	}

	/**
	 * Returns null when the class cannot be found or created, is not a FileContentFilter, has no
	 * matching init, or its init throws.
	 */
	Object handleFileContentFilter(FileContentFilterConfig config) 
	{
		Object filter = null;
		try {
			String className = config.getFilterClass();
			Class clazz = Class.forName(className);
			filter = clazz.newInstance();
			// The type check runs before init, so an object of the wrong type is never
			// initialized; clearing the reference before the throw makes the catch return null.
			if(!(filter instanceof FileContentFilter))
			{
                String filterClass = filter.getClass().getName();
                filter = null;
				throw new CJException("Found invalid filter type: "+filterClass);
			}
            // As with rules, init must take exactly the runtime class of the config object.
            Method fileContentFilter_init = 
            	clazz.getMethod("init", new Class[] { config.getClass() });
            fileContentFilter_init.invoke(filter,new Object[]{config});
		} 
		catch (ClassNotFoundException e) 
		{
			if(trace.verbose)
			{
				trace.error(e.getMessage(),e);
			}
		}
		catch (InstantiationException e) 
		{
			if(trace.verbose)
			{
				trace.error(e.getMessage(),e);
			}
		}
		catch (IllegalAccessException e) 
		{
			if(trace.verbose)
			{
				trace.error(e.getMessage(),e);
			}
		} 
		catch (ClassCastException e) 
		{
			if(trace.verbose)
			{
				trace.error(e.getMessage(),e);
			}
		} 
		catch (NoSuchMethodException e) 
		{
			filter = null;
			if(trace.verbose)
			{
				trace.error(e.getMessage(),e);
			}
		} 
		catch (InvocationTargetException e) 
		{
			filter = null;
			if(trace.verbose)
			{
				trace.error(e.getMessage(),e);
			}
		} 
		catch (CJException e) 
		{
			if(trace.verbose)
			{
				trace.error(e.getMessage(),e);
			}
		} 
		return filter;
	}	

	/**
	 * Parses the file with a namespace-aware SAX parser whose handler appends config entries to
	 * the returned list. On a parse error the entries added before the error are still returned,
	 * and debug is left unset.
	 */
	private List loadConfiguration(File xmlFile) 
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
    	factory.setNamespaceAware(true);
    	List configInfo = new ArrayList(0);
		try 
		{
			// keep external entities out of the configuration parse
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			TransformationAppHandler handler = new TransformationAppHandler(configInfo);
			parser.parse(xmlFile, handler);
			debug = handler.isDebug();	
		} 
		catch (ParserConfigurationException e) 
		{
			if(trace.verbose)
			{
				trace.error(e.getMessage(),e);
			}
		} 
		catch (SAXException e) 
		{
			if(trace.verbose)
			{
				trace.error(e.getMessage(),e);
			}
		} 
		catch (IOException e) 
		{
			if(trace.verbose)
			{
				trace.error(e.getMessage(),e);
			}
		}
		return configInfo;
	}

	/**
	 * Callers get a read-only view and cannot change the shared filter list.
	 */
	public List getFileFilters() 
	{
		return Collections.unmodifiableList(fileFilters);
	}

	public Map getRuleMap() 
	{
		return Collections.unmodifiableMap(ruleMap);
	}
	
	public boolean isDebug()
	{
		return debug;
	}

    /**
     * The lock ensures that concurrent first calls build only one instance; the first call pays
     * for parsing the file.
     */
    public static synchronized TransformationApp getInstance()
    {
    	if(app == null)
    	{
    		app = new TransformationApp();
    	}
        return app;  
    }  
	
}

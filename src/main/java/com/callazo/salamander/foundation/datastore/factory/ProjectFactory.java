package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.salamander.foundation.connection.DBConnection;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.xml.XMLDataMapper;

import java.io.InputStream;

/**
 * Builds Project instances either from the stored "specproject" template or from caller-supplied
 * XML.
 */
public class ProjectFactory
{

	/**
	 * Creates a new project from the spec project template stored in the database.
	 */
	public static Project createProject(String name, DBConnection con) throws Exception
	{
		Project projectInstance = null;
		// Uses the fixed template reference name "specproject".
		InputStream xmlStream = TemplateFactory.loadTemplateAsStream("specproject", con.getSalCrossDatabase());
		if (xmlStream != null)
		{
			projectInstance = createProjectFromXML(name, xmlStream, con);
		} else
		{
			throw new Exception ("Cannot load project template from database");
		}

        // Runs only after a successful load, because a missing template throws first. The
        // connection is set again here after createProjectFromXML has already set it.
        projectInstance.createTempFolder();
        projectInstance.setConnection(con);

		return projectInstance;
	}

	/**
	 * Creates a project by reading it from XML.
	 *
	 * @param name the project name
	 * @param xmlStream the XML to read
	 * @param con the connection to use
	 * @return the created project
	 * @throws Exception if the XML cannot be read
	 */
	public static Project createProjectFromXML(String name, InputStream xmlStream, SalConnection con) throws Exception
	{
		Project projectInstance = new Project(name);
		XMLDataMapper dataMapper  = new XMLDataMapper();
		// The data mapper and the connection are attached before read, since read fills this same
		// project instance.
		projectInstance.setDataMapper(dataMapper);
		projectInstance.setConnection(con);
		dataMapper.read(xmlStream, projectInstance);

		return projectInstance;
	}
}

/*
 * Sets the Project's three version strings, through setDocumentVersion, setSalVersion and
 * setPddVersion. Each value comes from the value attribute of the version child named ashrae_spec,
 * sal or pdd inside a versions element.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.PDDConstants;

import org.dom4j.Element;

public class VersionsReader implements Command, PDDConstants {
    private Element versionsElement;
    private Project projectInstance;

    public VersionsReader(Element versionsElement, Project projectInstance) {
        this.versionsElement = versionsElement;
        this.projectInstance = projectInstance;
    }

    public void execute() throws Exception {
        projectInstance.setDocumentVersion(getVersion("ashrae_spec"));
        projectInstance.setSalVersion(getVersion("sal"));
        projectInstance.setPddVersion(getVersion("pdd"));
    }

    private String getVersion(String name) {
        // The XPath, for example version[@name='pdd'], selects the first version child with that
        // name attribute. Its value attribute is returned as it stands.
        String xpathExpression = "version[@name='" + name + "']";
        Element versionElement = (Element)versionsElement.selectSingleNode(xpathExpression);
        return versionElement.attributeValue("value");
    }

    public String getTitle() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }

}

/*
 * Writes three project versions into a dom4j element handed in by the caller, each as a version
 * child with a name and a value attribute. They are appended in a fixed order: ashrae_spec, then
 * sal, then pdd.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.PDDConstants;

import org.dom4j.Element;

public class VersionsWriter implements Command, PDDConstants {
    private Element versionsElement;
    private Project projectInstance;

    public VersionsWriter(Element versionsElement, Project projectInstance) {
        this.versionsElement = versionsElement;
        this.projectInstance = projectInstance;
    }

    @Override
    public void execute() throws Exception {
        Element ashraeVersionElement = versionsElement.addElement("version");
        ashraeVersionElement.addAttribute("name", "ashrae_spec");
        // The ashrae_spec key takes its value from getDocumentVersion, not from a getter with a
        // matching name; the other two keys use getters named after them.
        ashraeVersionElement.addAttribute("value", projectInstance.getDocumentVersion());

        Element salVersionElement = versionsElement.addElement("version");
        salVersionElement.addAttribute("name", "sal");
        salVersionElement.addAttribute("value", projectInstance.getSalVersion());

        Element pddVersionElement = versionsElement.addElement("version");
        pddVersionElement.addAttribute("name", "pdd");
        pddVersionElement.addAttribute("value", projectInstance.getPddVersion());
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return null;
    }
}

/*
 * Contract for writing a control, in the context of its view, out to XML, either as a child of a
 * parent element or into a document. It also takes version settings and reports a snapshot flag.
 * It supplies a data outputter for a target file, which may throw.
 */
package com.callazo.green.builder.foundation.serialization;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builderutils.foundation.serialize.DataOutputterEx;
import com.callazo.green.common.BuilderVersion;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

public interface OutSerializer {

    Element writeOutEntity(Element parent, Control controlToSerialize, View viewContext);

    Element addEntityToSerialization(Document doc, Control controlToSerialize, View viewContext);

    void setMinimumRequiredVersion(BuilderVersion minimumRequiredVersion);

    void setVersionSupportingAllFeatures(BuilderVersion versionSupportingAllFeatures);

    boolean forSnapshot();

    DataOutputterEx getDataOutputter(File target) throws Exception;
}

/*
 * Builds a realm, a plain TagSupport below it and a message definition below that, then checks
 * that the generated script calls addSubscriptionDefinition on the realm id, even though the realm
 * is not the definition's direct parent.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import org.junit.jupiter.api.Test;

import java.io.StringWriter;

import javax.servlet.jsp.tagext.TagSupport;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A message definition inside a subscription holder of a realm, as the realm tag describes.
 */
class TagMessageDefinitionTest
{
    @Test
    void aDefinitionInASubscriptionNamesTheRealm()
    {
        TagMessageRealm realm = new TagMessageRealm();
        realm.setRealmid("alarms");
        TagSupport subscription = new TagSupport();
        subscription.setParent(realm);
        TagMessageDefinition definition = new TagMessageDefinition();
        definition.setParent(subscription);
        definition.setPublicationid("p1");
        StringWriter out = new StringWriter();
        definition.writeContent(new JavaScriptCodeBuilder(out));
        // The generated text doubles as the failure message, so a failing run shows the whole
        // output.
        assertTrue(out.toString().contains("alarms.addSubscriptionDefinition("), out.toString());
    }
}

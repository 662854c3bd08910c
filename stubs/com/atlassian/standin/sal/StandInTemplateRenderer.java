/* Stand-in host: see the class comment. */
package com.atlassian.standin.sal;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Stand-in host: renders Velocity templates that lie on the class path (the plug-in's resources).
 */
public class StandInTemplateRenderer implements TemplateRenderer {

    private final VelocityEngine engine = new VelocityEngine();

    public StandInTemplateRenderer() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        // The template sees only the given context's entries, without the items that the hosts'
        // template renderer adds from template context item modules.
        engine.getTemplate(templateName).merge(new VelocityContext(context), writer);
    }
}

/* Stand-in for the host API: renders the plug-in's Velocity templates. */
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {

    /** Renders the template (a class path resource) with the context to the writer. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}

/*
 * Base for servlets whose GET and POST handlers hand each request to the subclass's
 * processRequest. Subclasses report errors through sendGeneralError, which renders an HTML error
 * page from a template with the shared TemplateRenderer.
 */
package de.priritor.apitokenauth.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GET and POST both go to processRequest. Checked exceptions are logged and not rethrown; the
 * response gets status 500, unless processRequest already committed it.
 */
@SuppressWarnings("serial")
public abstract class BasicServlet extends HttpServlet
{
    protected final TemplateRenderer renderer;

    private static final Logger logger = LoggerFactory.getLogger(BasicServlet.class);

    protected BasicServlet(final TemplateRenderer renderer)
    {
        this.renderer = renderer;
    }

    public abstract void processRequest(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException;

    protected void sendGeneralError(final HttpServletResponse response, final int statusCode, final String message) throws IOException
    {
        sendGeneralError(response, statusCode, message, null);
    }

    /**
     * The content type is set before getWriter, since a charset set after the writer is obtained
     * has no effect. The page gets the message and, when a throwable is given, its full stack
     * trace.
     */
    protected void sendGeneralError(final HttpServletResponse response, final int statusCode, final String message,
                                    final Throwable throwable) throws IOException
    {
        response.setContentType("text/html;charset=utf-8");
        response.setStatus(statusCode);

        final Map<String, Object> ctx = new HashMap<>();
        ctx.put("message", message);
        if (throwable != null) {
            ctx.put("stacktrace", ExceptionUtils.getStackTrace(throwable));
        }

        renderer.render("web/generalError/generalError.vm", ctx, response.getWriter());
    }

    /**
     * Unchecked exceptions from processRequest are not caught here and reach the servlet
     * container.
     */
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
    {
        try {
            processRequest(req, resp);
        } catch (final ServletException e) {
            logger.error("doGet ServletException", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (final IOException e) {
            logger.error("doGet IOException", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
    {
        try {
            processRequest(req, resp);
        } catch (final ServletException e) {
            logger.error("doPost ServletException", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (final IOException e) {
            logger.error("doPost IOException", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}

/*
 * JAX-RS provider that turns a WebSudoRequiredException into a 401 Unauthorized response with the
 * ExceptionEntity JSON body of message and type.
 */
package de.priritor.reconfigure;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
public class WebSudoRequiredExceptionMapper implements ExceptionMapper<WebSudoRequiredException> {

    @Override
    public Response toResponse(WebSudoRequiredException e) {
        return Response.status(Response.Status.UNAUTHORIZED)
                .entity(new ExceptionEntity(e).asJson())
                .build();
    }
}

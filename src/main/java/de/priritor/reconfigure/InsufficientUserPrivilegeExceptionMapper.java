/*
 * JAX-RS provider that turns an InsufficientUserPrivilegeException into a 403 Forbidden response
 * whose body is the ExceptionEntity JSON with message and type.
 */
package de.priritor.reconfigure;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
public class InsufficientUserPrivilegeExceptionMapper implements ExceptionMapper<InsufficientUserPrivilegeException> {

    @Override
    public Response toResponse(InsufficientUserPrivilegeException e) {
        return Response.status(Response.Status.FORBIDDEN)
                .entity(new ExceptionEntity(e).asJson())
                .build();
    }
}

/*
 * The uiPath from the URL selects the configuration the service handles. The UserProfile returned
 * by check goes into every service call except fragment validation. Privilege and web-sudo
 * failures leave as declared exceptions instead of responses built here. A save ends either in 400
 * with the validation result or in an OK response after the update.
 */
package de.priritor.reconfigure;

import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.api.Configuration;
import de.priritor.reconfigure.api.ConfigurationFailedException;
import de.priritor.reconfigure.api.ConfigurationService;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads, validates and saves the configuration of the plugin's ConfigurationService for a UI path
 * such as admin or user. Every call first checks the privilege that the service requires for the
 * path and access mode, and web sudo where the service asks for it.
 */
@Path("configuration/{uiPath}")
@Produces(MediaType.APPLICATION_JSON)
@Named
public class ConfigurationResource {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationResource.class);

    private final ConfigurationService<?> configurationService;
    private final PrivilegeChecker privilegeChecker;

    @Inject
    public ConfigurationResource(ConfigurationService<?> configurationService, PrivilegeChecker privilegeChecker) {
        this.configurationService = configurationService;
        this.privilegeChecker = privilegeChecker;
    }

    @GET
    public Response read(@Context HttpServletRequest request, @PathParam("uiPath") String uiPath)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException, ConfigurationFailedException {
        UserProfile userProfile = check(request, PrivilegeChecker.AccessMode.READ, uiPath);
        // The return value is not used here, but the call runs before getFrontendDTO, so a
        // ConfigurationFailedException from it ends the read before any DTO is built.
        configurationService.getConfiguration(request, userProfile, uiPath);
        return Utils.toOkResponse(configurationService.getFrontendDTO(request, userProfile, uiPath));
    }

    /**
     * Saves only a configuration whose validation result has no errors; otherwise the result is
     * answered with 400 and nothing is saved.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response save(@Context HttpServletRequest request, @PathParam("uiPath") String uiPath, String body)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException, ConfigurationFailedException, IOException {
        UserProfile userProfile = check(request, PrivilegeChecker.AccessMode.WRITE, uiPath);
        // Passing the wildcard-typed field into the generic helper captures its configuration type
        // as C, so the parsed configuration, validate and update share one type.
        return save(configurationService, userProfile, uiPath, body);
    }

    private static <C extends Configuration> Response save(ConfigurationService<C> service, UserProfile userProfile, String uiPath, String body)
            throws ConfigurationFailedException, IOException {
        // The body is parsed into the class the service names for this uiPath; malformed JSON
        // throws an IOException before any validation runs.
        C config = Utils.getObjectMapper().readValue(body, service.getConfigurationClass(uiPath));
        ValidationResult validationResult = service.validate(config, uiPath);
        // hasErrors also looks into nested field and item results, so an error at any depth blocks
        // the save, while warnings alone do not.
        if (validationResult.hasErrors()) {
            logger.debug("Configuration for {} not saved, it has validation errors", uiPath);
            return Response.status(Response.Status.BAD_REQUEST)
                    .cacheControl(Utils.CC_NO_CACHE)
                    .entity(Utils.toJson(validationResult))
                    .build();
        }
        // update receives the same result that passed validation, warnings included, and that
        // result is also the response body.
        service.update(config, validationResult, uiPath, userProfile);
        return Utils.toOkResponse(validationResult);
    }

    @POST
    @Path("validate/{identifier}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response validateFragment(@Context HttpServletRequest request, @PathParam("uiPath") String uiPath,
                                     @PathParam("identifier") String identifier, String fragment)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException, IOException {
        // The returned user profile is not kept, because fragment validation takes only the
        // fragment text, the path and the identifier.
        check(request, PrivilegeChecker.AccessMode.VALIDATE, uiPath);
        return Utils.toOkResponse(configurationService.validateFrontendStateFragment(fragment, uiPath, identifier));
    }

    @GET
    @Path("support")
    public Response supportInformation(@Context HttpServletRequest request, @PathParam("uiPath") String uiPath)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException, ConfigurationFailedException {
        UserProfile userProfile = check(request, PrivilegeChecker.AccessMode.READ_PRIVILEGED, uiPath);
        // A fresh empty map and list go into each call, and nothing here reads what the service
        // puts into them.
        return Utils.toOkResponse(configurationService.getSupportInformation(request, userProfile, uiPath,
                new HashMap<>(), new ArrayList<>()));
    }

    private UserProfile check(HttpServletRequest request, PrivilegeChecker.AccessMode accessMode, String uiPath)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        // The service builds the required privilege with the checker's own factory, so each UI
        // path and access mode can demand a different privilege.
        UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), accessMode, uiPath));
        // Web sudo is decided only after the privilege check, because the service's decision takes
        // the user profile that check resolved.
        privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(accessMode, request, userProfile, uiPath), request, null);
        return userProfile;
    }
}

/* Stand-in host: see the class comment. */
package com.atlassian.standin.bitbucket;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.Operation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host: runs operations with a raised permission. The stand-in services check no
 * permission of the current user, so the operation simply runs, and the reason is logged.
 */
public class StandInSecurityService implements SecurityService {

    private static final Logger logger = LoggerFactory.getLogger(StandInSecurityService.class);

    @Override
    public EscalatedSecurityContext withPermission(Permission permission, String reason) {
        return new EscalatedSecurityContext() {
            @Override
            public <T, E extends Throwable> T call(Operation<T, E> operation) throws E {
                logger.debug("Running with permission {}: {}", permission, reason);
                return operation.perform();
            }
        };
    }
}

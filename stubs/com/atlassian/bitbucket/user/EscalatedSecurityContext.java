/* Stand-in for the host API: runs operations with raised rights. */
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.Operation;

public interface EscalatedSecurityContext {

    <T, E extends Throwable> T call(Operation<T, E> operation) throws E;
}

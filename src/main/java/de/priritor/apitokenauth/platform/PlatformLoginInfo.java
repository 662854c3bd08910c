/*
 * Holds one user's Jira login statistics, filled in by the constructor from
 * LoginService.getLoginInfo. Epoch-millisecond times become Date objects, and fields Jira leaves
 * unset stay null. Setters let callers overwrite any value, and the no-argument constructor leaves
 * every field null.
 */
package de.priritor.apitokenauth.platform;

import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.util.Date;

@JiraComponent
public class PlatformLoginInfo {
    /**
     * Boxed so absent values can stay null. failedLoginCount is -1 when Jira has no login info for
     * the user, and 0 when Jira reports no total.
     */
    private Long failedLoginCount, loginCount;
    private Date lastFailedLoginTime, previousLoginTime;

    public Long getFailedLoginCount() {
        return failedLoginCount;
    }

    public void setFailedLoginCount(Long failedLoginCount) {
        this.failedLoginCount = failedLoginCount;
    }

    public Long getLoginCount() {
        return loginCount;
    }

    public void setLoginCount(Long loginCount) {
        this.loginCount = loginCount;
    }

    public Date getLastFailedLoginTime() {
        return lastFailedLoginTime;
    }

    public void setLastFailedLoginTime(Date lastFailedLoginTime) {
        this.lastFailedLoginTime = lastFailedLoginTime;
    }

    public Date getPreviousLoginTime() {
        return previousLoginTime;
    }

    public void setPreviousLoginTime(Date previousLoginTime) {
        this.previousLoginTime = previousLoginTime;
    }

    PlatformLoginInfo(@JiraImport LoginService loginService, String username) {
        final LoginInfo loginInfo = loginService.getLoginInfo(username);

        // The -1 sentinel marks an unknown user, and every other field stays null.
        if (loginInfo == null) {
            this.failedLoginCount = -1L;
            return;
        }

        this.loginCount = loginInfo.getLoginCount();

        this.failedLoginCount = loginInfo.getTotalFailedLoginCount();
        // A null total from Jira becomes 0.
        if (this.failedLoginCount == null)
            this.failedLoginCount = 0L;

        Long failedLoginTime = loginInfo.getLastFailedLoginTime();
        // Milliseconds since the epoch become a Date, so 1000 turns into one second past the
        // epoch.
        if (failedLoginTime != null)
            this.lastFailedLoginTime = new Date(failedLoginTime);

        Long prevLoginTime = loginInfo.getPreviousLoginTime();
        if (prevLoginTime != null)
            this.previousLoginTime = new Date(prevLoginTime);
    }

    /**
     * Leaves all fields null, including failedLoginCount.
     */
    PlatformLoginInfo() { }
}

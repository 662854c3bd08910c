/*
 * Bundles the SessionInfo of a session with the PlatformLoginInfo from a successful login, so both
 * travel as one result. It is a mutable holder: the constructor sets both fields, and either can
 * be replaced later through its setter.
 */
package de.priritor.apitokenauth.utils;

import de.priritor.apitokenauth.platform.PlatformLoginInfo;

public class AuthSuccess {

   private SessionInfo session;
   private PlatformLoginInfo platformLoginInfo;

   public SessionInfo getSession() {
      return session;
   }

   public void setSession(SessionInfo session) {
      this.session = session;
   }

   public PlatformLoginInfo getPlatformLoginInfo() {
      return platformLoginInfo;
   }

   public void setPlatformLoginInfo(PlatformLoginInfo platformLoginInfo) {
      this.platformLoginInfo = platformLoginInfo;
   }

   public AuthSuccess(SessionInfo sessionInfo, PlatformLoginInfo platformLoginInfo) {
      this.session = sessionInfo;
      this.platformLoginInfo = platformLoginInfo;
   }
}

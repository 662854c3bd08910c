package de.priritor.atlasauth.impl;

/**
 * The host's login page and the name of its parameter for the page to go to after login. Either
 * may be null when the host has none.
 */
public interface ApplicationSpecificDataProvider {

    String getLoginPageUrl();

    String getDestinationUrlParameterName();
}

package de.priritor.reconfigure.systeminformation;

/**
 * Information about the Tomcat server the host runs in. Nothing in this plug-in reads any of it,
 * so it carries nothing.
 */
public class TomcatServerInformation {
}

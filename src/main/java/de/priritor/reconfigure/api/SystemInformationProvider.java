/*
 * Supplies operating system, JVM, plugin and Tomcat details as one SystemInformation.
 */
package de.priritor.reconfigure.api;

public interface SystemInformationProvider {

    SystemInformation getSystemInformation();

}

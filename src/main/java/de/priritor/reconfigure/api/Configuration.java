package de.priritor.reconfigure.api;

/**
 * Marker interface for backend configurations. Must be implemented by the backend configuration class.
 */
public interface Configuration {

}

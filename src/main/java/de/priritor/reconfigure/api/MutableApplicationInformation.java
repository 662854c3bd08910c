package de.priritor.reconfigure.api;

/**
 * Special interface for {@link ApplicationInformation} containing information that may change during runtime.
 */
public interface MutableApplicationInformation {

    /**
     * Indicate if the running product is in read-only mode, e.g. for upgrade or maintenance.
     *
     * @return true if the product is in read-only mode, otherwise false.
     */
    public boolean isReadOnlyMode();
}

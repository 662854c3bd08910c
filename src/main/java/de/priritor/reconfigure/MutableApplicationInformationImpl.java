/*
 * Immutable holder for the read-only flag, fixed at construction;
 * DefaultApplicationInformationProvider creates a new one on each call.
 */
package de.priritor.reconfigure;

import de.priritor.reconfigure.api.MutableApplicationInformation;

public class MutableApplicationInformationImpl implements MutableApplicationInformation {

    private final boolean readOnlyMode;

    public MutableApplicationInformationImpl(boolean readOnlyMode) {
        this.readOnlyMode = readOnlyMode;
    }

    @Override
    public boolean isReadOnlyMode() {
        return readOnlyMode;
    }
}

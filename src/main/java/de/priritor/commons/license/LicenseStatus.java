package de.priritor.commons.license;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * The licence state of the app, as shown in the frontend. The cases are:
 * <ul>
 *     <li>licensed: a valid licence is installed, features work and no banner is needed;</li>
 *     <li>unlicensed and enforced: no licence, an invalid or an expired one; licensed features
 *     stop working and the message tells why;</li>
 *     <li>unlicensed and not enforced: as before, but the features keep working.</li>
 * </ul>
 */
@JsonAutoDetect
public class LicenseStatus {

    private final boolean licensed;
    private final boolean enforced;
    private final String message;

    public LicenseStatus(boolean licensed, boolean enforced, String message) {
        this.licensed = licensed;
        this.enforced = enforced;
        this.message = message;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public boolean isEnforced() {
        return enforced;
    }

    public String getMessage() {
        return message;
    }
}

package mellevex.imtables;

import mellevex.imsession.IMEnvBase;

/**
 * Field manager of the archive table (setting ARCHIVETBL), whose RSRC field is the location of a
 * study: "@<device>" for the archive of a device, "<qrserver>@<device>" for a Quick Retrieve
 * server.
 */
public class ArchivesFieldManager extends IMBaseFieldManager {

    /** Which locations count: EP_ARCHIVES only device archives, AUTORETRIEVES also QR servers. */
    public enum MODE {
        EP_ARCHIVES, AUTORETRIEVES
    }

    /** Who asks: this device (the only issuer there is). */
    public enum ISSUER {
        LOCAL
    }

    final MODE m_mode;

    public ArchivesFieldManager(MODE mode, ISSUER issuer) {
        // Field codes come from the Dcfields table. The issuer is not kept.
        super(FIELDS_TABLE, IMEnvBase.getEnv("ARCHIVETBL"));
        m_mode = mode;
    }

    @Override
    public String getCondition() {
        // EP_ARCHIVES keeps only RSRC values that start with "@", the device archives. The
        // condition starts with " and ", so it is appended to an existing WHERE.
        return m_mode == MODE.EP_ARCHIVES ? " and " + getDbName("RSRC") + " like '@%'" : "";
    }
}

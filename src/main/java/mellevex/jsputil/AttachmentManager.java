package mellevex.jsputil;

import mellevex.imsession.IMEnv;

/**
 * Visibility of the document types of study attachments.
 */
public class AttachmentManager {

    /** The places of the viewer that show attachments. */
    public enum LOCATION {
        THUMBNAILPANEL
    }

    /**
     * The document types shown at the location, as a comma list: GUI configuration key
     * "AttachmentVisibility.<LOCATION>" (none when missing). The same for every user here.
     */
    public static String getAccessInfoForDoctypes(String user, LOCATION location) {
        // The user is ignored. The key uses the enum name (AttachmentVisibility.THUMBNAILPANEL),
        // and a missing key gives "", so no types are listed.
        return IMEnv.getConfigProperty(IMEnv.GUI_CONF, "AttachmentVisibility." + location, "");
    }
}

package mellevex.jsputil;

/**
 * Codes of the device network.
 */
public class DicomToolbox {

    /** The relation of a device in TARGETTBL, by the one-letter code of its TYPE column. */
    public enum DeviceType {
        /**
         * The codes are single letters, because checkIPAddress matches TYPE letter by letter
         * against a string of allowed codes.
         */
        CHILD("C"), PARENT("P");

        private final String m_code;

        DeviceType(String code) {
            m_code = code;
        }

        public String getCode() {
            return m_code;
        }
    }
}

package mellevex.imsession;

/**
 * Settings of the server: the Java system property of the name, else the environment variable.
 */
public class IMEnvBase {

    public static String getEnv(String name) {
        // A system property, even an empty one, wins over the environment variable.
        String value = System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }
}

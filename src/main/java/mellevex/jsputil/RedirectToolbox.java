package mellevex.jsputil;

import mellevex.imsession.IMSession;

/**
 * Redirect hosts: servers closer to the viewer that could serve a study instead of this one.
 * This server has none configured, so every study is served from here.
 */
public class RedirectToolbox {

    /** The host of the closest redirect server for the study; null: this server. */
    public static String getClosestRedirectHostForStudy(IMSession is, String study) {
        // Always null, so every study is served from this server whatever the session or study.
        return null;
    }

    /** The URL prefix of the closest redirect server for the study; null: this server. */
    public static String getClosestRedirectForStudy(IMSession is, String study) {
        return null;
    }

    /** Whether studies are served locally by default through the redirect host: when it is this machine. */
    public static boolean isRedirectLocalByDefault(IMSession is, String host) {
        // Unlike the two lookups above, this depends on the host argument alone.
        return LocalIp.isLocal(host);
    }
}

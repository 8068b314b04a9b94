package mellevex.jsputil;

import mellevex.imsession.IMSession;

/**
 * The worklist definitions of a session.
 */
public class Defs {

    private final IMSession m_is;

    /**
     * @param tab the worklist tab whose definitions are meant (null: the main worklist); this
     *            server has the one worklist per user, so every tab has the same definitions
     */
    public Defs(IMSession is, String tab) {
        // tab is not kept, so every tab gives the same definitions.
        m_is = is;
    }

    /** The user whose worklist is shown: the signed-in user. */
    public String getFilterUser() {
        // Always the session's user, never another user's worklist.
        return m_is.regID;
    }
}

package mellevex.tables;

import mellevex.imsession.IMSession;

/**
 * Generates a result in its own thread, so that several queries run at once. After join(),
 * getResult() gives the result, or null when it could not be generated.
 */
public class ResultCollectorThread extends Thread {

    final Result m_result;

    /**
     * Volatile, so another thread sees the value run stored.
     */
    volatile boolean m_ok;

    /**
     * @param is the session the result is collected for; the query needs nothing of it
     */
    public ResultCollectorThread(Result result, IMSession is) {
        m_result = result;
    }

    @Override
    public void run() {
        m_ok = m_result.generateResult();
    }

    public Result getResult() {
        // Also null before run has finished, since m_ok starts false.
        return m_ok ? m_result : null;
    }
}

package mellevex.dcprocessing;

import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.jsputil.PriorToolbox;

import java.util.HashSet;
import java.util.Set;

/**
 * Decides which priors of a study are retrieved automatically.
 */
public class PriorRetrieveManager {

    /**
     * The session is not used; the manager keeps only the study.
     */
    public static SinglePriorRetrieveManager createSingleRetrieveManager(IMSession is, String study) {
        return new SinglePriorRetrieveManager(study);
    }

    /**
     * The priors to retrieve for one study: the first studies of its relevant result other than
     * the study itself, as many as priorretrieve.cfg asks for.
     */
    public static class SinglePriorRetrieveManager {
        private final String m_study;
        private final Set<String> m_priors = new HashSet<String>();

        SinglePriorRetrieveManager(String study) {
            m_study = study;
        }

        /** Chooses the priors from the result, then resets it so it can be read again. */
        public void process(RelevantResult result, IMSession is) {
            // Loads priorretrieve.cfg on first use, so getConfiguration is not null below.
            PriorToolbox.m_retrieveConfigReader.checkAndLoad();
            int count = PriorToolbox.m_retrieveConfigReader.getConfiguration().getNumberOfPriors();
            m_priors.clear();
            // The size test comes first, so no row is used up once count priors are found. A count
            // of 0 or less reads nothing. The set makes a study met twice count once.
            while (m_priors.size() < count && result.next()) {
                String study = result.getValue("SYUI");
                // The study itself is never its own prior and does not count towards count.
                if (!m_study.equals(study)) {
                    m_priors.add(study);
                }
            }
            // Reset even when the loop stopped early, so the next reader starts at the first row.
            result.reset();
        }

        public boolean isAutoRetrieveStudy(String study) {
            return m_priors.contains(study);
        }
    }
}

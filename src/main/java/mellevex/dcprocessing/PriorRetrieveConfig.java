package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.FieldManager;
import mellevex.tables.TableParams;

import java.util.Properties;

/**
 * The prior retrieve configuration (priorretrieve.cfg, key=value): Fields, the field codes the
 * prior query reads (comma list), and NumberOfPriors, how many of a study's priors, newest
 * first, are retrieved automatically (none when missing).
 */
public class PriorRetrieveConfig {

    final String[] m_fields;

    final int m_numberOfPriors;

    /**
     * Each loaded configuration builds its own field manager, so every reload gets a new one.
     */
    final FieldManager m_fieldManager = new IMFieldManager("Dcfields", "Dctypes", IMEnvBase.getEnv("STUDYTBL"));

    public PriorRetrieveConfig(Properties props) {
        // The whole Fields value goes in as a single element; decomposeFields splits the comma
        // list.
        m_fields = TableParams.decomposeFields(new String[] { props.getProperty("Fields", "") });
        // Spaces around the number are allowed. A value that is not an integer throws
        // NumberFormatException out of the constructor.
        m_numberOfPriors = Integer.parseInt(props.getProperty("NumberOfPriors", "0").trim());
    }

    public String[] getFields() {
        return m_fields;
    }

    public int getNumberOfPriors() {
        return m_numberOfPriors;
    }

    /** The field manager of the worklist part of the prior query. */
    public FieldManager getFieldManager() {
        return m_fieldManager;
    }
}

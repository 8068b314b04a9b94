package mellevex.tables;

/**
 * What a table result is built from: the field manager of the table and the parameters of the
 * query (fields, filters, sorts, page).
 */
public class TableDescriptor {

    /**
     * Both stay null until set. The getters return them as set, with no defaults.
     */
    FieldManager m_fieldManager;

    TableParams m_tableParams;

    public void setFieldManager(FieldManager fieldManager) {
        m_fieldManager = fieldManager;
    }

    public FieldManager getFieldManager() {
        return m_fieldManager;
    }

    public void setTableParams(TableParams tableParams) {
        m_tableParams = tableParams;
    }

    public TableParams getTableParams() {
        return m_tableParams;
    }
}

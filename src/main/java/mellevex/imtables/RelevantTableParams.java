package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.tables.TableParams;

/**
 * The table parameters of a prior list (RelevantResult), taking the request's sorts and page.
 */
public class RelevantTableParams extends TableParams {

    public RelevantTableParams(IMRequest request) {
        // Sorts and page are taken from the request by TableParams; this class adds nothing.
        super(request);
    }
}

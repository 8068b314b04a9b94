/*
 * Collects dotcom configuration from each dotcom server and merges it through the phonebook.
 * checkPeer records in the request context whether the calling peer's TYPE is anything other than
 * P or C. getPeerDevices, runSingle and doPostJob each read that flag and pass true to the helper
 * or phonebook when it is absent or false.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.iface.PeerChecker;
import com.calretro.rmisubstitute.param.dotcom.DotcomResult;

import java.util.HashMap;
import java.util.Properties;

public class DotcomConfigCollector extends AbstractDataCollector<DotcomResult> implements PeerChecker {
	public final static String CALLNAME = CALLPREFIX + "DotcomConfig";

	private static final long serialVersionUID = 1L;

	@Override
	public String getCallName() {
		return CALLNAME;
	}

	private final static String BOUNDARY_CROSSED = "DotcomBoundaryCrossed";

	public DotcomConfigCollector() {
	}

	@Override
	public Properties checkPeer(RMIContext context) throws Throwable {
		// The flag is only set here, so if checkPeer has not run on this context, the other
		// methods treat the boundary as not crossed.
		Properties res = RmiSubstituteStub.getDotcomHelper().checkPeer(context.getRequest().getRemoteAddr(), "CPBSMA");
		if (res != null) {
			String type = res.getProperty("TYPE");
			// peers other than parent or child mean the boundary is crossed
			if (!"P".equals(type) && !"C".equals(type)) {
				context.addExtra(BOUNDARY_CROSSED, true);
			}
		}
		return res;
	}

	@Override
	public Iterable<String> getPeerDevices( final RMIContext context ) throws Exception {
		Boolean crossed = (Boolean) context.getExtra(BOUNDARY_CROSSED);
		return RmiSubstituteStub.getDotcomHelper().getDotcomServers(crossed == null || !crossed);
	}

	@Override
	protected DotcomResult runSingle( final RMIContext context ) throws Exception {
		Boolean crossed = (Boolean) context.getExtra(BOUNDARY_CROSSED);
		return RmiSubstituteStub.getPhonebook().collectDotcomInfo(context, crossed == null || !crossed);
	}

	@Override
	protected HashMap<String, DotcomResult> doPostJob( final RMIContext context, final HashMap<String, DotcomResult> dotcomResults ) {
		Boolean crossed = (Boolean) context.getExtra(BOUNDARY_CROSSED);
		return RmiSubstituteStub.getPhonebook().mergeDotcomInfo(context, crossed == null || !crossed, dotcomResults);
	}

	@Override
	protected String getSelfId() throws Exception {
		// The self entry is keyed by readSelfID rather than the getSelfDeviceID that the base
		// class uses.
		return DOTCOMHELPER.readSelfID();
	}

	/**
	 * Returning a result instead of null means a failed peer under the default FAIL mode becomes a
	 * failure entry in the merged map rather than aborting the whole collection.
	 */
	@Override
	protected DotcomResult createErrorResult(String peerDevice, Exception exception) {
		DotcomResult res = new DotcomResult();
		HELPER.ERRORLOG("DotcomConfigCollector getting dotcom info from " + peerDevice + " failed: " + exception.getMessage());
		res.fail(DOTCOMHELPER.getSelfDeviceID(), peerDevice, "Getting dotcom information from " + peerDevice + " failed");
		return res;
	}

}

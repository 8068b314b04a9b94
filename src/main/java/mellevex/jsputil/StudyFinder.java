/*
 * Looks up studies by study UID (SYUI) or accession number (ACCN), taken from the current request,
 * in a worklist table through SQL and, optionally, in the archives. Static helpers build a
 * TableDescriptor with filters, a sort of newest DATE first and then SYUI ascending, and a page
 * size of -1, and wrap it in an SQLResult or an ArchivesResult. The constructor reads the ACCN,
 * SYUI and PAID parameters and replaces empty values with EMPTY_FILTER. collectStudyLocations runs
 * the queries on concurrent threads and merges the rows into StudyLocation entries, while
 * collectStudyList returns study UIDs in request order. The two list getters return null until
 * collectStudyLocations has run with StudyIdentifier.REQUEST.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMIfaceException;
import mellevex.exception.IMMultipleMatchException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMSession;
import mellevex.imtables.ArchivesFieldManager;
import mellevex.imtables.ArchivesResult;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.ResultCollectorThread;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class StudyFinder {

	/**
	 * Columns requested from worklist queries; AR_FIELDS below adds RSRC, which
	 * collectStudyLocations reads from each row as that study's location.
	 */
	static final Vector<String> WL_FIELDS = new Vector<String>(Arrays
			.asList(new String[] { "SYUI", "ACCN", "PAID", "DATE", "MODY",
					"BDYP", "PANM" }));

	static final Vector<String> AR_FIELDS = new Vector<String>(Arrays
			.asList(new String[] { "SYUI", "ACCN", "PAID", "DATE", "MODY",
					"BDYP", "PANM", "RSRC" }));

	/**
	 * Static FieldManagers
	 */
	static final IMFieldManager WLFM = new IMFieldManager("Dcfields",
			"Dctypes", "Dcstudy");

	/**
	 * Archive field manager used by the short archive query overloads; ARFM_AUTO is public and is
	 * not used in this class.
	 */
	static final ArchivesFieldManager ARFM_EP = new ArchivesFieldManager(
			ArchivesFieldManager.MODE.EP_ARCHIVES,
			ArchivesFieldManager.ISSUER.LOCAL);

	public static final ArchivesFieldManager ARFM_AUTO = new ArchivesFieldManager(
			ArchivesFieldManager.MODE.AUTORETRIEVES,
			ArchivesFieldManager.ISSUER.LOCAL);

	/**
	 * Two double-quote characters. They replace an empty request parameter so that the filter is
	 * still set with a non-empty value; str2list and collectStudyList treat this value as an empty
	 * list.
	 */
	static final String EMPTY_FILTER = "\"\"";

	IMSession m_is;

	boolean m_searchWorklist;

	boolean m_searchArchive;

	String m_accessionNumbers;

	String m_studyUids;

	String m_patientId;

	Collection<String> m_accessionNumberList;

	Collection<String> m_studyUIDList;

	/**
	 * Returns the union of the given field names and RelevantResult's relevance fields. The
	 * HashSet drops duplicates and does not keep order. When getRelevFields returns null, the
	 * input is copied unchanged. Example: the 7 WL_FIELDS plus relevance fields {PAID, X} give 8
	 * names, with PAID listed once.
	 */
	private static String[] addRelevFields(Collection<String> in) {
		String[] relevFields = RelevantResult.getRelevFields();
		if (relevFields != null) {
			HashSet<String> out = new HashSet<String>(in);
			for (String f : relevFields)
				out.add(f);
			return out.toArray(new String[out.size()]);
		}
		return in.toArray(new String[in.size()]);
	}

	public static Result getWorklistResultACCN(String accessionNumber,
			String patientId) {
		return getWorklistResultACCN(accessionNumber, patientId,
				addRelevFields(WL_FIELDS));
	}

	/**
	 * The whole request value is passed as the ACCN filter, including any ';' separators. FLDR is
	 * fixed to EMPTY_FILTER and STDE to "no". PAID is filtered only when a patient id is given.
	 */
	public static Result getWorklistResultACCN(String accessionNumber,
			String patientId, String[] defaultFields) {

		TableDescriptor tdesc = new TableDescriptor();
		TableParams p = new TableParams();

		p.setDefaultFields(defaultFields);
		Properties filters = new Properties();
		filters.setProperty("ACCN", accessionNumber);

		filters.setProperty("FLDR", EMPTY_FILTER);
		filters.setProperty("STDE", "no");
		if (patientId != null) {
			filters.setProperty("PAID", patientId);
		}
		p.setFilters(filters);
		p.setDefaultSort(new String[] { "d_DATE", "a_SYUI" });
		// Callers in this class read every row with next() until it returns false.
		p.setDefaultPageSize(-1);
		tdesc.setTableParams(p);
		tdesc.setFieldManager(WLFM);
		return new SQLResult(tdesc);
	}

	public static Result getWorklistResultSYUI(String studyuid) {
		return getWorklistResultSYUI(studyuid, addRelevFields(WL_FIELDS));
	}

	/**
	 * Same as the accession query, but filters only on SYUI and STDE, with no FLDR or PAID filter.
	 */
	public static Result getWorklistResultSYUI(String studyuid,
			String[] defaultFields) {
		TableDescriptor tdesc = new TableDescriptor();
		TableParams p = new TableParams();
		p.setDefaultFields(defaultFields);
		Properties filters = new Properties();
		filters.setProperty("SYUI", studyuid);
		filters.setProperty("STDE", "no");
		p.setFilters(filters);
		p.setDefaultSort(new String[] { "d_DATE", "a_SYUI" });
		p.setDefaultPageSize(-1);
		tdesc.setTableParams(p);
		tdesc.setFieldManager(WLFM);
		return new SQLResult(tdesc);
	}

	public static Result getArchiveResultACCN(String accessionNumber,
			String patientId) throws IMException {
		return getArchiveResultACCN(accessionNumber, patientId,
				addRelevFields(AR_FIELDS), ARFM_EP);
	}

	/**
	 * Unlike the worklist version, this sets neither FLDR nor STDE. The FieldManager passed in
	 * selects the archive mode, and ArchivesResult receives null as its second argument.
	 */
	public static Result getArchiveResultACCN(String accessionNumber,
			String patientId, String[] defaultFields, FieldManager fm)
			throws IMException {

		TableDescriptor tdesc = new TableDescriptor();
		TableParams p = new TableParams();

		p.setDefaultFields(defaultFields);
		Properties filters = new Properties();
		filters.setProperty("ACCN", accessionNumber);
		if (patientId != null) {
			filters.setProperty("PAID", patientId);
		}
		p.setFilters(filters);
		p.setDefaultSort(new String[] { "d_DATE", "a_SYUI" });
		p.setDefaultPageSize(-1);
		tdesc.setTableParams(p);
		tdesc.setFieldManager(fm);
		return new ArchivesResult(tdesc, null);
	}

	public static Result getArchiveResultSYUI(String studyuid)
			throws IMException {
		return getArchiveResultSYUI(studyuid, addRelevFields(AR_FIELDS),
				ARFM_EP);
	}

	public static Result getArchiveResultSYUI(String studyuid,
			String[] defaultFields, FieldManager fm) throws IMException {

		TableDescriptor tdesc = new TableDescriptor();
		TableParams p = new TableParams();

		p.setDefaultFields(defaultFields);
		Properties filters = new Properties();
		filters.setProperty("SYUI", studyuid);
		p.setFilters(filters);
		p.setDefaultSort(new String[] { "d_DATE", "a_SYUI" });
		p.setDefaultPageSize(-1);
		tdesc.setTableParams(p);
		tdesc.setFieldManager(fm);
		return new ArchivesResult(tdesc, null);
	}

	public StudyFinder(IMSession is, boolean searchWorklist, boolean searchArchives)
			throws IMIfaceException {
		m_searchWorklist = searchWorklist;
		// Archives are searched only if the caller asks for them and TabBean.hasArchive() is true.
		m_searchArchive = searchArchives && TabBean.hasArchive();
		m_is = is;
		m_accessionNumbers = is.request.getParameter("ACCN");
		m_studyUids = is.request.getParameter("SYUI");
		m_patientId = is.request.getParameter("PAID");
		// At least one of ACCN or SYUI must be present; a request with only PAID is rejected.
		if (m_accessionNumbers == null && m_studyUids == null)
			throw new IMIfaceException(is, "Missing Parameter.");

		// An empty parameter becomes EMPTY_FILTER, so it stays non-null and still reaches the
		// filters. For example, SYUI="" becomes "\"\"", which str2list later turns into an empty
		// list.
		if (m_studyUids != null && "".equals(m_studyUids))
			m_studyUids = EMPTY_FILTER;
		if (m_accessionNumbers != null && "".equals(m_accessionNumbers))
			m_accessionNumbers = EMPTY_FILTER;
		if (m_patientId != null && "".equals(m_patientId))
			m_patientId = EMPTY_FILTER;

		m_accessionNumberList = m_studyUIDList = null;
	}

	/**
	 * Splits a ';'-separated value. Null gives null, and EMPTY_FILTER gives an empty list.
	 * StringTokenizer drops empty tokens, so "1.2;;3.4" gives [1.2, 3.4].
	 */
	static Vector<String> str2list(String str) {
		if (str == null)
			return null;
		if (str.equals(EMPTY_FILTER))
			str = "";
		Vector<String> list = new Vector<String>();
		StringTokenizer tokenizer = new StringTokenizer(str, ";");
		while (tokenizer.hasMoreTokens()) {
			list.add(tokenizer.nextToken());
		}
		return list;
	}

	public Collection<String> getAccessionNumberList() {
		return m_accessionNumberList;
	}

	public Collection<String> getStudyUIDList() {
		return m_studyUIDList;

	}

	/**
	 * Builds up to four queries: worklist and archive, each by SYUI and by ACCN. It starts all of
	 * them before joining any, so they run concurrently. In REQUEST mode, a row whose ACCN was
	 * requested is keyed "ACCN:<accn>" and any other row "SYUI:<uid>"; in other modes the key is
	 * the plain study UID. Rows that share a key add their RSRC to the same StudyLocation.
	 */
	public HashMap<String, StudyLocation> collectStudyLocations(
			StudyIdentifier sid, boolean withPriorInfo)
			throws IMIfaceException {
		HashMap<String, StudyLocation> locations;
		boolean resultsReady = true;
		Vector<ResultCollectorThread> threads = new Vector<ResultCollectorThread>(4);
		// The threads get the session from IMSession.getSession(), while error reports use the
		// m_is given to the constructor.
		IMSession is = IMSession.getSession();
		try {
			if (m_studyUids != null) {
				if (m_searchWorklist) {
					Result r = getWorklistResultSYUI(m_studyUids);
					if (r != null)
						threads.add(new ResultCollectorThread(r, is));
				}
				if (m_searchArchive) {
					Result r = getArchiveResultSYUI(m_studyUids);
					if (r != null)
						threads.add(new ResultCollectorThread(r, is));
				}
			}
			if (m_accessionNumbers != null) {
				if (m_searchWorklist) {
					Result r = getWorklistResultACCN(m_accessionNumbers,
							m_patientId);
					if (r != null)
						threads.add(new ResultCollectorThread(r, is));
				}
				if (m_searchArchive) {
					Result r = getArchiveResultACCN(m_accessionNumbers,
							m_patientId);
					if (r != null)
						threads.add(new ResultCollectorThread(r, is));
				}
			}
		} catch (IMException e) {
			// No thread has been started at this point, so failing here leaves nothing running.
			throw new IMIfaceException(m_is,
					"An error occurred while collecting study information");
		}

		// Start all threads.
		for (ResultCollectorThread e : threads)
			e.start();
		locations = new HashMap<String, StudyLocation>();
		// The lists are filled before the results are read, so the key choice below can check
		// membership; this happens only in REQUEST mode.
		if (sid == StudyIdentifier.REQUEST) {
			m_accessionNumberList = str2list(m_accessionNumbers);
			m_studyUIDList = str2list(m_studyUids);
		}
		// Threads are joined in the order they were added. A null result or an interrupted join
		// marks failure, but the loop goes on, so every other thread is still joined and its
		// result closed before the exception.
		for (ResultCollectorThread e : threads) {
			try {
				e.join();
				Result r = e.getResult();
				if (r != null) {
					while (r.next()) {
						String syui = r.getValue("SYUI");
						String accn = r.getValue("ACCN");
						String rsrc = r.getValue("RSRC");
						String panm = r.getValue("PANM");
						// Example: with request ACCN="A1", a worklist row and an archive row both
						// having ACCN A1 and SYUI 1.2 map to key "ACCN:A1". The second row adds
						// its RSRC to the first row's StudyLocation.
						String id = syui;
						if (sid == StudyIdentifier.REQUEST) {
							if (m_accessionNumberList != null
									&& m_accessionNumberList.contains(accn)) {
								id = "ACCN:" + accn;
							} else {
								id = "SYUI:" + syui;
							}
						}
						StudyLocation sl = locations.get(id);
						if (sl == null) {
							sl = new StudyLocation(syui, accn, rsrc, panm);

							locations.put(id, sl);
						} else {
							sl.addLocation(rsrc);
						}
						// Prior info is added for every row, including rows merged into an
						// existing location.
						if (withPriorInfo) {
							sl.addPriorInfo(RelevantResult
									.createRelevFilter(r), RelevantResult.createRelevValues(r));
						}
					}
					r.close();
				} else
					resultsReady = false;
			} catch (InterruptedException ex) {
				resultsReady = false;
			}
		}
		// One failed thread discards all locations gathered so far.
		if (!resultsReady) {
			throw new IMIfaceException(m_is,
					"An error occurred while collecting study information");
		}
		return locations;
	}

	/**
	 * Works without threads. With SYUI and checkWorklist, only UIDs found in the worklist are
	 * kept. Without checkWorklist, the requested UIDs are returned as given unless the value is
	 * EMPTY_FILTER. Worklist matches for any requested accession numbers are appended after that.
	 */
	public Vector<String> collectStudyList(boolean doNotDuplicate,
			boolean checkWorklist) throws IMMultipleMatchException {
		Vector<String> studyUids = new Vector<String>();
		Result r;
		String studyUid;

		if (m_studyUids != null) {
			if (checkWorklist) {
				HashSet<String> worklistStudies = new HashSet<String>();
				r = getWorklistResultSYUI(m_studyUids);
				if (r != null) {
					while (r.next()) {
						studyUid = r.getValue("SYUI");
						if (studyUid != null) {
							worklistStudies.add(studyUid);
						}
					}
					r.close();
				}
				// Move W + A studies up in the list.
				StringTokenizer tokenizer = new StringTokenizer(m_studyUids,
						";");
				// Requested UIDs that the worklist found come first, in request order. Example:
				// request "B;A;C" with worklist hits A and B gives [B, A]; C is dropped.
				while (tokenizer.hasMoreTokens()) {
					studyUid = tokenizer.nextToken();
					if (worklistStudies.contains(studyUid)) {
						studyUids.add(studyUid);
					}
				}
				// Add remaining.
				for (String e : worklistStudies) {
					if (!studyUids.contains(e))
						studyUids.add(e);
				}
			} else {
				if (!EMPTY_FILTER.equals(m_studyUids)) {
					StringTokenizer tokenizer = new StringTokenizer(
							m_studyUids, ";");
					while (tokenizer.hasMoreTokens()) {
						studyUid = tokenizer.nextToken();
						studyUids.add(studyUid);
					}
				}
			}
		}

		// Accession lookups use only the worklist, regardless of m_searchWorklist or
		// checkWorklist; the archives are not consulted.
		if (m_accessionNumbers != null) {
			// Worklist query is always done.
			LinkedHashMap<String, Vector<String>> stateMap = new LinkedHashMap<String, Vector<String>>();
			String accn;
			r = getWorklistResultACCN(m_accessionNumbers, m_patientId);
			if (r != null) {
				// Pre-seeding the LinkedHashMap makes the output follow the requested accession
				// order. Accession numbers returned by the query but not requested follow in row
				// order.
				if (!EMPTY_FILTER.equals(m_accessionNumbers)) {
					StringTokenizer tokenizer = new StringTokenizer(
							m_accessionNumbers, ";");
					while (tokenizer.hasMoreTokens()) {
						accn = tokenizer.nextToken();
						stateMap.put(accn, new Vector<String>());
					}
				}
				while (r.next()) {
					studyUid = r.getValue("SYUI");
					accn = r.getValue("ACCN");
					if (accn != null && studyUid != null) {
						Vector<String> l = stateMap.get(accn);
						if (l == null) {
							l = new Vector<String>();
							stateMap.put(accn, l);
						}
						// The check runs per row. A second row for the same accession therefore
						// throws even if it repeats the same UID. Example: rows (A1, 1.2) and (A1,
						// 1.3) with doNotDuplicate throw on the second row, after closing the
						// result.
						if (doNotDuplicate && (!l.isEmpty())) {
							r.close();
							throw new IMMultipleMatchException(m_is,
									"There are more than one studies for accession number "
											+ accn);

						}
						l.add(studyUid);
					}

				}
				r.close();
				// Requested accession numbers with no hits leave empty lists and add nothing.
				for (Vector<String> l : stateMap.values()) {
					for (String s : l) {
						studyUids.add(s);
					}
				}
			}
		}

		return studyUids;
	}

}

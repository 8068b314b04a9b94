<%-- Finds studies by SYUI, ACCN (each a ';' list) and PAID in the worklist and the archive table:
     one line per study location (key, study UID, accession number, locations, patient name, tab
     separated), then the list of studies to open. An interface error answers its message. --%>
<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.util.Map, java.util.TreeMap, mellevex.imsession.IMSession,
            mellevex.exception.IMIfaceException, mellevex.jsputil.*" %>
<%
    IMSession is = new IMSession(request, response, out);
    try {
        StudyFinder finder = new StudyFinder(is, true, true);
        Map<String, StudyLocation> locations = new TreeMap<String, StudyLocation>(
            finder.collectStudyLocations(StudyIdentifier.REQUEST, false));
        String studies = String.join(";", finder.collectStudyList(true, true));
        for (Map.Entry<String, StudyLocation> e : locations.entrySet()) {
            StudyLocation sl = e.getValue();
            out.println(e.getKey() + "\t" + sl.getStudyUID()
                + "\t" + (sl.getAccessionNumber() == null ? "" : sl.getAccessionNumber())
                + "\t" + String.join(",", sl.getLocations())
                + "\t" + (sl.getPatientName() == null ? "" : sl.getPatientName()));
        }
        out.println("StudyList: " + studies);
    } catch (IMIfaceException e) {
        out.println(e.getMessage());
    }
%>

<%-- Opens studies for the viewer: answers with an application/pb-study header list (GetpbsToolbox sets the type). --%>
<%@ page trimDirectiveWhitespaces="true" import="mellevex.imsession.IMSession, mellevex.jsputil.GetpbsToolbox" %>
<%
    IMSession is = new IMSession(request, response, out);
    GetpbsToolbox tb = new GetpbsToolbox(is);
    tb.collectAndCheckStudiesToOpen();
    tb.sendResponse();
%>

<%-- A refused request: the "returnCode" attribute and the "returnData" messages as <result>. --%><%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8" import="java.util.Map,com.garlavo.iptv.web.util.XmlOutput4j" %><%
	Map<String, Object> data = (Map<String, Object>) request.getAttribute("returnData");
	XmlOutput4j xop = new XmlOutput4j().appendHeader();
	xop.openTag("result", null, null);
	xop.appendTag(false, "returnCode", (String) request.getAttribute("returnCode"), null, null);
	if (data != null) {
		for (Map.Entry<String, Object> entry : data.entrySet()) xop.appendTag(false, entry.getKey(), String.valueOf(entry.getValue()), null, null);
	}
	out.print(xop.output());
%>

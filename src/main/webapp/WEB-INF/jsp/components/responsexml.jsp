<%-- The "returnData" map as <result>: one element a value, then the body XML as it is. --%><%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8" import="java.util.Map,com.garlavo.iptv.web.util.XmlOutput4j" %><%
	Map<String, Object> data = (Map<String, Object>) request.getAttribute("returnData");
	XmlOutput4j xop = new XmlOutput4j().appendHeader();
	xop.openTag("result", null, null);
	if (data != null) {
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			if (!"bodyXml".equals(entry.getKey()) && entry.getValue() != null) xop.appendTag(false, entry.getKey(), entry.getValue().toString(), null, null);
		}
		xop.appendString((String) data.get("bodyXml"));
	}
	out.print(xop.output());
%>

package com.garlavo.iptv.web.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * Writes XML text tag by tag, one tag a line, indented by depth. output() closes the tags still
 * open. Built with an outputs map, output() also leaves the text there under "bodyXml", the body
 * that the XML view writes and the JSON response drops.
 */
public class XmlOutput4j {

	private final StringBuilder sb = new StringBuilder();
	private final Deque<String> tags = new ArrayDeque<String>();
	private final int level;
	private final Map<String, Object> outputs;

	public XmlOutput4j() {
		this(0, null);
	}

	/**
	 * @param level the depth the text starts at, e.g. 1 for a body inside the view's root tag
	 */
	public XmlOutput4j(int level) {
		this(level, null);
	}

	public XmlOutput4j(int level, Map<String, Object> outputs) {
		this.level = Math.max(0, level);
		this.outputs = outputs;
	}

	public XmlOutput4j appendHeader() {
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		return this;
	}

	public XmlOutput4j openTag(String name, String[] attrNames, String[] attrValues) {
		line().append('<').append(name);
		attrs(attrNames, attrValues).append('>');
		tags.push(name);
		return this;
	}

	/**
	 * One element with its value, left out when the value is null.
	 * @param cdata the value goes in a CDATA section, else it is escaped
	 */
	public XmlOutput4j appendTag(boolean cdata, String name, String value, String[] attrNames, String[] attrValues) {
		return value == null ? this : appendTag0(cdata, name, value, attrNames, attrValues);
	}

	/**
	 * As appendTag, but a null value still gives an empty element.
	 */
	public XmlOutput4j appendTag0(boolean cdata, String name, String value, String[] attrNames, String[] attrValues) {
		line().append('<').append(name);
		attrs(attrNames, attrValues);
		if (WebUtil.empty(value)) {
			sb.append("/>");
			return this;
		}
		sb.append('>');
		if (cdata) sb.append("<![CDATA[").append(value.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
		else sb.append(escape(value));
		sb.append("</").append(name).append('>');
		return this;
	}

	/** Raw XML, written as it is. */
	public XmlOutput4j appendString(String xml) {
		if (!WebUtil.empty(xml)) line().append(xml);
		return this;
	}

	public XmlOutput4j closeTag() {
		if (tags.isEmpty()) return this;
		String name = tags.pop();
		line().append("</").append(name).append('>');
		return this;
	}

	public String output() {
		while (!tags.isEmpty()) closeTag();
		String xml = sb.toString().trim();
		if (outputs != null) outputs.put("bodyXml", xml);
		return xml;
	}

	static String escape(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : WebUtil.unull(text).toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	private StringBuilder line() {
		if (sb.length() > 0) sb.append('\n');
		for (int i = 0; i < level + tags.size(); i++) sb.append('\t');
		return sb;
	}

	private StringBuilder attrs(String[] attrNames, String[] attrValues) {
		for (int i = 0; attrNames != null && i < attrNames.length; i++) {
			String value = (attrValues != null && i < attrValues.length) ? attrValues[i] : null;
			if (!WebUtil.empty(attrNames[i]) && value != null) sb.append(' ').append(attrNames[i]).append("=\"").append(escape(value)).append('"');
		}
		return sb;
	}
}

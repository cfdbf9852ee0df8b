/*
 * Builds complete XHTML admin pages as strings by filling ${...} placeholders in template
 * constants through WebUtil.substituteParam. Each public getHtml4* method starts with getHeader
 * (menu links plus the client address), appends a getTitle block and the page content, and finally
 * puts everything into the ${body} slot of HTML_BODY. Result tables come from getTr, which takes
 * its columns from the keys of the first row map. Every link and form action begins with the
 * prefix from getRequestBase, and a type value of file, sql or cache picks the page.
 */
package com.garlavo.iptv.web.util;

import com.garlavo.iptv.web.service.BaseDaoService;
import com.garlavo.iptv.web.servlets.PortalUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

// Builds the HTML pages of the admin console: file viewer, SELECT query runner and cache clearing.
public class SkyUtil {
	/**
	 * Used as the leading path segment of every link and form action built by getRequestBase. It
	 * is public and not final, so any change made elsewhere affects all later pages.
	 */
	public static String NAME_SKY_ADMIN = "skyadmin";
	private static final String HTML_BRS = "<br/><br/><br/>";
	private static final String DESCRIPTION_EXAMPLES = "<br/><br/><br/>Examples:<br/>";
	private static final String DESCRIPTION_FILE = "Please confirm the file name started with root, e.g. /index.html.<br/>";
	private static final String DESCRIPTION_SQL = "Please confirm the script or syntax is correct! Otherwise the server logger will record the exception log! <br/>"
		+ "The result is not paging, please confirm the result is not very large, you can add some script filter condition. <br/>"
		+ "Please input only one script statement to query. <br/>Please start with SELECT, e.g. select * from game<br/>";
	/**
	 * Template for every div. getHrefDiv fills ${class} and ${style}, then fills ${text} last with
	 * either plain text or a link.
	 */
	private static final String HTML_DIV = "<div class=\"${class}\" style=\"${style}\">\r\n${text}\r\n</div>\r\n";
	private static final String HTML_DIV_CLEAR = "<div class=\"clear\"></div>\r\n";
	private static final String HTML_BLANK = "<div class=\"blank\"></div>\r\n";
	private static final String HTML_BLANK_LEFT = "<div class=\"fleft bold\" style=\"width:40px;\">&nbsp;</div>\r\n";
	private static final String HTML_HR = "<hr />\r\n";
	private static final String HTML_HREF = "<a class=\"${class}\" href=\"${href}\">${text}</a>";
	private static final String HTML_TEXTAREA = "<textarea class=\"solid small\" style=\"width:99%;height:580px;background-color:#EEEEEE;margin-top:18px;\">${text}</textarea>\r\n";
	private static final String HTML_TD = "\r\n\t<td align=\"${align}\" class=\"${class}\" style=\"${style}\">${text}</td>";
	private static final String HTML_TR = "<tr valign=\"middle\">${tds}\r\n</tr>\r\n";
	private static final String HTML_TABLE = "<table valign=\"top\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" class=\"solid\" style=\"${style}\">\r\n${trs}</table>\r\n";
	private static final String HTML_FORM = "<form action=\"${action}\" method=\"post\">\r\n${fields}</form>\r\n";
	private static final String HTML_FORM_P1 = "<input type=\"text\" name=\"p1\" style=\"width:900px;\"/>\r\n";
	private static final String HTML_FORM_BTN = "<input type=\"submit\" value=\"Submit\" />\r\n";
	/**
	 * Page shell shared by every public page builder. The assembled header, title and content are
	 * placed at ${body}, ahead of a fixed footer spacer and rule.
	 */
	private static final String HTML_BODY = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n"
		+
		"<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n"
		+
		"<head>\r\n"
		+
		"<title>Sky Admin Page</title>\r\n"
		+
		"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\r\n"
		+
		"<style>\r\n"
		+
		"html, body, div, span, applet, object, iframe, h1, h2, h3, h4, h5, h6, p, blockquote, pre, a, abbr, acronym, address, big, cite, code, del, dfn, em, font, img, ins, kbd, q, s, samp, small, strike, strong, sub, sup, tt, var, b, u, i, center, dl, dt, dd, ol, ul, li, fieldset, form, label, legend, table, caption, tbody, tfoot, thead, tr, th, td {margin:0;padding:0;border:0;outline: 0;}\r\n"
		+
		"html{-webkit-text-size-adjust:none;}\r\n"
		+
		"div {overflow:hidden;}\r\n"
		+
		"body {background-color:#FFFFFF;background-position:center top;background-repeat:no-repeat;min-height:768px;margin-left:auto;margin-right:auto;min-width:1024px;color:#3C3C3C;font-family:arial;font-size:12pt;position:relative;}\r\n"
		+
		".clear {clear:both;content: \" \";display:block;font-size:0;line-height:0;visibility:hidden;}\r\n"
		+
		".hidden {display:none;}\r\n"
		+
		".normal {font-size:12pt;}\r\n"
		+
		"a,.btn {color:#CC0000;text-decoration:none;}\r\n"
		+
		"a:hover,.btn:hover {color:#FF0000;text-decoration:underline;}\r\n"
		+
		"hr {height:1px;color:#666666;width:100%;}\r\n"
		+
		".blank {content:\" \";height:20px;}\r\n"
		+
		".bold {font-weight:bold;}\r\n"
		+
		".italic {font-style:italic;}\r\n"
		+
		".fleft {float:left;}\r\n"
		+
		".fright {float:right;}\r\n"
		+
		".fgrey {color:#666666;font-weight:bold;}\r\n"
		+
		".fred {color:#FF0000;font-weight:bold;}\r\n"
		+
		".fgreen {color:#006600;font-weight:bold;}\r\n"
		+
		".pleft {padding-left:5px;}\r\n"
		+
		".title {font-size:14pt;font-weight:bold;}\r\n"
		+
		".small {font-size:10pt;font-weight:normal;}\r\n"
		+
		".solid {border:1px solid #666666;}\r\n"
		+
		".oneline {height:30px;}\r\n"
		+
		".twoline {height:45px;}\r\n"
		+
		".header {text-align:center;}\r\n"
		+
		"</style>\r\n"
		+
		"</head>\r\n"
		+
		"<body>\r\n"
		+
		"${body}"
		+
		"<div>\r\n"
		+
		"<div class=\"blank twoline\"></div>\r\n"
		+
		"<hr />\r\n"
		+
		"<div class=\"blank\"></div>\r\n"
		+
		"</div>\r\n"
		+
		"</body>\r\n"
		+
		"</html>\r\n";

	/**
	 * A text of exactly "no access" makes getHeader leave out the menu links, so a refused visitor
	 * sees only the client address and the message.
	 */
	public static String getHtml4Text(String address, String text)
	{

		boolean no_access = "no access".equals(text);
		String body = getHeader(no_access, address);
		body = body + getTitle(text);
		body = WebUtil.substituteParam("body", body, HTML_BODY);
		return body;
	}

	/**
	 * Shows the input form for the file page with type file, plus three example links. Each
	 * example link puts a path into p1, so following it requests that file directly.
	 */
	public static String getHtml4FilePage(String address)
	{
		String body = getHeader(false, address);
		body = body + getTitle("Get File Content");
		String html = "";
		html = html + getDiv("", "", HTML_BRS);
		html = html + getForm("file");
		html = html + getDiv("fred small", "", DESCRIPTION_FILE);
		html = html + getDiv("", "", DESCRIPTION_EXAMPLES);
		html = html + getHrefDiv("", "", getRequestBase() + "file&p1="
			+ "/WEB-INF/web.xml", "fgreen small", "/WEB-INF/web.xml");
		html = html + getHrefDiv("", "", getRequestBase() + "file&p1="
			+ "/AdaptivePlayer/AC_OETags.js", "fgreen small",
			"/AdaptivePlayer/AC_OETags.js");
		html = html
			+ getHrefDiv("", "", getRequestBase() + "file&p1="
				+ "/AdaptivePlayer/AdaptivePlayer.html", "fgreen small",
				"/AdaptivePlayer/AdaptivePlayer.html");
		body = body + html;
		body = WebUtil.substituteParam("body", body, HTML_BODY);
		return body;
	}

	/**
	 * When absolute is true the path is read as given. Otherwise PortalUtil.getRealPath resolves
	 * it against the request. The file text is put inside a read-only-sized textarea below the
	 * title.
	 */
	public static String getHtml4FileContent(boolean absolute, String file,
			String address, HttpServletRequest request)
	{
		String body = getHeader(false, address);
		body = body + getTitle("Get File Content for <span class=\"fgrey italic\">"
			+ file + "</span>");
		String path = absolute ? file : PortalUtil.getRealPath(file, request);
		String html = WebUtil.substituteParam("text", FileUtil.readFile(
			path), HTML_TEXTAREA);
		html = getDiv("", "", html);
		body = body + html;
		body = WebUtil.substituteParam("body", body, HTML_BODY);
		return body;
	}

	/**
	 * Same layout as the file page, but the form and the example links use type sql and carry
	 * SELECT statements in p1.
	 */
	public static String getHtml4SqlPage(String address)
	{
		String body = getHeader(false, address);
		body = body + getTitle("Get SQL Script Result");
		String html = "";
		html = html + getDiv("", "", HTML_BRS);
		html = html + getForm("sql");
		html = html + getDiv("fred small", "", DESCRIPTION_SQL);
		html = html + getDiv("", "", DESCRIPTION_EXAMPLES);
		html = html + getHrefDiv("", "", getRequestBase() + "sql&p1="
			+ "select * from game", "fgreen small",
			"select * from game");
		html = html + getHrefDiv("", "", getRequestBase() + "sql&p1="
			+ "select * from team", "fgreen small",
			"select * from team");
		html = html + getHrefDiv("", "", getRequestBase() + "sql&p1="
			+ "select * from asset_task", "fgreen small",
			"select * from asset_task");
		html = html + getHrefDiv("", "", getRequestBase() + "sql&p1="
			+ "select * from gameday_task", "fgreen small",
			"select * from gameday_task");
		body = body + html;
		body = WebUtil.substituteParam("body", body, HTML_BODY);
		return body;
	}

	/**
	 * The title shows the statement in upper case. The result table sits in a div that scrolls
	 * horizontally, so wide results do not stretch the page.
	 */
	public static String getHtml4SqlContent(String sql, String address,
			BaseDaoService service)
	{
		String body = getHeader(false, address);
		body = body
			+ getTitle("Get SQL Script Result for <span class=\"fgrey italic\">"
				+ sql.toUpperCase() + "</span>");
		String html = getSqlResult(sql, service);
		html = getDiv("", "overflow-x:auto;overflow-y:hidden;", html);
		body = body + html;
		body = WebUtil.substituteParam("body", body, HTML_BODY);
		return body;
	}

	/**
	 * Runs the query only when sql is non-empty and, in lower case, starts with "select "
	 * including the space. Any other input, a null result or an empty result gives "", so the page
	 * shows just the title. Column widths are fixed for all rows. For example, 4 columns gives
	 * 1200/4-1 = 299 px each, while 9 or more columns give 136 px each.
	 */
	private static String getSqlResult(String sql, BaseDaoService service)
	{
		if (!WebUtil.empty(sql)
			&& sql.toLowerCase().startsWith("select "))
		{
			List<Map<String, Object>> result = service.query(sql);
			if (result != null
				&& result.size() != 0)
			{
				List<String> keys = new ArrayList<String>();
				for (String key : result.get(0).keySet())
				{
					keys.add(key);
				}
				StringBuilder sb = new StringBuilder();
				int width = keys.size() > 8 ? 136
					: 1200 / keys.size() - 1;
				// The header row is built from the first row's keys. Its returned width total
				// sizes the table; the data rows' totals are not used.
				int wdt = getTr(true, width, keys, result.get(0), sb);
				for (Map<String, Object> map : result)
				{
					getTr(false, width, keys, map, sb);
				}
				// Table width is the column sum plus one pixel per column. For example, 4 × 299 +
				// 4 = 1200 px.
				String html_table = WebUtil.substituteParam(
					"style",
					"width:" + (wdt + keys.size())
						+ "px;margin-top:18px;height:100%;",
					HTML_TABLE);
				html_table = WebUtil.substituteParam("trs", sb.toString(),
					html_table);
				return html_table;
			}
			else
				return "";
		}
		else
			return "";
	}

	/**
	 * Renders any list of row maps without the menu links. The keys are sorted, and width 0 is
	 * passed so that getTr reads each column's header text and width from the key itself.
	 */
	public static String getHtml4List(String title, String address,
			List<Map<String, Object>> list)
	{
		String body = getHeader(true, address);
		body = body + getTitle("<span class=\"fgrey italic\">"
			+ WebUtil.unull(title) + "</span>");
		String html = "";
		if (list != null
			&& list.size() > 0)
		{
			List<String> keys = new ArrayList<String>();
			for (String key : list.get(0).keySet())
			{
				keys.add(key);
			}
			// Keys built by td begin with the index part, so sorting the keys in string order puts
			// the columns in that order.
			Collections.sort(keys);
			StringBuilder sb = new StringBuilder();
			int wdt = getTr(true, 0, keys, list.get(0), sb);
			for (Map<String, Object> map : list)
			{
				getTr(false, 0, keys, map, sb);
			}
			html = WebUtil.substituteParam(
				"style",
				"width:" + (wdt + keys.size()) + "px;margin-top:18px;height:100%;",
				HTML_TABLE);
			html = WebUtil.substituteParam("trs", sb.toString(), html);
		}
		html = getDiv("", "overflow-x:auto;overflow-y:hidden;", html);
		body = body + html;
		body = WebUtil.substituteParam("body", body, HTML_BODY);
		return body;
	}

	/**
	 * Encodes column order and width into the map key as index, width and name joined by "::", and
	 * stores obj under it. An empty name or a null map stores nothing.
	 */
	public static void td(int index, int width, String name, Object obj,
			Map<String, Object> tr)
	{
		if (!WebUtil.empty(name)
			&& tr != null)
			tr.put(WebUtil.i2s(2, index) + "::" + width + "::" + name,
				obj);
	}

	/**
	 * Convenience wrapper that starts a new row map holding one cell built by td.
	 */
	public static Map<String, Object> tr(int index, int width, String name,
			Object obj)
	{
		Map<String, Object> tr = new HashMap<String, Object>();
		td(index, width, name, obj, tr);
		return tr;
	}

	/**
	 * With no_access false it adds the file, script and ClearCache links, each followed by a 40 px
	 * spacer. The client address block is always shown, and a clear div ends the floats before the
	 * rule.
	 */
	private static String getHeader(boolean no_access, String address)
	{
		String menus = "";
		if (!no_access)
		{
			String menu = getHrefDiv("fleft bold", "", getRequestBase()
				+ "file", "", "> Get File Content");
			menus = menus + menu + HTML_BLANK_LEFT;
			menu = getHrefDiv("fleft bold", "", getRequestBase() + "sql", "",
				"> Get Script Content");
			menus = menus + menu + HTML_BLANK_LEFT;
			menu = getHrefDiv("btn fright bold small fred",
				"padding:5px 20px 5px 20px;width:88px;", getRequestBase()
					+ "cache", "", "ClearCache");
			menus = menus + menu + HTML_BLANK_LEFT;
		}
		String menu = getDiv("fright bold small",
			"padding:5px 20px 5px 20px;width:140px;", "Client IP: "
				+ address);
		menus = menus + menu + HTML_BLANK_LEFT;
		menus = menus + HTML_DIV_CLEAR;
		menus = getDiv("", "", menus);
		menus = HTML_BLANK + menus + HTML_HR;
		menus = getDiv("", "", menus);
		return menus;
	}

	/**
	 * Centres the title between 40 px and 5 px spacer divs.
	 */
	private static String getTitle(String title)
	{
		String html_title = getDiv("blank", "height:40px;", "")
			+ getDiv("title header", "", title)
			+ getDiv("blank", "height:5px;", "");
		html_title = getDiv("", "", html_title);
		return html_title;
	}

	/**
	 * Posts the single text field p1 to the request base plus the action type. For example, "sql"
	 * produces an action ending in "&type=sql".
	 */
	private static String getForm(String action)
	{
		String html_fields = "";
		html_fields = html_fields + getDiv("fleft", "", HTML_FORM_P1);
		html_fields = html_fields + HTML_BLANK_LEFT;
		html_fields = html_fields + getDiv("fleft", "", HTML_FORM_BTN);
		html_fields = html_fields + HTML_DIV_CLEAR;
		html_fields = getDiv("", "", html_fields);
		String html_form = WebUtil.substituteParam("fields", html_fields,
			HTML_FORM);
		html_form = getDiv("", "",
			WebUtil.substituteParam("action", getRequestBase() + action,
				html_form));
		return html_form;
	}

	/**
	 * A div with no link, because the empty href makes getHrefDiv skip the anchor.
	 */
	private static String getDiv(String cls, String style, String text)
	{
		return getHrefDiv(cls, style, "", "", text);
	}

	/**
	 * An empty class falls back to "normal" for both the div and the link, so the class attribute
	 * is never left empty.
	 */
	private static String getHrefDiv(String cls, String style, String href,
			String href_cls, String text)
	{
		if (WebUtil.empty(cls))
			cls = "normal";
		String html_div = WebUtil.substituteParam("class", cls, HTML_DIV);
		html_div = WebUtil.substituteParam("style", style, html_div);
		String html_text = text;
		if (!WebUtil.empty(href))
		{
			if (WebUtil.empty(href_cls))
				href_cls = "normal";
			html_text = WebUtil.substituteParam("class", href_cls, HTML_HREF);
			html_text = WebUtil.substituteParam("href", href, html_text);
			html_text = WebUtil.substituteParam("text", text, html_text);
		}
		html_div = WebUtil.substituteParam("text", html_text, html_div);
		return html_div;
	}

	/**
	 * Appends one table row to sb and returns the sum of the column widths. The key is parsed when
	 * header is true or width < 1. It is split on "::" at most three times, so "03::200::name"
	 * gives text NAME and width 200, and a name that itself contains "::" stays whole. A key
	 * without three parts uses the whole upper-cased key as text, and its width falls back to the
	 * per-column default.
	 */
	private static int getTr(boolean header, int width, List<String> keys,
			Map<String, Object> map, StringBuilder sb)
	{
		int wdt = 0;
		String text = "";
		String html_tds = "";
		for (int i = 0; i < keys.size(); i++)
		{
			int wd = width;
			String key = keys.get(i);
			if (wd < 1
				|| header)
			{
				// keys built by td() look like "index::width::name"
				String arr[] = key.toUpperCase().split("::", 3);
				text = arr.length == 3 ? arr[2] : arr[0];
				wd = arr.length == 3 ? WebUtil.str2int(arr[1]) : 0;
				if (wd < 1)
				{
					wd = keys.size() > 8 ? 136 : 1200 / keys.size() - 1;
				}
			}
			wdt += wd;
			String html_td = WebUtil
				.substituteParam(
					"align",
					header ? "center" : wd >= 240 ? "left"
						: "center", HTML_TD);
			html_td = WebUtil.substituteParam("class",
				"small solid twoline", html_td);
			html_td = WebUtil.substituteParam("style",
				header ? "width:" + wd + "px;" : "", html_td);
			if (!header)
			{
				// The value is looked up with the original key, not the upper-cased header text.
				text = WebUtil.string(key, map);
				// A value containing an XML declaration, or the task_param column, is shown
				// escaped in a 720 px textarea so that long markup stays readable.
				if ((text.indexOf("<?xml ") != -1)
					|| "task_param".equalsIgnoreCase(key))
				{
					text = "<textarea class=\"small italic\" style=\"width:720px;height:240px;\">"
						+ XmlOutput4j.escape(text) + "</textarea>\r\n";
					wdt += 720 - wd;
				}
				else
				{
					text = XmlOutput4j.escape(text);
				}
			}
			html_td = WebUtil.substituteParam("text", text, html_td);
			html_tds += html_td;
		}
		sb.append(WebUtil.substituteParam("tds", html_tds, HTML_TR));
		return wdt;
	}

	/**
	 * The shared query prefix for all links and forms. Callers append a type value and, for
	 * example links, "&p1=" with the argument.
	 */
	private static String getRequestBase()
	{
		return NAME_SKY_ADMIN + "?admin=" + "ADMIN_KEY_PLACEHOLDER" + "&type=";
	}

}

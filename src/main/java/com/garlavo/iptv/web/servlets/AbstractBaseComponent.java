package com.garlavo.iptv.web.servlets;

import com.garlavo.iptv.web.util.WebUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractBaseComponent extends HttpServlet
{
	private static final long serialVersionUID = -2087870732984881770L;

	private static Log _logger = LogFactory.getLog("web.AbstractBaseComponent");

	/**
	 * the constants for method name.
	 */
	protected final static String[] POST = { "POST" };
	protected final static String[] POSTGET = { "POST", "GET" };

	/**
	 * 是否需要进行IP地址的验证.
	 */
	private boolean checkIP;

	/**
	 * 是否验证外部HttpMethod
	 */
	private boolean checkHttpMethod;

	/**
	 * 允许访问的IP地址.
	 */
	private String[] allowedIPs;

	/**
	 * process the request data.
	 * 
	 * @param request
	 * @param response
	 * @return the view path to forward to; empty for the default view, null if the response is already written.
	 * @throws ServletException
	 * @throws IOException
	 */
	protected abstract String processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;

	/**
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);

		checkIP = "true".equalsIgnoreCase(config.getServletContext().getInitParameter("checkIP"));
		checkHttpMethod = !"false".equalsIgnoreCase(config.getServletContext().getInitParameter("checkHttpMethod"));

		if (checkIP)
		{
			String ips = getInitParameter("allowedIPs");
			if (!WebUtil.empty(ips))
			{
				String[] ipAry = ips.split(",");
				allowedIPs = new String[ipAry.length];
				for (int i = 0; i < ipAry.length; i++)
				{
					// every ip value.
					String ip = ipAry[i];
					ip = ip.trim();

					// "a.b.c.*" becomes the prefix "a.b.c."
					if (ip.endsWith(".*"))
					{
						ip = ip.substring(0, ip.length() - 1);
					}

					allowedIPs[i] = ip;
				}
			}
		}

	}

	/**
	 * handle http get/post request.
	 * 
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		try
		{
			// send the JSESSIONID cookie for a new session.
			HttpSession sess = request.getSession();
			if (sess.isNew())
			{
				javax.servlet.http.Cookie c1 = new javax.servlet.http.Cookie("JSESSIONID", sess.getId());
				c1.setMaxAge(-1);
				String ctx = request.getContextPath();
				c1.setPath(WebUtil.empty(ctx) ? "/" : ctx);
				response.addCookie(c1);
			}

			// check ip access.
			if (checkIp(request))
			{
				// process the request.
				String path = processRequest(request, response);

				if (path == null)
				{
					return;// 处理完毕，已返回给客户端
				}

				if (path.length() == 0)
				{
					path = "/WEB-INF/jsp/components/" + PortalUtil.getServletName(request) + ".jsp";
				}

				if (!response.isCommitted())
				{
					// Forward the request to Actual business logic.
					request.getRequestDispatcher(path).forward(request, response);
				}
				return;
			}
			else
			{
				String msg = "access invalid, ip|" + PortalUtil.getRemoteAddr(request) + "|url|"
						+ PortalUtil.getServerBase(request);

				request.setAttribute("returnCode", "fail");

				PortalUtil.postDataAttribute("message", msg, request);

				_logger.error(msg);

				request.getRequestDispatcher("/WEB-INF/jsp/components/returncode.jsp").forward(request, response);
				return;
			}
		}
		catch (Throwable e)
		{
			String msg = "unexpected throwable : " + e.getMessage();
			_logger.error(msg, e);
			throw new ServletException(msg, e);
		}
	}

	/**
	 * response the request data to view.
	 * 
	 * @param path
	 *            the view path to response.
	 * @param format
	 *            the given return data / message format to the view. $returnData is the map contains return message.
	 * @param outputs
	 *            the output data map, response to the browsers directly.
	 * @param request
	 * @return the view path to response. return null if it has responses to client.
	 */
	protected String response(String path, String format, Map<String, Object> outputs, HttpServletRequest request)
	{
		if (path == null)
		{
			return path;
		}

		if ("json".equalsIgnoreCase(format))
		{
			String callback = request.getParameter("callback");
			if (outputs.containsKey("bodyXml"))
			{
				outputs.remove("bodyXml");
			}

			String json = net.sf.json.JSONObject.fromObject(outputs).toString();
			// Only a script name wraps the JSON; any other callback is left out.
			if (!WebUtil.empty(callback) && callback.matches("[\\w$.]+"))
			{
				json = callback + "(" + json + ");";
			}

			request.setAttribute("body", json);
			return "/WEB-INF/jsp/components/responsejson.jsp";
		}
		else
		{
			request.setAttribute("returnData", outputs);

			return WebUtil.empty(path) ? "/WEB-INF/jsp/components/responsexml.jsp" : path;
		}
	}

	/**
	 * write the xml data directly to the client with the given content type.
	 * 
	 * @param return_xml
	 * @param content_type
	 * @param response
	 * @return always null, the data has been responded to the client.
	 */
	protected String response(String return_xml, String content_type, HttpServletResponse response)
	{
		PortalUtil.response(content_type, return_xml, response);
		return null;
	}

	/**
	 * check whether current http method is supported.
	 * 
	 * @param methods
	 * @param outputs
	 * @param request
	 * @return true if supported, otherwise false.
	 */
	protected boolean checkMethod(String[] methods, Map<String, Object> outputs, HttpServletRequest request)
	{
		// check current http method.
		if (checkHttpMethod && methods != null && methods.length != 0)
		{
			String method = request.getMethod();
			for (String tm : methods)
			{
				if (tm.equalsIgnoreCase(method))
				{
					return true;
				}
			}

			WebUtil.infomsg("only support request method " + WebUtil.join(",", methods), null, outputs);

			return false;
		}

		return true;
	}

	/**
	 * 对IP地址进行检查.
	 * 
	 * @param request
	 *            HttpServletRequest.
	 * @return true，如果IP地址允许访问，否则false.
	 */
	protected boolean checkIp(HttpServletRequest request)
	{
		if (allowedIPs == null || allowedIPs.length == 0)
		{
			return true;
		}

		String ip = PortalUtil.getRemoteAddr(request);
		for (String sip : allowedIPs)
		{
			if (ip.equalsIgnoreCase(sip))
			{
				return true;
			}

			if (sip.endsWith("."))
			{
				if (ip.startsWith(sip))
				{
					return true;
				}
			}
		}

		return false;
	}
}

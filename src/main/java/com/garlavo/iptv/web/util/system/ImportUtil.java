/*
 * Turns a SQL Server script of GAME inserts into three outputs per season: the original inserts
 * between identity-insert switches, MySQL inserts, and curl commands that post one XML file per
 * game. main rewrites each INSERT line to MySQL syntax, reads the season, then replaces each
 * CAST(0x... AS DateTime) with a date literal; the XML is built from the unchanged line. append
 * gathers the lines in maps keyed by season, and flush writes one file per season and type.
 */
package com.garlavo.iptv.web.util.system;

import com.garlavo.iptv.web.util.DateUtil;
import com.garlavo.iptv.web.util.FileUtil;
import com.garlavo.iptv.web.util.WebUtil;
import com.garlavo.iptv.web.util.XmlOutput4j;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class ImportUtil {
	private static String dir = "d:/works/vos/";
	
	public static void main(String[] args) {
		try {
			List<String> list = IOUtils.readLines(new FileInputStream(dir + "0 game.sql"));
			if (list == null || list.size() == 0) {
				return;
			}
			
			Map<String, List<String>> map_xml = new HashMap<String, List<String>>();
			Map<String, List<String>> map_mysql = new HashMap<String, List<String>>();
			Map<String, List<String>> map_mssql = new HashMap<String, List<String>>();
			
			for (String mssql : list) {
				if (!mssql.startsWith("INSERT ")) {
					continue;
				}
				
				mssql = mssql.trim();
				
				String mysql = mysql(mssql);
				// Read before the date loop, because season looks for the ", CAST(0x" text that
				// the loop replaces.
				String season = season(mysql);
				
				// convert every CAST(0x... AS DateTime) to a date literal
				while(true){
					String ms2my = time(mysql);
					
					if(ms2my != null){
						mysql = ms2my;
					}else{
						break;
					}
				}
				
				String path = xml(mssql);
				if(!WebUtil.empty(path)){
					append(0, season, path, map_xml);
				}
				
				append(1, season, mysql, map_mysql);
				append(2, season, mssql, map_mssql);
			}
			
			flush(0, map_xml);
			flush(1, map_mysql);
			flush(2, map_mssql);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the last quote is not second-to-last, the final character becomes "')", so the end
	 * marker handed to WebUtil.substr0 is present. The fields are split on ", ", and only rows
	 * with exactly 29 fields produce XML; any other row returns "" and gets no curl command.
	 */
	private static String xml(String mssql) {
		String gameId = "";
		
		int pos = mssql.lastIndexOf("'");
		int len = mssql.length();
		if(pos != len - 2){
			mssql = mssql.substring(0, len-1) + "')"; 
		}
		
		mssql = WebUtil.substr0(") VALUES (", "')", mssql);
		String[] arr = mssql.split(", ");
		
		if(arr.length != 29){
			return gameId;
		}
		
		XmlOutput4j xop = new XmlOutput4j().appendHeader();
		xop.openTag("updateGame", null, null);
		xop.openTag("game", null, null);
		
		String league = value(arr[11]);
		String season = value(arr[3]);
		gameId = value(arr[2]);
		
		xop.appendTag(false, "name", value(arr[1]), null, null);
		xop.appendTag(false, "externalId", gameId, null, null);
		xop.appendTag(false, "season", season, null, null);
		xop.appendTag(false, "gameDate", value(arr[4]), null, null);
		xop.appendTag(false, "gameEndDate", value(arr[5]), null, null);
		xop.appendTag(false, "gameType", value(arr[6]), null, null);
		xop.appendTag(false, "homeTeam", value(arr[7]), null, null);
		xop.appendTag(false, "awayTeam", value(arr[8]), null, null);
		xop.appendTag(false, "homeId", value(arr[9]), null, null);
		xop.appendTag(false, "awayId", value(arr[10]), null, null);
		xop.appendTag(false, "client", league, null, null);
		xop.appendTag(false, "leagueId", value(arr[12]), null, null);
		xop.appendTag(false, "sportId", value(arr[13]), null, null);
		xop.appendTag(false, "programId", value(arr[14]), null, null);
		
		String hs = value(arr[15]);
		String as = value(arr[16]);
		
		xop.appendTag(false, "score", (hs == null && as == null) ? null : (WebUtil.str2int(hs) + ":" + WebUtil.str2int(as)), null, null);
		xop.appendTag(false, "result", value(arr[17]), null, null);
		
		String extData = "";
		String playbackUrl = value(arr[20]);
		String edlLive = value(arr[21]);
		String edlPrefix = value(arr[22]);
		String profile = value(arr[23]);
		String cams = value(arr[24]);
		
		if(playbackUrl != null){
			extData += "|playbackUrl=" + playbackUrl;
		}
		if(edlLive != null){
			extData += "|edlLive=" + edlLive;
		}
		if(edlPrefix != null){
			extData += "|edlPrefix=" + edlPrefix;
		}
		if("".equals(profile)){
			extData += "|hd=true";
		}
		if(!WebUtil.empty(cams)){
			extData += "|multicam=true";
		}
		xop.appendTag(false, "extData", WebUtil.str(extData), null, null);
		xop.appendTag(false, "status", value(arr[25]), null, null);
		xop.appendTag(false, "gameId", value(arr[26]), null, null);
		
		// A quoted last field gets its closing quote back, since the "')" end marker sits right
		// after it, and then value strips the quotes.
		String liveInfo = arr[28];
		if(liveInfo.startsWith("N'") || liveInfo.startsWith("'")){
			liveInfo += "'";
		}
		xop.appendTag(false, "liveInfo", value(liveInfo), null, null);
		
		String path = "games/" + (WebUtil.empty(league) ? "" : league.toLowerCase() + "/");
		path += (WebUtil.empty(season) ? "" : season + "/") + WebUtil.file(gameId) + ".xml";
		
		FileUtil.writeFile(xop.output(), dir + path);
		
		
		return WebUtil.path0(false, path);
	}

	/**
	 * For example, INSERT [dbo].[GAME] ([a], [b]) VALUES (N'x', 1) becomes insert into `game`
	 * (`a`, `b`) VALUES ('x', 1).
	 */
	private static String mysql(String mssql){
		String mysql = WebUtil.substituteName("INSERT [dbo].[GAME] ", "insert into `game` ", mssql);
		
		mysql = WebUtil.substituteName(" ([", " (`", mysql);
		mysql = WebUtil.substituteName("], [", "`, `", mysql);
		mysql = WebUtil.substituteName("]) ", "`) ", mysql);
		
		// Runs before the general N' rewrite, which would remove the N this pattern needs.
		mysql = WebUtil.substituteName(" N'CNTV'", " 'Neuvision'", mysql);
		
		mysql = WebUtil.substituteName(" N'", " '", mysql);
		
		return mysql;
		
	}
	
	/**
	 * A new type 2 list starts with the ON and OFF lines, and each insert goes just before the
	 * last one, so [ON, OFF] becomes [ON, line, OFF].
	 */
	private static void append(int type, String season, String line, Map<String, List<String>> map){
		List<String> list = map.get(season);
		if(list == null){
			list = new ArrayList<String>();
			
			if(type == 2){
				list.add("SET IDENTITY_INSERT [dbo].[GAME] ON");
				list.add("SET IDENTITY_INSERT [dbo].[GAME] OFF");
			}
			map.put(season, list);
		}
		
		if(type == 0 ){
			line = "curl -H \"Content-Type: text/xml\" -X POST -d @.\\" + line + " http://127.0.0.1/vos/resources/GameRS/updateGame";
			
			list.add(line);
		}else if(type == 2){
			list.add(list.size() - 1, line);
		}else{
			list.add(line + ";");
		}
		
	}

	private static void flush(int type, Map<String, List<String>> map) throws Exception {
		for(Map.Entry<String, List<String>> entry : map.entrySet()){
			String season = entry.getKey();
			
			String file = null;
			if(type == 0){
				file = dir + "1 game.xml." + season + ".bat";
			}else if(type == 1){
				file = dir + "1 game.mysql." + season + ".sql";
			}else{
				file = dir + "1 game.mssql." + season + ".sql";
			}
			
			try (FileOutputStream out = new FileOutputStream(file)) {
				// A null separator makes IOUtils use the system line separator.
				IOUtils.writeLines(entry.getValue(), null, out);
			}
			
			System.out.println(season + ": " + file);
		}
	}
	
	/**
	 * If the decoded date reads 2012-05-06 07:08:09, the result is 2012-05-06T07:08:09+0800,
	 * because index 10 is replaced by T.
	 */
	private static String value(String value){
		value = WebUtil.substr0("N'", "'", value);
		value = WebUtil.substr0("'", "'", value);
		
		if("NULL".equals(value)){
			return null;
		}
		
		if(value.endsWith(" AS DateTime)")){
			value = WebUtil.substr0("'", "'", time(value));
			value = value.substring(0, 10) + "T" + value.substring(11) + "+0800";
		}
		
		return value;
	}
	
	/**
	 * "..., 2012, CAST(0x" gives "2012"; four characters that convert to 100 or less give "0".
	 */
	private static String season(String line){
		int pos = line.indexOf(", CAST(0x");
		
		if(pos == -1){
			return "0";
		}
		
		pos = WebUtil.str2int(line.substring(pos-4, pos));
		
		return pos > 100 ? String.valueOf(pos) : "0";
	}
	
	/**
	 * Replaces only the first CAST, so main calls this until it returns null; it also returns null
	 * when the text between the markers is not 16 characters long or holds a comma.
	 */
	private static String time(String line){
		String key1 = "CAST(0x";
		String key2 = " AS DateTime)";
		
		int pos1 = line.indexOf(key1);
		int pos2 = line.indexOf(key2);
		
		if(pos1 == -1 || pos2 == -1){
			return null;
		}
		
		String hex = line.substring(pos1 + key1.length(), pos2);
		
		if(hex.indexOf(",") != -1 || hex.length() != 16){
			return null;
		}
		
		long base = 1256140800000l;
		long base_day = 40106l;
		
		// first 4 bytes: days, last 4 bytes: 1/300 second ticks
		long days = Long.parseLong(hex.substring(0, 8), 16);
		long time_ms = Long.parseLong(hex.substring(8), 16);
		// 300 ticks of 1/300 s become 1000 ms.
		time_ms = time_ms * 10l / 3l;
		
		// Day number base_day maps to instant base, and each later day adds 86400000 ms.
		long now = base + (days - base_day) * 24l*60*60*1000 + time_ms;
		
		// A day number of base_day + 1 with 300 ticks gives base + 86400000 + 1000.
		String date = DateUtil.str(new Date(now));
		
		if(WebUtil.empty(date)){
			return null;
		}
		
		return line.substring(0, pos1) + "'" + date + "'" + line.substring(pos2 + key2.length());
	}
	
	protected static void verify(String mssql, String fact) {
		String line = "CAST(0x" + mssql + " AS DateTime)";
		String ms2my = time(line);
		
		System.out.println(line + ": " + fact + " - " + ms2my);
	}
}

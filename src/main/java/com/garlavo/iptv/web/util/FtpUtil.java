package com.garlavo.iptv.web.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamListener;

public final class FtpUtil {

	private static final Log _logger = LogFactory.getLog("web.FtpUtil");
	
	/**
	 * 上传文件
	 * @param keepalive 是否保持连接
	 * @param srcFile
	 * @param ftpFile
	 * @param ftp
	 * @param listener
	 * @return
	 */
	public static boolean ftpUpload(boolean keepalive, String srcFile, String ftpFile, FTPClient ftp, CopyStreamListener listener) {
		if (WebUtil.empty(srcFile) 
				|| WebUtil.empty(ftpFile) 
				|| ftp == null
				|| !ftp.isConnected()) {
			return false;
		}
		//上传到
		ftpFile = WebUtil.path0(true, ftpFile);
		// A target ending in "/" is treated as a directory, and the last "/"-separated segment of
		// the source is appended as the file name.
		if (ftpFile.endsWith("/")) {
			String source = WebUtil.path0(true, srcFile);
			int i = source.lastIndexOf("/");
			ftpFile += i == -1 ? source : source.substring(i + 1);
		}
		
		boolean b = false;
		InputStream in = null;
		try {
			if (ftpFile.contains("/")) {
				// mkdir may leave the working directory inside the created path, so the next line
				// resets to root and a relative ftpFile resolves from there.
				mkdir(ftpFile.substring(0, ftpFile.lastIndexOf("/")), ftp);
			}
			cwd("/", ftp);
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			in = new FileInputStream(srcFile);
			if (listener != null) {
				ftp.setCopyStreamListener(listener);
			}
			b = ftp.storeFile(ftpFile, in);
		} catch (Exception e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("FTP upload exception, " + e);
			}
		} finally {
			WebUtil.closeIn(in);
			// The result reflects storeFile only; NOOP, logout and disconnect errors are ignored.
			if (keepalive) {
				try {
					ftp.noop();
				} catch (Exception e) {}
			} else{
				try {
					ftp.logout();
				} catch (Exception e) {}
				disconnect(ftp);
			}
		}
		return b;
	}

	/**
	 * 下载文件
	 * @param keepalive 是否保持连接
	 * @param ftpFile
	 * @param destFile
	 * @param ftp
	 * @param listener
	 * @return
	 */
	public static boolean ftpDownload(boolean keepalive, String ftpFile, String destFile, FTPClient ftp, CopyStreamListener listener) {
		if (WebUtil.empty(destFile) 
				|| WebUtil.empty(ftpFile) 
				|| ftp == null
				|| !ftp.isConnected()) {
			return false;
		}

		//下载到
		ftpFile = WebUtil.path0(true, ftpFile);
		// A destination ending in the separator that WebUtil.sep returns for it is treated as a
		// directory, and the remote file's last segment is appended.
		if (destFile.endsWith(WebUtil.sep(WebUtil.unix(destFile)))) {
			int i = ftpFile.lastIndexOf("/");
			destFile += i == -1 ? ftpFile : ftpFile.substring(i + 1);
		}

		boolean b = false;
		OutputStream out = null;
		try {
			long size = size(ftpFile, ftp);
			// A missing file or a directory gives -1; returning here still runs finally, so the
			// session is kept alive or closed as requested.
			if (size == -1) {
				return false;
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			out = new FileOutputStream(destFile);// 写的文件不存在可以自动正常创建
			if (listener != null) {
				ftp.setCopyStreamListener(listener);
			}
			b = ftp.retrieveFile(ftpFile, out);
		} catch (Exception e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("FTP download exception, " + e);
			}
		} finally {
			WebUtil.closeOut(out);
			if (keepalive) {
				try {
					ftp.noop();
				} catch (Exception e) {}
			} else{
				try {
					ftp.logout();
				} catch (Exception e) {}
				disconnect(ftp);
			}
		}
		return b;
	}

	/**
	 * 连接
	 * @param port 0则用默认端口
	 * @param server
	 * @return
	 */
	public static FTPClient connect(int port, String server) {
		if (WebUtil.empty(server)) {
			return null;
		}
		FTPClient ftp = new FTPClient();
		// Control keep-alive is set to -1, the connect timeout is 10 s, and data and socket
		// timeouts are 21600000 ms, i.e. 6 hours.
		ftp.setControlKeepAliveTimeout(-1);
		ftp.setControlKeepAliveReplyTimeout(-1);
		ftp.setControlEncoding("UTF-8");
		ftp.setConnectTimeout(10000);
		ftp.setDataTimeout(21600000);// very long timeout
		try {
			// A port of 0 or less uses the library's default FTP port.
			if (port > 0) {
				ftp.connect(server, port);
			} else{
				ftp.connect(server);
			}
			// Connecting resets the data-connection mode, so passive mode is chosen after connect.
			ftp.enterLocalPassiveMode();
			ftp.setSoTimeout(21600000);// very long time
			int reply = ftp.getReplyCode();
			// After connection attempt, you should check the reply code to verify
			// success.
			if(!FTPReply.isPositiveCompletion(reply)) {
				disconnect(ftp);
				ftp = null;
				_logger.error("FTP ERROR connection, server|" + server + "|port|" + port);
			}
		} catch (Exception e) {
			disconnect(ftp);
			ftp = null;
			if (_logger.isDebugEnabled()) {
				_logger.debug("FTP connect exception, " + e);
			}
		}
		return ftp;
	}
	
	/**
	 * 登录
	 * @param user
	 * @param pwd
	 * @param ftp
	 * @return
	 */
	public static boolean login(String user, String pwd, FTPClient ftp) {
		if (WebUtil.empty(user) 
				|| WebUtil.empty(pwd) 
				|| ftp == null
				|| !ftp.isConnected()) {
			return false;
		}
		try {
			if (ftp.login(user, pwd)) {
				return true;
			}
			// On rejected credentials the session is logged out but stays connected, and false is
			// returned.
			ftp.logout();
		} catch (Exception e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("FTP login exception, " + e);
			}
		}
		return false;
	}
	
	/**
	 * 断开
	 * @param ftp
	 */
	public static void disconnect(FTPClient ftp) {
		if (ftp == null) {
			return;
		}
		if (ftp.isConnected()) {
			try {
				ftp.disconnect();
			} catch (Exception f) {}
		}
	}
	
	/**
	 * mkdir
	 * @param path
	 * @param ftp
	 * @return
	 */
	public static boolean mkdir(String path, FTPClient ftp) {
		if (!WebUtil.empty(path) 
				&& ftp != null
				&& ftp.isConnected()) {
			path = WebUtil.path0(true, path);
			if (!path.endsWith("/")) {
				path += "/";
			}
			String cur;
			boolean b = true;
			// Because path now ends in "/", sub equals path; if cwd into the whole path succeeds,
			// nothing is created and the working directory is left there.
			String sub = path.substring(0, path.lastIndexOf("/") + 1);
			if (!sub.equals("/") && !cwd(sub, ftp)) {
				int start = 0, end = 0;
				if (sub.startsWith("/")) {
					start = 1;
					cwd("/", ftp);
				}
				// Walks one segment at a time from root, or from the current directory for a
				// relative path. Example: "/a/b/" enters or creates "a", then "b", then stops when
				// indexOf returns -1. A doubled "//" makes end equal start and also ends the walk.
				end = sub.indexOf("/", start);
				do{
					cur = path.substring(start, end);
					if (!cwd(cur, ftp)) {
						if (mkd(cur, ftp)) {
							cwd(cur, ftp);
						} else{
							b = false;
							break;
						}
					}
					start = end + 1;
					end = sub.indexOf("/", start);
				}while(end > start);
			}
			return b;
		}
		return false;
	}
	
	/**
	 * rmdir
	 * @param path
	 * @param ftp
	 * @return
	 */
	public static boolean rmdir(String path, FTPClient ftp) {
		if (!WebUtil.empty(path) 
				&& ftp != null
				&& ftp.isConnected()) {
			path = WebUtil.path0(true, path);
			try {
				return FTPReply.isPositiveCompletion(ftp.rmd(path));
			} catch (Exception e) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("FTP rmd exception, " + e);
				}
			}
		}
		return false;
	}
	
	/**
	 * delete
	 * @param file
	 * @param ftp
	 * @return
	 */
	public static boolean delete(String file, FTPClient ftp) {
		if (!WebUtil.empty(file) 
				&& ftp != null
				&& ftp.isConnected()) {
			try {
				// Unlike rmdir, the name is passed to the server without WebUtil.path0.
				return FTPReply.isPositiveCompletion(ftp.dele(file));
			} catch (Exception e) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("FTP delete exception, " + e);
				}
			}
		}
		return false;
	}

	/**
	 * 获取文件大小
	 * @param file
	 * @param ftp
	 * @return -1 文件不存在或获取失败
	 */
	public static long size(String file, FTPClient ftp) {
		if (!WebUtil.empty(file) 
				&& ftp != null
				&& ftp.isConnected()) {
			FTPFile ff = null;
			try {
				ff = ftp.mlistFile(file);
			} catch (Exception e) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("FTP size exception, " + e);
				}
			}
			// mlistFile sends MLST; anything that is not a regular file, or any failure, yields
			// -1.
			return ff != null && ff.isFile() ? ff.getSize() : -1;
		}
		return -1;
	}
	
	private static boolean cwd(String dir, FTPClient ftp) {
		if (!WebUtil.empty(dir) 
				&& ftp != null
				&& ftp.isConnected()) {
			try {
				return FTPReply.isPositiveCompletion(ftp.cwd(dir));
			} catch (Exception e) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("FTP cwd exception, " + e);
				}
			}
		}
		return false;
	}
	
	private static boolean mkd(String dir, FTPClient ftp) {
		if (!WebUtil.empty(dir) 
				&& ftp != null
				&& ftp.isConnected()) {
			try {
				return FTPReply.isPositiveCompletion(ftp.mkd(dir));
			} catch (Exception e) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("FTP mkd exception, " + e);
				}
			}
		}
		return false;
	}
	
	/**
	 * list
	 * @param only_dir
	 * @param path
	 * @param ftp
	 * @return
	 */
	public static FTPFile[] list(boolean only_dir, String path, FTPClient ftp) {
		if (!WebUtil.empty(path) 
				&& ftp != null
				&& ftp.isConnected()) {
			try {
				return only_dir ? ftp.listDirectories(path) : ftp.listFiles(path);
			} catch (Exception e) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("FTP list exception, " + e);
				}
			}
		}
		// null is returned on bad input or an exception, while a valid empty directory can yield
		// an empty array.
		return null;
	}
	
	/**
	 * Deletes depth-first: each subdirectory is removed recursively before this directory's files
	 * and then the directory itself, with 300 ms pauses between stages. only_sub_dir keeps the
	 * files and the directory itself. The true result only means the input checks passed;
	 * deleteFile and removeDirectory results are not checked.
	 */
	public static boolean del(boolean only_sub_dir, String path, FTPClient ftp) {
		if (!WebUtil.empty(path) 
				&& ftp != null
				&& ftp.isConnected()) {
			try {
				FTPFile[] files = list(true, path, ftp);
				if(files != null && files.length > 0) {
					for(FTPFile f : files) {
						// Children are called with only_sub_dir false, so each child directory is
						// removed as a whole.
						del(false, path + "/" + f.getName(), ftp);
					}
					WebUtil.sleep(300);
				}
				if(only_sub_dir) {
					return true;
				}
				
				FTPFile[] files2 = list(false, path, ftp);
				if(files2 != null && files2.length > 0) {
					for(FTPFile f : files2) {
						ftp.deleteFile(path + "/" + f.getName());
					}
					WebUtil.sleep(300);
				}
				
				ftp.removeDirectory(path);
				WebUtil.sleep(300);
			} catch (Exception e) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("FTP del exception, " + e);
				}
			}
			return true;
		}
		return false;
	}
	
	public static void close(FTPClient ftp) {
		try {
			// Logout errors are swallowed so disconnect still runs.
			ftp.logout();
		} catch (Exception f) {}
		disconnect(ftp);
	}
	
	/**
     * 解析ftp地址
     * 
     * @param ftpUrl
     * @return 0端口，1主机，2用户，3密码，4目录路径
     *           协议(ftp://)不能少
     */
    public static String[] parseFtpUrl(String ftpUrl) {
        if (WebUtil.empty(ftpUrl) || (ftpUrl.length() < 7) || !ftpUrl.toLowerCase().startsWith("ftp://")) {
        	// Bad input yields an array of five nulls rather than null.
        	return new String[5];
        }
    	String[] arr = new String[5];
        String part = ftpUrl.substring(6);
        int i;
        
        i = part.indexOf("/");
        arr[4] = i == -1 ? null : part.substring(i);
        if (i != -1) {
        	part = part.substring(0, i);
        }
        
        i = part.indexOf("@");
        if (i == -1) {
        	arr[2] = null;
        	arr[3] = null;
        } else{
        	String info = part.substring(0, i);
        	part = part.substring(i + 1);
            i = info.indexOf(":");
            arr[2] = i == -1 ? info : info.substring(0, i);
            arr[3] = i == -1 ? null : info.substring(i + 1);
        }
        
        i = part.indexOf(":");
        arr[1] = i == -1 ? part : part.substring(0, i);
        arr[0] = i == -1 ? null : part.substring(i + 1);
        
        return arr;
    }
}

/*
 * Collects network diagnostics for image fetches and reduces failures to numeric error codes.
 * registerMonitor installs a listener on the image network fetcher. For each finished or recorded
 * fetch, the listener works out an error code and the remote IP, merges request timing and network
 * state into the fetch's JSON, then passes everything to the monitor call. getErrorCode classifies
 * an exception by its type, then refines some classes by parsing the message, which can also yield
 * the IP.
 */
package com.alvabex.android.common.businesslib.common.network;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.frameworks.baselib.network.connectionclass.CdnConnectionClassManager;
import com.bytedance.frameworks.baselib.network.connectionclass.ConnectionClassManager;
import com.bytedance.frameworks.baselib.network.http.exception.ClientProtocolException;
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.bytedance.frameworks.baselib.network.http.exception.NoHttpResponseException;
import com.bytedance.frameworks.baselib.network.http.util.DownloadFileTooLargeException;
import com.bytedance.ttnet.config.AppConfig;
import com.bytedance.ttnet.http.HttpRequestInfo;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.foundation.image.network.FrescoNetworkFetcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class NetMonitorUtils {

	public static void registerMonitor() {

		FrescoNetworkFetcher.setMetricsListener(new FrescoNetworkFetcher.MetricsListener() {
			@Override
			public void onFetchFinished(long requestStartTime,
			                            long responseStartTime,
			                            String url,
			                            HttpRequestInfo httpRequestInfo,
			                            Throwable e,
			                            JSONObject blocked_info) {
				// Every failure in here is swallowed, so monitoring never throws back into the
				// fetch callback.
				try {
					String[] ips = new String[1];
					// The one-element array lets getErrorCode hand back an IP parsed from the
					// error message along with the code.
					int errCode = getErrorCode(e, ips);
					// Falls back to the IP recorded on the request when the message gave none.
					if (StringUtils.isEmpty(ips[0]) && httpRequestInfo != null) {
						ips[0] = httpRequestInfo.remoteIp;
					}
					if (blocked_info == null) {
						blocked_info = new JSONObject();
					}
					putRequestTiming(httpRequestInfo, blocked_info);
					com.bytedance.article.common.monitor.a_2.a().a(url, errCode, ips[0], requestStartTime, blocked_info);
				} catch (Throwable t) {

				}
			}

			@Override
			public void onFetchRecorded(long requestStartTime,
			                            long responseStartTime,
			                            String url,
			                            HttpRequestInfo httpRequestInfo,
			                            Throwable e,
			                            JSONObject blocked_info) {
				try {
					String[] ips = new String[1];
					// ips starts empty here, so the request's remote IP is used whenever request
					// info exists.
					if (StringUtils.isEmpty(ips[0]) && httpRequestInfo != null) {
						ips[0] = httpRequestInfo.remoteIp;
					}
					if (blocked_info == null) {
						blocked_info = new JSONObject();
					}
					putRequestTiming(httpRequestInfo, blocked_info);
					// Recorded fetches are reported with the fixed code 200, and the exception is
					// ignored.
					com.bytedance.article.common.monitor.a_2.a().a(url, 200, ips[0], requestStartTime, blocked_info);
				} catch (Throwable t) {

				}

			}
		});
	}

	/**
	 * Copies the request's timing, byte counts, socket reuse, remote IP and log into blocked_info,
	 * after the network state. Does nothing when either argument is null.
	 */
	public static void putRequestTiming(HttpRequestInfo info, JSONObject blocked_info) {
		if (info == null || blocked_info == null) {
			return;
		}
		putNetworkState(blocked_info);
		// A JSONException stops the remaining puts, but keys already written stay.
		try {
			blocked_info.put("requestStart", info.requestStart);
			blocked_info.put("responseBack", info.responseBack);
			blocked_info.put("completeReadResponse", info.completeReadResponse);
			blocked_info.put("requestEnd", info.requestEnd);
			blocked_info.put("recycleCount", info.recycleCount);

			blocked_info.put("timing_dns", info.dnsTime);
			blocked_info.put("timing_connect", info.connectTime);
			blocked_info.put("timing_ssl", info.sslTime);
			blocked_info.put("timing_send", info.sendTime);
			blocked_info.put("timing_waiting", info.ttfbMs);
			blocked_info.put("timing_receive", info.receiveTime);
			blocked_info.put("timing_total", info.totalTime);

			blocked_info.put("timing_isSocketReused", info.isSocketReused);
			blocked_info.put("timing_totalSendBytes", info.sentByteCount);
			blocked_info.put("timing_totalReceivedBytes", info.receivedByteCount);
			blocked_info.put("timing_remoteIP", info.remoteIp);

			blocked_info.put("request_log", info.requestLog);

			if (info.extraInfo != null) {
				blocked_info.put("req_info", info.extraInfo);
			}
			blocked_info.put("download", info.downloadFile);
		} catch (JSONException e) {

		}
	}

	/**
	 * Adds bandwidth quality for general and CDN traffic plus the Cronet status flags. Any
	 * throwable stops the rest, keeping the keys written so far.
	 */
	static void putNetworkState(JSONObject blocked_info) {
		if (blocked_info == null) return;
		try {
			blocked_info.put("nt_band_width", ConnectionClassManager.getInstance()
					.getCurrentBandwidthQuality());
			blocked_info.put("cdn_nt_band_width", CdnConnectionClassManager.getInstance()
					.getCurrentBandwidthQuality());
			blocked_info.put("cronet_open", AppConfig.getInstance(BaseApplication.getInst())
					.isChromiumOpen());
			blocked_info.put("cronet_plugin_install", TTNetDependImpl.getInstance().isCronetPluginInstalled());
			blocked_info.put("cronet_crash",
					CronetPrefs.getPrefs().getBoolean("has_cronet_crash", false));
		} catch (Throwable e) {

		}

	}

	/**
	 * A null throwable gives 1, as does any type not listed below. When ips is non-null, its first
	 * slot may receive an IP parsed from the message. Exceptions thrown while parsing are
	 * swallowed, and the code already chosen by type is returned.
	 */
	public static int getErrorCode(Throwable e, String[] ips) {
		int errCode = 0;

		if (e == null) {
			errCode = 1;
			return errCode;
		}

		if (ips == null) {
			ips = new String[1];
		}

		// Order matters here. The java.net subclasses of SocketException are tested before
		// SocketException itself, and the specific IOException types before the IOException
		// catch-all. Moving a check lower would fold it into a broader code.
		if (e instanceof HttpResponseException) {
			errCode = ((HttpResponseException) e).getStatusCode();
		} else if (e instanceof DownloadFileTooLargeException) {
			errCode = 20;
		} else if (e instanceof ConnectTimeoutException) {
			errCode = 2;
		} else if (e instanceof SocketTimeoutException) {
			// A socket timeout whose message mentions a connect timeout is treated like the
			// explicit connect timeout, code 2; any other socket timeout is code 3.
			if (!StringUtils.isEmpty(e.getMessage()) && e.getMessage().contains("connect" +
					" timed out")) {
				// connect timeout
				errCode = 2;
			} else {
				// socket timeout
				errCode = 3;
			}
		} else if (e instanceof BindException) {
			errCode = 7;
		} else if (e instanceof ConnectException) {
			errCode = 8;
		} else if (e instanceof NoRouteToHostException) {
			errCode = 9;
		} else if (e instanceof PortUnreachableException) {
			errCode = 10;
		} else if (e instanceof SocketException) {
			errCode = 5;
			String msg = e.getMessage();
			// A message containing reset by peer upgrades code 5 to 6.
			if (msg != null && msg.indexOf("reset by peer") >= 0) {
				errCode = 6;
			}
		} else if (e instanceof UnknownHostException) {
			errCode = 11;
		} else if (e instanceof NoHttpResponseException) {
			errCode = 18;
		} else if (e instanceof ClientProtocolException) {
			errCode = 19;
		} else if (e instanceof IOException) {
			errCode = 4;
		} else {
			errCode = 1;
		}

		try {
			if (errCode == 2) {
				String msg = e.getMessage();
				if (Logger.debug()) {
					Logger.d("MonitorNetUtils", "SC_CONNECT_TIMEOUT " + msg);
				}
				// Group 3 captures a bracketed IPv6 address and group 4 a dotted IPv4 address; the
				// host name in group 1 is not used. The whole message must match, so any extra
				// text leaves ips untouched.
				Matcher m = Pattern.compile("Connect to +([\\w\\.\\-]+)?/(\\[([a-zA-Z0-9:]+)\\]" +
						"|(\\d{1,3}(\\.\\d{1,3}){3,3})):(\\d+) +timed out").matcher(msg);
				if (m.matches()) {
					if (m.group(3) != null) {
						ips[0] = m.group(3);
					} else if (m.group(4) != null) {
						ips[0] = m.group(4);
					}
				}
				if (Logger.debug()) {
					Logger.d("MonitorNetUtils", "SC_CONNECT_TIMEOUT ip " + ips[0]);
				}

			} else if (errCode == 8) {
				Throwable cause = e.getCause();
				// Only a ConnectException cause is parsed; otherwise code 8 stands.
				if (cause != null && cause instanceof ConnectException) {
					String msg = cause.getMessage();
					if (Logger.debug()) {
						Logger.d("MonitorNetUtils", "SC_CONNECT_EXCEPTION " + msg);
					}
					// Uses the same address groups as the timeout pattern, plus group 7 for the
					// errno token after the failed call's name.
					Matcher m = Pattern.compile("failed to connect to +([\\w\\.\\-]+)?/(\\[([a-zA" +
							"-Z0-9:]+)\\]|(\\d{1,3}(\\.\\d{1,3}){3,3})) \\(port \\d+\\)( +after " +
							"\\d+ms)?: +\\w+ failed: " +
							"(E[A-Z]+) .*").matcher(msg);
					String errno = null;
					if (m.matches()) {
						if (m.group(3) != null) {
							ips[0] = m.group(3);
						} else if (m.group(4) != null) {
							ips[0] = m.group(4);
						}
						// For example, a cause message ending in a failed connect with
						// ECONNREFUSED turns code 8 into 13. An errno not listed here keeps 8.
						errno = m.group(7);
						if (errno != null) {
							if ("ECONNRESET".equals(errno)) {
								errCode = 12;
							} else if ("ECONNREFUSED".equals(errno)) {
								errCode = 13;
							} else if ("EHOSTUNREACH".equals(errno)) {
								errCode = 14;
							} else if ("ENETUNREACH".equals(errno)) {
								errCode = 15;
							} else if ("EADDRNOTAVAIL".equals(errno)) {
								errCode = 16;
							} else if ("EADDRINUSE".equals(errno)) {
								errCode = 17;
							}
						}
					}
					if (Logger.debug()) {
						Logger.d("MonitorNetUtils", "SC_CONNECT_EXCEPTION ip " + ips[0] + " " + errno);
					}
				}
			} else if (errCode == 4) {
				String msg = e.getMessage();
				// The message is searched for errno names padded with spaces, and because indexOf
				// must be above zero, a match at the very start does not count. A null message
				// throws here, is swallowed, and leaves code 4.
				if (msg.indexOf(" EIO (I/O error)") > 0) {
					errCode = 37;
				} else if (e instanceof FileNotFoundException ||
						msg.indexOf(" ENOENT ") > 0 || msg.indexOf("No such file or directory") > 0) {
					// The I/O error test runs first, so a message that also names a missing file
					// yields 37, not 33.
					errCode = 33;
				} else if (msg.indexOf(" ENOSPC ") > 0 || msg.indexOf("No space left on device") > 0) {
					errCode = 32;
				} else if (msg.indexOf(" EDQUOT ") > 0) {
					errCode = 34;
				} else if (msg.indexOf(" EROFS ") > 0) {
					errCode = 35;
				} else if (msg.indexOf(" EACCES ") > 0) {
					errCode = 36;
				}
			}
		} catch (Exception e2) {
		}
		return errCode;
	}
}

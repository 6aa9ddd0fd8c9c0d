/*
 * Static helpers that send HTTP requests and return the response body as a String. getHttp and
 * getUrl issue GETs over URLConnection and let IO errors propagate. Both postHttp variants catch
 * their IO errors and return what was read, or an empty string. post hands a JSON body to OkGo
 * asynchronously and returns at once. Spaces in the URL are turned into %20 by every method except
 * post and the form postHttp. All readers except getUrl join lines without separators.
 */
package com.melmemex.book.net;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.melmemex.book.base.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class HttpClient {

	/**
	 * Connect timeout in milliseconds (10 s), used by getHttp and the single-argument postHttp.
	 */
	private static final int timeoutConnection = 10000;
	/**
	 * Read timeout in milliseconds (25 s), applied by every URLConnection-based method here.
	 */
	private static final int timeoutSocket = 25000;

	/**
	 * Blocking GET whose exceptions reach the caller; lines are joined without separators, so a
	 * body "a\nb" comes back as "ab".
	 */
	public static String getHttp(String strUrl) throws IOException {
		// Only spaces are escaped; every other character of the URL is used as given.
		strUrl = strUrl.replace(" ", "%20");
		Config.debug("getUrl url = " + strUrl);
		URL url = null;
		HttpURLConnection connection = null;
		InputStreamReader in = null;
		StringBuffer sb = new StringBuffer();
		url = new URL(strUrl);
		Config.debug("getUrl url = 1");
		connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Charset", "UTF-8");
		connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
		connection.setRequestProperty("Connection", "Keep-Alive");
		Config.debug("getUrl url = 2");

		connection.setRequestMethod("GET");
		Config.debug("getUrl url = 3");
		connection.setDoOutput(false);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setConnectTimeout(timeoutConnection);
		connection.setReadTimeout(timeoutSocket);

		// getInputStream sends the request, and for HTTP statuses of 400 and above
		// HttpURLConnection throws IOException, which leaves this method.
		InputStream is = connection.getInputStream();
		Config.debug("getUrl url = 4");
		in = new InputStreamReader(is);
		BufferedReader buffer = new BufferedReader(in);
		Config.debug("getUrl url = 5");
		String inputLine = null;
		try {
			while ((inputLine = buffer.readLine()) != null) {
				sb.append(inputLine);
			}
		} finally {
			// Runs even when a read fails, so the stream is closed and the connection released
			// before the exception propagates.
			is.close();
			connection.disconnect();
		}
		Config.debug("getUrl url = " + sb.toString());
		return sb.toString();
	}

	/**
	 * POST with no request body; an IO error is caught, and whatever was read before it is
	 * returned.
	 */
	public static String postHttp(String strUrl) {

		Config.debug("getHttp, strUrl + sb = " + strUrl);

		strUrl = strUrl.replace(" ", "%20");

		URL url = null;
		HttpURLConnection connection = null;
		InputStreamReader in = null;
		StringBuffer sb = new StringBuffer();

		try {
			url = new URL(strUrl);

			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setConnectTimeout(timeoutConnection);
			connection.setReadTimeout(timeoutSocket);

			connection.setRequestMethod("POST");
			// Each request from this method carries this fixed CERTKEY header.
			connection.setRequestProperty("CERTKEY", "3082010A0282010100D9C6EB79693CC818B8808F82A9FF8E0CD2611D0339F396736E32A9AF7A54BC2778EEB16749849509BE28FF6C81373DC84DBBC31E183BABBDC3F8AA301A86655197327F5C9388D01C219F72E0D68BB4413D2D2C48FA039E5CD1AAD44BFDB0BD420D6C282F7235755D46463D0020D6253209BDF658674CBA50694D237CA6E155AF0E8D450F86AE205118A5B3AF551DF1C4FBFC86C7E5D1A12F99D8484254293D2A33BA98AC5EA791CE1588196625D8E1DBEBE22A3C2C41703009397BCA2351AC33AAF82EE6E918A4771848B25E250CB290E5D21E4264A0EF39BD7FD9100F341BEB51E4740A634A5463A89F724569453DA19957BFB849B70F66E7C914E77A2A90870203010001");

			InputStream is = connection.getInputStream();
			in = new InputStreamReader(is);
			BufferedReader buffer = new BufferedReader(in);

			String inputLine = null;
			while ((inputLine = buffer.readLine()) != null) {
				sb.append(inputLine);
			}

			// This close and disconnect run only when reading completes; the IOException branch
			// below only disconnects.
			if (connection != null) {
				is.close();
				connection.disconnect();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (IOException e) {
			Config.debug("postHttp e = " + e.getLocalizedMessage());
			Config.debug("postHttp e = " + e.getMessage());
			e.printStackTrace();
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Returns "" if the URL is malformed or nothing was read before an error.
		return sb.toString();
	}

	/**
	 * Queues the JSON post on OkGo and returns "" at once, before the request completes, so
	 * neither the response nor an error reaches the caller.
	 */
	public static String post(String strUrl, String rawBody) {

		Config.debug("postHttp url = " + strUrl);
		Config.debug("postHttp rawBody = " + rawBody);


		// fire-and-forget: the response is not used
		OkGo.<String>post(strUrl)
				.upJson(rawBody)
				.execute(new StringCallback() {
					@Override
					public void onSuccess(Response<String> response) {
					}

					@Override
					public void onError(Response<String> response) {
						super.onError(response);
					}
				});

		return "";
	}

	/**
	 * Posts form-encoded parameters.
	 *
	 * @param strURL
	 *            server url
	 * @param strParams
	 *            form parameters
	 * @return the response body on HTTP 200, otherwise an empty string
	 * @throws IOException
	 */
	public static String postHttp(String strURL, Map<String, String> strParams) throws IOException {
		Config.debug("postHttp url = " + strURL);
		String rst = "";
		StringBuffer sb = new StringBuffer();
		try {
			// A null or empty map sends an empty body with Content-Length 0.
			if (strParams != null && !strParams.isEmpty()) {

				for (Map.Entry<String, String> entry : strParams.entrySet()) {
					// Keys are written as given and values URL-encoded in UTF-8, following the
					// map's iteration order; e.g. {q="a b"} gives "q=a+b&", and the trailing "&"
					// is removed just below.
					sb.append(entry.getKey()).append("=")
							.append(URLEncoder.encode(entry.getValue(), "utf-8")).append("&");
				}
				sb.deleteCharAt(sb.length() - 1); // 删除末尾的&
			}
			// getBytes() uses the platform default charset; values are ASCII after encoding, but
			// keys are converted as they stand.
			byte[] data = sb.toString().getBytes();
			URL url = new URL(strURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Connecting is bounded at 3 seconds, each read at timeoutSocket.
			conn.setConnectTimeout(3000); // 请求超时时间
			conn.setReadTimeout(timeoutSocket);
			/* 输入设置 */
			conn.setDoInput(true); // 打开输入流，以便从服务器获取数据
			/* 输出设置 */
			conn.setDoOutput(true); // 打开输出流，以便向服务器提交数据
			conn.setRequestMethod("POST");
			conn.setUseCaches(false); // POST请求不能使用缓存
			/* 设置请求头中的信息 */
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Content-Length is the byte count of the encoded form, so it matches what is written
			// below.
			conn.setRequestProperty("Content-Length", String.valueOf(data.length));
			/* 建立实际的连接 */
			conn.connect();
			OutputStream dos = conn.getOutputStream();
			dos.write(data, 0, data.length); // 输出数据
			dos.close();
			// Blocks until the server answers, after the body has been written and its stream
			// closed.
			int code = conn.getResponseCode();
			// Only status 200 is read; any other code, including other 2xx codes, returns "".
			if (code == 200) {
				InputStream is = conn.getInputStream();
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				String inputLine = null;
				// Reset so that the response body does not follow the request parameters already
				// in sb.
				sb = new StringBuffer();
				try {
					while ((inputLine = buffer.readLine()) != null) {
						sb.append(inputLine);
					}
				} finally {
					is.close();
					conn.disconnect();
				}
				rst = sb.toString();
			} else {
				conn.disconnect();
			}
		} catch (UnsupportedEncodingException e) {
			Config.debug("postHttp openConnection UnsupportedEncodingException " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Config.debug("postHttp openConnection IOException " + e.getMessage());
			e.printStackTrace();
		}
		return rst;
	}

	/**
	 * Unlike the other readers, keeps line breaks: each line gets "\n", including the last.
	 * Connect timeout is 2 seconds, each read's is timeoutSocket, and read errors propagate.
	 */
	public static String getUrl(String strUrl) throws IOException {
		strUrl = strUrl.replace(" ", "%20");
		Config.debug(strUrl);
		URL url = new URL(strUrl);
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(2 * 1000);
		connection.setReadTimeout(timeoutSocket);
		connection.setRequestProperty("accept", "*/*");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Charset", "UTF-8");
		connection.connect();
		// 取得输入流
		InputStreamReader isr = new InputStreamReader(connection.getInputStream());
		BufferedReader buffer = new BufferedReader(isr);
		String inputLine = null;
		StringBuffer sb = new StringBuffer();
		try {
			while ((inputLine = buffer.readLine()) != null) {
				sb.append(inputLine + "\n");
			}
		} finally {
			// Closing the BufferedReader also closes the wrapped reader and the connection's input
			// stream.
			buffer.close();
		}
		Config.debug(sb.toString());
		return sb.toString();
	}

}

/*
 * Blocking HTTP helpers: download reads a whole response as UTF-8 text, downFile saves a response
 * to a file unless it exists, and getInputStreamFromUrl opens a raw stream. Each call overwrites
 * the url field, so calls on one instance share that state.
 */
package ray.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {
	private URL url = null;

	/**
	 * 根据URL下载文字
	 */
	public String download(String urlStr) {
		// readLine strips line ends and each line gets "\n", so "\r\n" becomes "\n". On failure,
		// the text read so far, possibly "", is returned.
		StringBuffer sb = new StringBuffer();
		BufferedReader buffer = null;
		String line = null;
		try {
			// 创建一个URL对象
			url = new URL(urlStr);
			// 创建一个Http连接
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			// Only the connect step is bounded; no read timeout is set.
			urlConn.setConnectTimeout(3000);
			// 获取返回内容
			buffer = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream(), "UTF-8"));
			while ((line = buffer.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// buffer is null if the failure came before the reader was built; the
				// NullPointerException that follows is caught here.
				buffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * 下载一个文件，并保存到--/path/fileName下
	 * 
	 * @return 1 文件已存在，0 下载成功，-1 失败
	 */
	public int downFile(String urlStr, String path, String fileName) {
		InputStream inputStream = null;
		try {
			FileUtils fileUtils = new FileUtils();

			// The two parts are joined as they are, so path must end with its own separator.
			if (fileUtils.isFileExist(path + fileName)) {
				// 文件存在
				return 1;
			} else {
				// 文件不存在
				// 从网络上获取数据流
				inputStream = getInputStreamFromUrl(urlStr);
				// 将数据写入文件
				File resultFile = fileUtils.write2SDFromInput(path, fileName, inputStream);
				if (resultFile == null) {
					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				// Also runs after the early return of 1, when inputStream is still null; that
				// exception is caught and the 1 stands.
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * 对url做一个InputStream的包装
	 * 
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public InputStream getInputStreamFromUrl(String urlStr)
			throws MalformedURLException, IOException {
		// 创建一个URL对象
		url = new URL(urlStr);
		// 创建一个Http连接
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		// The caller owns the returned stream and must close it.
		InputStream inputStream = urlConn.getInputStream();
		return inputStream;
	}
}

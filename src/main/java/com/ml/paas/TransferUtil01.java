package com.ml.paas;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.UUID;

import java.util.Base64;

/***
 * 文件传输的实现类
 *
 */
public class TransferUtil01 {

	private static String lmservice = "lm.myservicejava";
	private static String  AppSettingsURL = System.getProperty("lmDaemonSettingUrl", "http://203.0.113.12:8086/DaemonMgrService");

	/**
	 * 上传文件
	 */
	public static void onClick(String filePath) throws Exception {


		File file = new File(filePath);
		InputStream inputStream = new FileInputStream(file);

		String fileName = file.getName();
		String absolutePath = file.getAbsolutePath();
		String[] pathArray = absolutePath.split("[\\\\/]");
		// Chunks are 1024 bytes. InfoPath is the parent folder name, two backslash characters,
		// then the file name.
		UpFile(pathArray[pathArray.length - 2] + "\\\\" + fileName, 1024, inputStream);


	}

	private static String UpFile(String fileName, int speedRate, InputStream inputStream) throws Exception {

		String reValue = "0";
		Base64.Encoder encoder = Base64.getEncoder();
		long offset = 0;
		byte[] readValue = new byte[speedRate];
		int size = inputStream.read(readValue, 0, speedRate);
		while (size > 0) {
			byte[] tmpReadValue = Arrays.copyOf(readValue, size);
			String strContext = "{\"InfoPath\":\"" + fileName + "\"," +
					"\"Offset\":" + String.valueOf(offset) + "," +
					"\"BytesData\":\"" + encoder.encodeToString(tmpReadValue).replaceAll("\r|\n", "") + "\"," +
					"\"DaemonType\":\"" + lmservice + "\"}";
			reValue = UpLoadFile(AppSettingsURL, strContext);
			// The first refused chunk closes the stream and throws with its offset. Chunks sent
			// before it stay on the server.
			if (!"1".equalsIgnoreCase(reValue)) {
				inputStream.close();
				// The offset in the message is the start of the refused chunk, so it equals the
				// number of bytes already accepted.
				throw new IOException("Upload of " + fileName + " refused at offset " + offset + ", result is: " + reValue);
			}

			offset += size;
			size = inputStream.read(readValue, 0, speedRate);
		}
		inputStream.close();
		return reValue;

	}

	private static String UpLoadFile(String appSettingsURL, String strContext) throws Exception {
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		URL realUrl = new URL(appSettingsURL + "/UpLoadFile");
		URLConnection conn = realUrl.openConnection();
		// A new random ID is generated for every request.
		conn.setRequestProperty("ID", UUID.randomUUID().toString().replaceAll("-", ""));
		// 设置通用的请求属性
		conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(30000);
		// 发送POST请求必须设置如下两行
		conn.setDoOutput(true);
		conn.setDoInput(true);
		// 获取URLConnection对象对应的输出流
		out = new PrintWriter(conn.getOutputStream());
		// 发送请求参数
		out.print(strContext);
		// flush输出流的缓冲
		out.flush();
		// 定义BufferedReader输入流来读取URL的响应
		in = new BufferedReader(
				new InputStreamReader(conn.getInputStream()));
		String line;

		while ((line = in.readLine()) != null) {
			// Lines are concatenated without separators before the "1" comparison.
			result += line;
		}
		// Any reply other than "1" is printed here and also reported by the caller's exception.
		if (!"1".equalsIgnoreCase(result)) {
			System.out.println("result is: " + result);
		}

		return result;

	}
}

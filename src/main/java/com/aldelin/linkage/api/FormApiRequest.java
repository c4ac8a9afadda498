/*
 * Builds an authenticated HTTP request: a GET sends fixed client parameters plus a signature in
 * the query string, while a POST uploads one file as multipart form data. The constructor fills
 * the sorted parameter map and adds a session header for a logged-in user. buildRequest picks the
 * form by method, then copies the headers onto the request. The response body is handed back as a
 * plain string.
 */
package com.aldelin.linkage.api;

import com.aldelin.linkage.App;
import com.aldelin.linkage.api.entity.User;
import com.aldelin.linkage.util.AppVersionUtil;
import com.aldelin.linkage.util.LogUtil;
import com.aldelin.mobilelibrary.b.RequestTask;
import com.aldelin.mobilelibrary.b.ResponseCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FormApiRequest extends RequestTask
{
	/**
	 * Private with no setter, so buildQuery appends a sign to every non-empty query.
	 */
	private boolean useSign = true;

	private static String CHARSET = "UTF-8";

	private HttpMethod method = HttpMethod.GET;

	private String url;
	private ResponseCallback<String> callback;
	/**
	 * A TreeMap keeps the keys sorted, so the query string and toString list them alphabetically.
	 */
	protected TreeMap<String, String> params;
	protected HashMap<String, String> headers;
	protected HashMap<String, Object> extraParams;

	protected File  file;
	protected String fileName;
	public FormApiRequest(String url, ResponseCallback<String> callback)
	{
		this.url = url;
		this.callback = callback;

		initParams();
	}

	private void initParams()
	{
		params = new TreeMap<>();
		headers = new HashMap<>();
		extraParams = new HashMap<>();

		params.put("appKey", "YOUR_APP_KEY");
		params.put("tqmobile", "true");
		params.put("android_appversion", AppVersionUtil.getAppVersion(App.getInstance()));
		// The id is stamped once, when the request is constructed, not when it is sent.
		params.put("requestId", String.valueOf(System.currentTimeMillis()));
		params.put("mobileType", "android");
		params.put("apiVersion", String.valueOf(3));

		User user = App.getInstance().getUser();
		// Expects getUser to return an object even when logged out; the sid header is added only
		// when the user is logged in at construction time.
		if ( user.isLogin() )
			headers.put("sid", user.getSid());
	}

	public String readBody(Response response) throws IOException
	{
		return response.body().string();// 字符串
	}

	public void setPost()
	{
		this.method = HttpMethod.POST;
	}

	/**
	 * Must be called before a POST request is built, because buildMultipartBody reads both fields.
	 */
	public void setFile(String fileName, File file)
	{
		this.fileName = fileName;
		this.file = file;
	}

	@Override
	public Object parseResponse(Response response) throws IOException
	{
		return readBody(response);
	}

	public MultipartBody buildMultipartBody()
	{
		MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("application/octet-stream");
		RequestBody fileBody = RequestBody.create(MEDIA_TYPE_MARKDOWN, file);
		// The POST body carries only these three parts, the file name, appKey and the file under
		// "uploadFile"; neither params nor a sign is sent.
		MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("uploadFileFileName", fileName)
				.addFormDataPart("appKey", "YOUR_APP_KEY")
				.addFormDataPart("uploadFile", fileName, fileBody)
				.build();

		return body;
	}
	protected String buildQuery()
	{
		String query;
		// The constructor puts six entries, so this branch is taken only if they are removed.
		if ( 0 == params.size() )
		{
			query = "";
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			sb.append("?");
			boolean isFirst = true;
			for ( Map.Entry<String, String> entry : params.entrySet() )
			{
				if ( isFirst )
				{
					isFirst = false;
				}
				else
				{
					sb.append("&");
				}

				// With the defaults, the sorted order gives
				// "?android_appversion=…&apiVersion=3&appKey=…&mobileType=android&requestId=…&tqmobile=true".
				sb.append(entry.getKey()).append("=").append(entry.getValue());
			}

			if ( useSign )
			{
				try
				{
					// The sign comes from SignUtil over the whole params map, goes last and is
					// never stored in params; on IOException the query is returned without it.
					sb.append("&").append("sign").append("=").append(SignUtil.sign(params));
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}

			query = sb.toString();
		}

		return query;
	}

	@Override
	public Request buildRequest()
	{
		Request.Builder request = new Request.Builder();

		if ( HttpMethod.GET.equals(method) )
		{
			String url_ = url + buildQuery();
			LogUtil.error("API", "GET:" + url + ", 参数:" + params);
			LogUtil.error("API", "GET:" + url_);
			request.url(url_);
		}
		else
		{
			request.url(url).post(buildMultipartBody());
		}

		for ( Map.Entry<String, String> item : headers.entrySet() )
		{
			request.addHeader(item.getKey(), item.getValue());
		}

		return request.build();
	}

	@Override
	public ResponseCallback<String> getCallback()
	{
		return callback;
	}

	@Override
	public String toString()
	{
		StringBuilder temp = new StringBuilder();
		// Lists the same pairs as buildQuery, but with no leading "?" and no sign.
		for ( Map.Entry<String, String> entry : params.entrySet() )
		{
			if ( 0 < temp.length() )
			{
				temp.append("&");
			}
			temp.append(entry.getKey());
			temp.append("=");
			temp.append(entry.getValue());
		}

		return temp.toString();
	}
}

/*
 * Builds a signed HTTP request and parses the JSON reply into a given class with Gson. Callers add
 * values through the put overloads: scalars go into the sorted params map, and JSON arrays or
 * objects into extraParams. A GET sends params as a URL-encoded query with a sign. A POST sends
 * params and extraParams merged into one JSON body. The sign is placed in a header when
 * extraParams is non-empty, and otherwise in the body.
 */
package com.aldelin.linkage.api;

import com.google.gson.Gson;
import com.aldelin.linkage.App;
import com.aldelin.linkage.api.entity.User;
import com.aldelin.linkage.util.AppVersionUtil;
import com.aldelin.linkage.util.LogUtil;
import com.aldelin.mobilelibrary.b.RequestTask;
import com.aldelin.mobilelibrary.b.ResponseCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonApiRequest<T> extends RequestTask<T>
{
	private boolean useSign = true;

	/**
	 * Class handed to Gson in parseResponse; the reply body must map onto it.
	 */
	private Class<T> responseType;
	private String url;
	private ResponseCallback<T> callback;
	protected TreeMap<String, String> params;
	protected HashMap<String, String> headers;
	protected HashMap<String, Object> extraParams;

	private HttpMethod method = HttpMethod.GET;

	private static String CHARSET = "UTF-8";

	public JsonApiRequest(String url, Class<T> responseType, ResponseCallback<T> callback)
	{
		this.responseType = responseType;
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

		params.put("requestId", String.valueOf(System.currentTimeMillis()));
		params.put("mobileType", "android");
		params.put("apiVersion", String.valueOf(3));

		User user = App.getInstance().getUser();

		if ( user.isLogin() )
			headers.put("sid", user.getSid());
	}

	public void setPost()
	{
		this.method = HttpMethod.POST;
	}

	/**
	 * A null key is dropped; an existing key, defaults included, is overwritten, e.g. put("count",
	 * 3) stores "3".
	 */
	public void put(String key, double value)
	{
		if ( null != key )
		{
			params.put(key, String.valueOf(value));
		}
	}

	public void put(String key, int value)
	{
		if ( null != key )
		{
			params.put(key, String.valueOf(value));
		}
	}

	public void put(String key, long value)
	{
		if ( null != key )
		{
			params.put(key, String.valueOf(value));
		}
	}

	/**
	 * A null value is ignored, so any earlier value under that key stays.
	 */
	public void put(String key, String value)
	{
		if ( null != key && null != value )
		{
			params.put(key, value);
		}
	}

	/**
	 * extraParams is read only by buildJsonBody, so JSON values reach the server only in a POST
	 * body, never in a GET query.
	 */
	public void put(String key, JSONArray value)
	{
		if ( null != key && null != value )
		{
			extraParams.put(key, value);
		}
	}

	public void put(String key, JSONObject value)
	{
		if ( null != key && null != value )
		{
			extraParams.put(key, value);
		}
	}

	private String buildJsonBody()
	{
		JSONObject json = new JSONObject();
		try
		{
			for ( Map.Entry<String, String> item : params.entrySet() )
			{
				json.put(item.getKey(), item.getValue());
			}

			if ( extraParams.size() > 0 )
			{
				// extraParams are put after params, so on a shared key the extraParams value wins
				// in the body.
				for ( Map.Entry<String, Object> item : extraParams.entrySet() )
				{
					json.put(item.getKey(), item.getValue());
				}
			}


			if ( useSign )
			{
				// With extra values the sign covers the whole JSON and is sent as a header; this
				// must happen before buildRequest copies headers, which it does because buildBody
				// runs first.
				if ( extraParams.size() > 0 )
				{
					headers.put("sign", SignUtil.sign(json));
				}
				else
				{
					// Without extra values the sign covers only params and is added to the body
					// itself.
					json.put("sign", SignUtil.sign(params));
				}
			}
		}
		catch ( Exception e )
		{
			// Any failure lands here, and the JSON built so far is still returned, possibly
			// without a sign.
			e.printStackTrace();
		}

		return json.toString();
	}

	@Override
	public T parseResponse(Response response) throws IOException
	{
		Gson gson = new Gson();
		// The body can be read only once, so it is kept in a string for both the log and Gson.
		String string = response.body().string();

		LogUtil.error("API", "Response:" + string);
		return gson.fromJson(string, responseType);
	}

	public void setGet()
	{
		// GET is already the default; this undoes an earlier setPost.
		this.method = HttpMethod.GET;
	}

	public  RequestBody buildBody()
	{
		String jsonStr = buildJsonBody();
		RequestBody requestBody = RequestBody.create(
				MediaType.parse("application/json; charset=UTF-8"), jsonStr);

		return requestBody;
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
			// buildBody runs before the header loop below, so a sign header it adds is included.
			request.url(url).post(buildBody());
		}

		for ( Map.Entry<String, String> item : headers.entrySet() )
		{
			request.addHeader(item.getKey(), item.getValue());
		}

		return request.build();
	}

	@Override
	public ResponseCallback<T> getCallback()
	{
		return callback;
	}

	public void setUseSign(boolean useSign)
	{
		this.useSign = useSign;
	}

	protected String buildQuery()
	{
		String query;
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

				// Keys are written as they are, and only values are encoded; the sign is computed
				// over the raw, unencoded values.
				sb.append(entry.getKey()).append("=").append(encodeValue(entry.getValue()));
			}

			if ( useSign )
			{
				try
				{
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

	private static String encodeValue(String value)
	{
		// Example: "a b+c" encodes to "a+b%2Bc", then becomes "a%20b%2Bc"; a literal plus is
		// already %2B, so only spaces are changed.
		try
		{
			// %20 for a space, so that servers which keep '+' as it is read the same value.
			return URLEncoder.encode(value, CHARSET).replace("+", "%20");
		}
		catch ( UnsupportedEncodingException e )
		{
			// Falls back to the raw value if the charset is rejected.
			return value;
		}
	}

	@Override
	public String toString()
	{
		// Same pairs as the query, but unencoded, with no "?" and no sign.
		StringBuilder temp = new StringBuilder();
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

/*
 * Describes one HTTP request: target URL, method, parameters and extra headers, with the maps kept
 * in insertion order by LinkedHashMap. getEncodedParams turns the parameters into a form-encoded
 * string, which HttpRequestTask sends as a POST body, and toString appends it as a query string
 * for GET.
 */
package com.dradara.hz.p.request;

import com.example.strings.EncodedStrings;
import com.dradara.hz.p.resource.UrlEncoder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class RequestBuilder
{
	public final static int GET = 0;
	
	/** 是否需要加密 */
	private boolean encrypt;
	
	/** 请求地址 */
	private String url;
	
	/** 请求方式 */
	private int method;
	
	/** 参数 */
	private Map params;
	
	/** 额外的消息头 */
	private Map headers;
	
	/**
	 * 构造方法
	 * 
	 * @param url 请求地址
	 */
	public RequestBuilder(String url)
	{
		this.url = url;
		method = GET;
		params = new LinkedHashMap();
		headers = new LinkedHashMap();
	}
	
	public Map getHeaders()
	{
		return headers;
	}
	

	public void addHeader(String key,Object value)
	{
		headers.put(key, value);
	}
	
	public int getMethod()
	{
		return method;
	}
	
	public String getUrl()
	{
		return url;
	}

	public String getEncodedParams()
	{
		if (params.isEmpty())
		{
			return "";
		}
		else
		{
			List valuePairs = new ArrayList();
			for (Object key : params.keySet())
			{
				Object value = params.get(key);
				// Null values are left out rather than encoded; for example, {a=1, b=null} gives
				// just a=1 before the optional UrlEncoder step.
				if (value != null)
					valuePairs.add(new BasicNameValuePair((String)key, value.toString()));
			}
			String text = URLEncodedUtils.format(valuePairs, EncodedStrings.text104);
			// When encrypt is set, the whole form string goes through UrlEncoder.encode, so the
			// result is a run of %-prefixed numbers instead of name=value pairs.
			if (encrypt == true)
				text = UrlEncoder.encode(text);
			return text;
		}
	}
	
	@Override
	public String toString()
	{
		String params = getEncodedParams();
		// With no usable parameters the bare URL is returned without a trailing '?'. This also
		// covers a map whose values are all null.
		if (params.equals(""))
		{
			return url;
		}
		
		return url + "?" + params;
	}
}

/*
 * Swaps an authorization code, or a refresh token, for OAuth tokens by POSTing a URL-encoded form
 * to the given endpoint and parsing the body as JSON. Each method resets the shared fields, sends
 * the request, reads the response into one string and returns the parsed object, or null when the
 * body cannot be parsed. Both methods reuse the same instance fields, so calls on one instance
 * must not overlap.
 */
package com.lannotra.sisoft.youtube;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeTokenClient {

	/**
	 * These fields hold the state of the latest request only. Each call overwrites them, so their
	 * values mean nothing between calls.
	 */
	InputStream is = null;
	JSONObject jsonObject = null;
	String json = "";

	List<NameValuePair> pairs = new ArrayList<>();
	HttpPost httpPost;
	DefaultHttpClient httpClient;

	public YoutubeTokenClient() {
	}

	/**
	 * Sends the five form fields in the order given. The caller supplies grant_type, which is
	 * unlike refreshAccessToken, where it is fixed.
	 */
	public JSONObject requestAccessToken(String url, String code, String client_id, String client_secret,
			String redirect_uri, String grant_type) {

		is = null;
		json = "";
		jsonObject = null;
		try {
			httpClient = new DefaultHttpClient();
			httpPost = new HttpPost(url);
			// The list is shared between calls, so it is cleared here to keep fields from an
			// earlier request out of this form.
			pairs.clear();
			pairs.add(new BasicNameValuePair("code", code));
			pairs.add(new BasicNameValuePair("client_id", client_id));
			pairs.add(new BasicNameValuePair("client_secret", client_secret));
			pairs.add(new BasicNameValuePair("redirect_uri", redirect_uri));
			pairs.add(new BasicNameValuePair("grant_type", grant_type));

			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If the request failed, is is still null, reading throws, and the generic catch leaves
		// json empty. Each line is read back with a newline appended.
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line + "\n");
			}
			is.close();
			json = stringBuilder.toString();

		} catch (Exception e) {
			e.getMessage();
		}

		try {
			// An empty or non-JSON body makes the constructor throw. jsonObject then stays null,
			// so for example a failed connection ends with a null return.
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
		}

		return jsonObject;

	}

	public JSONObject refreshAccessToken(String url, String client_id, String client_secret, String refresh_token) {

		is = null;
		json = "";
		jsonObject = null;
		try {
			httpClient = new DefaultHttpClient();
			httpPost = new HttpPost(url);
			pairs.clear();
			pairs.add(new BasicNameValuePair("client_id", client_id));
			pairs.add(new BasicNameValuePair("client_secret", client_secret));
			pairs.add(new BasicNameValuePair("refresh_token", refresh_token));
			// The grant type is always refresh_token here, so callers pass only the token itself.
			pairs.add(new BasicNameValuePair("grant_type", "refresh_token"));

			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Unlike requestAccessToken, any request failure returns null at once, without trying
			// to read a body.
			return jsonObject = null;
		}

		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line + "\n");
			}
			is.close();
			json = stringBuilder.toString();

		} catch (Exception e) {
			e.getMessage();
		}

		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
		}

		return jsonObject;

	}

}

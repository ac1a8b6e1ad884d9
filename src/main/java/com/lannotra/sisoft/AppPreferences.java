/*
 * Wraps one private SharedPreferences file as typed getters and setters for app settings, the
 * signed-in account and the service URLs. Each setter opens its own editor and calls commit(),
 * which writes synchronously. Each getter supplies a fallback that is returned when the key was
 * never written. The constructor and the two URL setters hand this store to OAuthConfig.update, so
 * update runs once for each new instance and again after each URL change. clearSession blanks the
 * account and token values and marks the session disconnected.
 */
package com.lannotra.sisoft;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.youtube.OAuthConfig;

public class AppPreferences {
	/** Held only by this app (signature level): its receivers take broadcasts from it alone. */
	public static final String ACTIONS_PERMISSION = "com.lannotra.sisoft.permission.ACTIONS";
	private SharedPreferences preferences;
	/**
	 * Key names for the account fields are kept in fields, so the setters, the getters and
	 * clearSession all use the same strings.
	 */
	private String idKey = "id";
	private String emailKey = "email";
	private String nameKey = "name";
	private String pictureKey = "picture";
	private String accessTokenKey = "access_token";
	private String refreshAccessTokenKey = "refresh_access_token";

	public AppPreferences(Context context) {
		// Every instance opens the same named file, so values written through one instance are
		// visible to any other instance in the app.
		preferences = context.getSharedPreferences("MySharedPreferences", Context.MODE_PRIVATE);
		// Placed after preferences is assigned, so update is handed a store whose getters already
		// work.
		OAuthConfig.update(this);
	}

	public void setBanShow(int banShow){
		// commit() blocks until the write finishes. Its boolean result is not checked here or in
		// any of the other setters.
		preferences.edit().putInt("banShow",banShow).commit();
	}
	public int getBanShow(){
		return  preferences.getInt("banShow", 0);
	}

	public void setBackShow(int backShow){
		preferences.edit().putInt("backShow", backShow).commit();
	}

	public void setAdmobEnable(int admobEnable){
		preferences.edit().putInt("admobEnable",admobEnable).commit();
	}

	public int getAdmobEnable(){
		// Falls back to 2, not 0, when the key was never written.
		return preferences.getInt("admobEnable", 2);
	}

	public void setIsDown(int isDown) {
		preferences.edit().putInt("isDown", isDown).commit();
	}

	public int getIsDown() {
		return preferences.getInt("isDown", 0);
	}

	public void setIsHd(int isHd) {
		// The stored key is IsHD, which differs in case from the method name. Keys are case
		// sensitive, so changing the string would leave already saved values unread.
		preferences.edit().putInt("IsHD", isHd).commit();
	}

	public int getIsHd() {
		return preferences.getInt("IsHD", 0);
	}

	public void setCountPlaylistId(int countPlaylistId) {
		preferences.edit().putInt("countPlaylistId", countPlaylistId).commit();
	}

	public int getCountPlaylistId() {
		// This counter and the two below it fall back to 1 when unset.
		return preferences.getInt("countPlaylistId", 1);
	}

	public void setCountBookmark(int countBookmark) {
		preferences.edit().putInt("countBookmark", countBookmark).commit();
	}

	public int getCountBookmark() {
		return preferences.getInt("countBookmark", 1);
	}

	public void setCountHistory(int countHistory) {
		preferences.edit().putInt("countHistory", countHistory).commit();
	}

	public int getCountHistory() {
		return preferences.getInt("countHistory", 1);
	}

	public void setYoutubeApiKey(String youtubeApiKey) {
		preferences.edit().putString("youtube_api_key", youtubeApiKey).commit();
	}

	public String getYoutubeApiKey() {
		// The stored value, or the fallback, is a comma-separated string.
		// DateFormatter.selectApiKey receives the whole string, and its result, not the raw
		// string, is what callers get.
		String key = preferences.getString("youtube_api_key", "YOUR_API_KEY_1,YOUR_API_KEY_2,YOUR_API_KEY_3");
		return DateFormatter.selectApiKey(key);
	}

	public void setRandom(boolean isRandom) {
		preferences.edit().putBoolean("isRandom", isRandom).commit();
	}

	public boolean isRandom() {
		return preferences.getBoolean("isRandom", false);
	}

	public void setRepeat(int isRepeat) {
		preferences.edit().putInt("isRepeat", isRepeat).commit();
	}

	public int getRepeat() {
		return preferences.getInt("isRepeat", 0);
	}

	public void setParserOnline(int isParserOnline) {
		preferences.edit().putInt("isParserOnline", isParserOnline).commit();
	}

	public int getParserOnline() {
		return preferences.getInt("isParserOnline", 0);
	}

	public void setEnablePlayer(int isEnablePlayer) {
		preferences.edit().putInt("isEnablePlayer", isEnablePlayer).commit();
	}

	public int getEnablePlayer() {
		return preferences.getInt("isEnablePlayer", 0);
	}

	public void setAdspaceId(int adspaceid) {
		preferences.edit().putInt("adspaceid", adspaceid).commit();
	}

	public int getAdspaceId() {
		return preferences.getInt("adspaceid", 0);
	}
	public void setSeparatorYt(String separator){
		preferences.edit().putString("strSeparatorYT",separator).commit();
	}
	public String getSeparatorYt(){
		return preferences.getString("strSeparatorYT","url_encoded_fmt_stream_map");
	}

	public void setInfo(String info){
		preferences.edit().putString("info",info).commit();
	}
	public String getInfo(){
		return preferences.getString("info", "https://www.youtube.com/get_video_info?html5=1&cpn=YQ_J1GdBNd1Fi32J&eurl=https%3A%2F%2Fwww.google.com%2F&hl=en_US&sts=17011&video_id=");
	}

	public void setApiUrl(String apiUrl) {
		preferences.edit().putString("apiUrl", apiUrl).commit();
		// Called after the commit, so anything update reads from this store already holds the new
		// URL.
		OAuthConfig.update(this);
	}
	public String getApiUrl() {
		// Root of the Data API (youtube/v3/...) and of the user info (oauth2/v1/userinfo).
		return preferences.getString("apiUrl", "https://www.googleapis.com/");
	}

	public void setAccountsUrl(String accountsUrl) {
		preferences.edit().putString("accountsUrl", accountsUrl).commit();
		OAuthConfig.update(this);
	}
	public String getAccountsUrl() {
		// Root of the OAuth consent page (o/oauth2/auth) and token endpoint (o/oauth2/token).
		return preferences.getString("accountsUrl", "https://accounts.google.com/");
	}

	public void setSuggestUrl(String suggestUrl) {
		preferences.edit().putString("suggestUrl", suggestUrl).commit();
	}
	public String getSuggestUrl() {
		// The search suggestions URL; the typed text is appended.
		return preferences.getString("suggestUrl", "https://suggestqueries.google.com/complete/search?client=firefox&ds=yt&q=");
	}

	public void setConnected(boolean connected) {
		preferences.edit().putBoolean("connected", connected).commit();
	}

	public boolean isConnected() {
		return preferences.getBoolean("connected", false);
	}

	public void setId(String id) {
		preferences.edit().putString(idKey, id).commit();
	}

	public void setEmail(String email) {
		preferences.edit().putString(emailKey, email).commit();
	}

	public String getEmail() {
		// Email, access token and refresh token fall back to an empty string, which is also what
		// clearSession writes, so a cleared session reads the same as one that never started.
		return preferences.getString(emailKey, "");
	}

	public void setName(String name) {
		preferences.edit().putString(nameKey, name).commit();
	}

	public void setPicture(String picture) {
		preferences.edit().putString(pictureKey, picture).commit();
	}

	public void setAccessToken(String accessToken) {
		preferences.edit().putString(accessTokenKey, accessToken).commit();
	}

	public String getAccessToken() {
		return preferences.getString(accessTokenKey, "");
	}

	public void setRefreshAccessToken(String refreshAccessToken) {
		preferences.edit().putString(refreshAccessTokenKey, refreshAccessToken).commit();
	}

	public String getRefreshAccessToken() {
		return preferences.getString(refreshAccessTokenKey, "");
	}

	public void clearSession() {
		// Each setter commits separately, so this is seven writes in sequence. connected is set to
		// false last, after the token and profile values have been blanked.
		setAccessToken("");
		setId("");
		setEmail("");
		setName("");
		setPicture("");
		setRefreshAccessToken("");
		setConnected(false);
	}
}

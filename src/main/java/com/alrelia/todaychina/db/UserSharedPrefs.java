/*
 * Keeps the signed-in user's login ticket, credentials, contact details, profile, session id and
 * the app version the user chose to skip, all in the private "userMsg" preferences file. Getters
 * read straight from the file and return defaults for missing keys: an empty string, -1 for sex, 0
 * for the skipped version and false for login. Setters and doClear work only on the pending
 * editor, so nothing they do is visible to the getters until closeEditor.
 */
package com.alrelia.todaychina.db;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSharedPrefs {

	private SharedPreferences smp;
	/**
	 * The editor is null until openEditor is called. A setter, doClear or closeEditor called
	 * before then throws a NullPointerException.
	 */
	private SharedPreferences.Editor editor;

	public UserSharedPrefs(Context context) {
		smp = context.getSharedPreferences("userMsg", Context.MODE_PRIVATE);
	}

	/**
	 * Setters need openEditor first and last only once closeEditor commits.
	 */
	public void openEditor() {
		editor = smp.edit();
	}

	public void closeEditor() {
		// commit writes to storage synchronously on the calling thread.
		editor.commit();
	}

	public void doClear() {
		// The clear is only staged. On commit it is applied before the staged puts, so values set
		// in the same session survive it.
		editor.clear();
	}

	public String getTGT() {
		return smp.getString("TGT", "");
	}

	public void setTGT(String TGT) {
		editor.putString("TGT", TGT);
	}

	public String getUsername() {
		return smp.getString("username", "");
	}

	public void setUsername(String username) {
		editor.putString("username", username);
	}

	public String getPassword() {
		return smp.getString("password", "");
	}

	public void setPassword(String password) {
		editor.putString("password", password);
	}

	public void setUserId(String userId) {
		editor.putString("user_id", userId);
	}

	public boolean getHasLogin() {
		return smp.getBoolean("has_login", false);
	}

	public void setHasLogin(boolean hasLogin) {
		editor.putBoolean("has_login", hasLogin);
	}

	public String getUserPhone() {
		return smp.getString("user_phone", "");
	}

	public void setUserPhone(String userPhone) {
		editor.putString("user_phone", userPhone);
	}

	public String getUserEmail() {
		return smp.getString("user_email", "");
	}

	public void setUserEmail(String userEmail) {
		editor.putString("user_email", userEmail);
	}

	public int getSex() {
		// -1 means that no sex has been stored.
		return smp.getInt("sex", -1);
	}

	public void setSex(int sex) {
		editor.putInt("sex", sex);
	}

	public String getUserNickname() {
		return smp.getString("user_nickname", "");
	}

	public void setUserNickname(String userNickname) {
		editor.putString("user_nickname", userNickname);
	}

	public String getUser_picture() {
		return smp.getString("user_picture", "");
	}

	public void setUser_picture(String user_picture) {
		editor.putString("user_picture", user_picture);
	}

	public String getSessionId() {
		return smp.getString("session_id", "");
	}

	public void setSessionId(String sessionId) {
		editor.putString("session_id", sessionId);
	}

	public int getNeglectVersionNum() {
		// 0 means that no version has been stored.
		return smp.getInt("neglect_version", 0);
	}

	public void setNeglectVersionNum(int version) {
		editor.putInt("neglect_version", version);
	}
}

/*
 * Logs a user in against the loginWebservice endpoint with one GET request and keeps the outcome
 * in fields. Callers set user and password, optionally the facebook or google flag or a LoginUser
 * holding a token, then call login. Afterwards getUserLogin, getEmail and getTipo expose the
 * parsed result. On success the LoginUser is saved through the application object and its token is
 * stored as a cookie. login blocks on network I/O, so it must run off the main thread.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.util.Log;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.LoginUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class LoginUtil {
	
	private Context context;
	private String password;
	private String user;
	private LoginUser userLogin;
	private String email;
    private boolean facebook;
    private boolean google;
    /**
     * Application object that supplies mavenID, saves the user and stores the cookie.
     */
    private MavenFlipApp App;
    private String tipo;

    public LoginUtil(Context context, MavenFlipApp app) {
        this.context = context;
        this.App = app;
    }

    /**
     * Parameters are appended straight onto the loginWebservice string, so it must already end in
     * "?" or "&". The mode is chosen in order: byToken, then facebook, then google, then plain
     * username and password.
     */
    public boolean login(boolean byToken, String... args) {
    	StringBuilder builder = new StringBuilder();
        InputStream in = null;

        URL url;
        try {
    		// Spaces are removed from the device id and name, which are appended without encoding.
    		String deviceId = DeviceUtil.getDeviceId(this.context).replace(" ", "");
    		String deviceName =  DeviceUtil.getDeviceName().replace(" ", "");
    		String urlStr = null;
    		if (byToken){
				// Token mode needs userLogin set beforehand, and its token is appended without URL
				// encoding.
				urlStr = context.getResources().getString(R.string.loginWebservice) + "token=" + userLogin.getToken();
    		}else if (facebook){
        		urlStr = context.getResources().getString(R.string.loginWebservice) + "username=" + URLEncoder.encode(user,"utf-8") + "&password=" + URLEncoder.encode(password,"utf-8") + "&engine=facebook";
        	}else if (google){
        		urlStr = context.getResources().getString(R.string.loginWebservice) + "username=" + URLEncoder.encode(user,"utf-8") + "&password=" + URLEncoder.encode(password,"utf-8") + "&engine=google";
        	}else {
        		// Only the plain login turns URLEncoder's "+" for spaces into %20. For example,
        		// "ana maria" is sent as ana%20maria here but as ana+maria in the Facebook and
        		// Google modes.
        		String encodedUser = URLEncoder.encode(user,"utf-8").replaceAll("\\+", "%20");
        		String encodedPassword = URLEncoder.encode(password,"utf-8").replaceAll("\\+", "%20");
        		urlStr = context.getResources().getString(R.string.loginWebservice) + "username=" + encodedUser + "&password=" + encodedPassword;
        	}
    		urlStr += "&deviceId=" + deviceId + "&model=" + deviceName;
            if (this.App.mavenID != null && !this.App.mavenID.isEmpty()){
                urlStr += "&mavenidinstall=" + this.App.mavenID;
            }
    		Log.d("MAVEN", "Login em " + context.getResources().getString(R.string.loginWebservice));
            url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            // Read timeout is 10 s and connect timeout 15 s; a timeout throws and ends in the
            // outer catch, which returns false.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.connect();
            try {
                in = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                String s = null;
                // Lines are joined with newlines and the result is trimmed, so a body of "1\n"
                // compares as "1".
                while ((s = bufferedReader.readLine()) != null) {
                    builder.append(s + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                try {
                    in.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
    
            String resp = builder.toString().trim();
            
            // Once a response has been read, userLogin is replaced, so in token mode the LoginUser
            // passed in is dropped even when the call returns false.
            userLogin = new LoginUser();
            if (byToken){
            	// In token mode, any non-empty body other than "null" in any case becomes the new
            	// token, which is saved and gives true.
            	if (!resp.isEmpty() && (!resp.equalsIgnoreCase("null"))){
                	Log.d("1291", "By token retornou novo token");
            		userLogin.setToken(resp);
            		App.saveLoginUser(userLogin);
            		if (userLogin.getToken() != null && !userLogin.getToken().isEmpty()){
						App.storeCookie(userLogin.getToken());
					}
            		return true;
            	} else {
                	Log.d("1291", "By token retornou null");
            		return false;
            	}
            } else {
            	// A body containing "logged" is parsed as JSON and succeeds only when logged is
            	// true; email and tipo are then copied from it.
            	if (resp.contains("logged")){
            		Log.d("maven", resp);
            		userLogin = LoginUser.getFromJson(resp);
            		if (userLogin != null && userLogin.getLogged() != null && userLogin.getLogged()){
            			email = userLogin.getEmail();
            			tipo = userLogin.getTipo();
                		App.saveLoginUser(userLogin);
                		if (userLogin.getToken() != null && !userLogin.getToken().isEmpty()){
							App.storeCookie(userLogin.getToken());
						}
            			return true;
            		} else {
            			return false;
            		}
            	} else if (resp.contains("1") || resp.contains("True") || resp.toLowerCase().contains("true")) {
            		return true;
            	} else {
            		return false;
            	}
            }
            
        } catch (Exception e) {
            // Any exception, including encoding, URL, network or JSON errors or a null user or
            // password, is logged and gives false.
            e.printStackTrace();
            Log.e("maven login", e.getMessage(), e);
            return false;
        }
    }

	public LoginUser getUserLogin() {
		return userLogin;
	}

	public void setUserLogin(LoginUser userLogin) {
		this.userLogin = userLogin;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public boolean isFacebook() {
		return facebook;
	}

	public void setFacebook(boolean facebook) {
		this.facebook = facebook;
	}

	public boolean isGoogle() {
		return google;
	}

	public void setGoogle(boolean google) {
		this.google = google;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
}

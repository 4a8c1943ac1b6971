/*
 * Bridges WebView JavaScript to native code: page scripts can call the two annotated methods, and
 * each forwards directly to the GameComm supplied at construction.
 */
package com.maven.mavenflip.util;

import android.webkit.JavascriptInterface;

public class GameInterface {

	GameComm gameComm;

	public GameInterface(GameComm gameComm) {
		this.gameComm = gameComm;
	}
	
	public interface GameComm {
		public void callGameOut();
		public void zoom(boolean zoomIn);
	}
	
	@JavascriptInterface
	public void callGameOut() {
		gameComm.callGameOut();
	}
	
	@JavascriptInterface
	public void zoom(boolean zoomIn) {
		gameComm.zoom(zoomIn);
	}

}

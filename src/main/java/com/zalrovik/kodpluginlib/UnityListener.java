/*
 * Declares the callbacks a host provides to this library: reporting results or errors, loading and
 * saving a boolean state array, purchasing, and prompting for input text.
 */
package com.zalrovik.kodpluginlib;

public interface UnityListener {
	public void sendUnityResult();
	public void sendUnityErrorMessage( String errorMessage);
	public String getStateString();
	public boolean[] getState();
	public void saveState(boolean [] state );
	public void purchaseChapter( int chapterIndex );
	public void refreshPurchase();
	public void RequestInputString( int code, String title, String message, String hint, 
			int limitSize, boolean cancelable );
	
}

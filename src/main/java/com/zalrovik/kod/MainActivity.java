/*
 * Hosts the Unity player and links it to Google Play in-app billing. On create, billing setup
 * starts and, once ready, an inventory query runs. Its listener collects the owned items and
 * passes them to refreshPurchase, which builds a seven-slot unlock array on a background thread,
 * hands it to the plug-in helper to store and then pushes the stored state to Unity. Unity calls
 * back through the UnityListener methods to buy an item by index, re-query, read the state or ask
 * for text input. Lifecycle events are forwarded to the same helper.
 */
package com.zalrovik.kod;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.zalrovik.kingofdetective.util.IabHelper;
import com.zalrovik.kingofdetective.util.IabResult;
import com.zalrovik.kingofdetective.util.Inventory;
import com.zalrovik.kingofdetective.util.Purchase;
import com.zalrovik.kodpluginlib.PlugInHelper;
import com.zalrovik.kodpluginlib.UnityListener;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class MainActivity extends UnityPlayerActivity implements UnityListener {

	public static final String TAG = "KOD";
	static String appId;
	static int ret_code;
	private PlugInHelper plugInHelper;
	
	/**
	 * Product IDs as the store knows them; each maps to one slot of the unlock array built in
	 * refreshPurchase and to one index in purchaseChapter.
	 */
	private static final String SKU_COMPLETE_EDITION = "complete_edition";
	private static final String SKU_FIRST_VOLUME = "first_volume";
	private static final String SKU_SECOND_VOLUME = "second_volume";
	private static final String SKU_THIRD_VOLUME = "third_volume";
	private static final String SKU_DLC_01 = "dlc_mini_case_01";
	private static final String SKU_DLC_02 = "dlc_mini_case_02";
	private static final String SKU_DLC_03 = "dlc_mini_case_03";
	
	/**
	 * Request code for the purchase flow; the billing helper uses it to recognize its own result
	 * when onActivityResult passes results on.
	 */
	private static final int RC_REQUEST = 10001;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Allows either landscape direction, and keeps the screen on while the window is visible.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
    	// Must exist before any billing callback can run, since complain, saveState and
    	// sendUnityResult all go through it.
    	plugInHelper = new PlugInHelper(this);
		
		String base64EncodedPublicKey = "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER";

        // Sanity checks on the public key and the package name
        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
        }
        if (getPackageName().startsWith("com.example")) {
            throw new RuntimeException("Please change the sample's package name! See README.");
        }
        
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // Setup runs asynchronously. On failure the result goes to Unity as an error message and
        // no inventory query is made. The null check before querying covers a helper that
        // onDestroy has already disposed.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Billing is set up, query the owned items
                if( mHelper != null )
                	mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
        
        plugInHelper.onCreate();
    }
    
    public void Crush() {
    	String str = null;
    	str.toString();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing and clearing the helper makes the billing listeners and onActivityResult
        // return early for any callback that arrives afterwards.
        if (mHelper != null) {
        	mHelper.dispose();
        	mHelper = null;
        }
        plugInHelper.onDestroy();
    }

    @Override
    protected void onResume() {
      super.onResume();
      plugInHelper.onResume();
    }
    
    @Override
    protected void onPause() {
      super.onPause();
      plugInHelper.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Lets the helper show an image when the activity receives a new intent that carries an
      // image URL.
      plugInHelper.checkNewIntent(intent);
    }
        
    /**
     * Accepts zero or more purchases and builds the unlock array from them alone; an empty call
     * saves every slot as locked, since a new boolean array starts all false.
     */
    public void refreshPurchase(Purchase... params) {
    	new AsyncTask<Purchase, Void, String>(){

			@Override
			protected String doInBackground(Purchase... params) {
				String packageName = getPackageName();
												
				// Slots 0 to 2 are the volumes, 3 is the complete edition and 4 to 6 are the three
				// DLCs, which is the same order as the indices in purchaseChapter.
				boolean chapterStateList[] = new boolean[7];
				
				boolean isNewDLC_02 = false;
				boolean isNewDLC_03 = false;
				
				for(Purchase purchase : params) {
					// A null entry, such as a purchase the finish listener received as null, is
					// skipped instead of failing on getSku.
					if( purchase == null ) continue;
					
					String productID = purchase.getSku();
					String holdingToken = purchase.getToken();
					                	                	
					int purchaseState = purchase.getPurchaseState();
					
					boolean isPurchased = false;
					
					// In Play billing a purchase state of 0 means purchased; any other state
					// writes false to the item's slot.
					if( purchaseState == 0 ) {			                	
						isPurchased = true;
					} 
					
					if( productID.equals(SKU_FIRST_VOLUME) ) {
						chapterStateList[0] = isPurchased;
					} else if( productID.equals(SKU_SECOND_VOLUME) ) {
						chapterStateList[1] = isPurchased;
					} else if( productID.equals(SKU_THIRD_VOLUME) ) {
						chapterStateList[2] = isPurchased;
					} else if( productID.equals(SKU_COMPLETE_EDITION) ) {
						chapterStateList[3] = isPurchased;
						
						// Complete editions bought up to these dates include the later DLCs
						isNewDLC_02 = purchase.getPurchaseTime() <= new GregorianCalendar(2014,8 - 1,5,0,0,0).getTimeInMillis();
						// GregorianCalendar months are zero-based, hence the minus one; each flag
						// is true when the purchase time in milliseconds is at or before its
						// cutoff.
						isNewDLC_03 = purchase.getPurchaseTime() <= new GregorianCalendar(2014,7 - 1,12,0,0,0).getTimeInMillis();
					} else if( productID.equals(SKU_DLC_01) ) {
						chapterStateList[4] = isPurchased;
					} else if( productID.equals(SKU_DLC_02) ) {
						chapterStateList[5] = isPurchased;
					} else if( productID.equals(SKU_DLC_03) ) {
						chapterStateList[6] = isPurchased;
					}
					
					// The OR runs after every purchase, not once at the end, so a later DLC entry
					// that overwrites its slot still keeps the grant. Example: complete edition
					// before both cutoffs, then dlc_mini_case_02 with state 1 sets slot 5 to
					// false, then false | true gives true.
					chapterStateList[5] |= isNewDLC_02;
					chapterStateList[6] |= isNewDLC_03;
				}
				
				// Runs on the background thread; the helper encrypts and stores the array, then
				// sendUnityResult posts the decrypted string to Unity through the helper's
				// main-thread handler.
				saveState(chapterStateList);
				sendUnityResult();
				return null;
			}

			@Override
            protected void onPostExecute(String msg) {
				
            }
		}.execute(params);
    }
    
    /**
     * On success only the new purchase is passed on, so the saved array has every other slot false
     * until the next full inventory query replaces it.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mHelper == null) return;
            
            if (result.isFailure() ) {
                complain("Error purchasing: " + result);
                return;
            }

            refreshPurchase(purchase);
        }
    };

    /**
     * Null after onDestroy; the listeners and onActivityResult test it before using billing.
     */
    private IabHelper mHelper;
    
    /**
     * Collects whichever of the seven known products the inventory holds, drops the absent ones,
     * and passes them in a single call so the saved array reflects every owned item at once.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

        	if (mHelper == null) return;
        	
            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            
            ArrayList<Purchase> purchaseList = new ArrayList<Purchase>();
            
            Purchase firstVolumePurchase = inventory.getPurchase(SKU_FIRST_VOLUME);
            Purchase secondVolumePurchase = inventory.getPurchase(SKU_SECOND_VOLUME);
            Purchase thirdVolumePurchase = inventory.getPurchase(SKU_THIRD_VOLUME);
            Purchase completePurchase = inventory.getPurchase(SKU_COMPLETE_EDITION);
            Purchase dlc01Purchase = inventory.getPurchase(SKU_DLC_01);
            Purchase dlc02Purchase = inventory.getPurchase(SKU_DLC_02);
            Purchase dlc03Purchase = inventory.getPurchase(SKU_DLC_03);
            
            if( firstVolumePurchase != null ) {
            	purchaseList.add( firstVolumePurchase );
            }
            if( secondVolumePurchase != null ) {
            	purchaseList.add( secondVolumePurchase );
            }
            if( thirdVolumePurchase != null ) {
            	purchaseList.add( thirdVolumePurchase );
            }

            if( completePurchase != null ) {
            	purchaseList.add( completePurchase );
            }
            
            if( dlc01Purchase != null ) {
            	purchaseList.add( dlc01Purchase );
            }            
            
            if( dlc02Purchase != null ) {
            	purchaseList.add( dlc02Purchase );
            }
            if( dlc03Purchase != null ) {
            	purchaseList.add( dlc03Purchase );
            }
            
            // refreshPurchase takes varargs, so the list is copied into an array of exactly the
            // collected size; when nothing is owned the array is empty.
            final int total = purchaseList.size();
            final Purchase purchases[] = new Purchase[total];
            for(int i=0;i<total;i++) {
            	purchases[i] = purchaseList.get(i);
            }
                 
            refreshPurchase(purchases);
        }
    };
    
    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread;
     * refreshPurchase() uses it to start queries there.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Errors go to Unity as a callback message rather than an on-screen dialog.
     */
    void complain(String message) {
    	sendUnityErrorMessage(message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }
    
    @Override
    public String getStateString() {
    	return this.plugInHelper.getStateString();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once the helper is disposed, no activity result is handled at all, not even by the
        // superclass.
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	@Override
	public void refreshPurchase() {		
		// The query is posted so it starts on the main thread; it reuses the inventory listener,
		// which rebuilds and replaces the whole saved state.
		mHandler.post( new Runnable(){
            @Override
            public void run() {
                        	
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });		
	}
	
	@Override
	public void purchaseChapter(int index) {
       String payload = "";
       
       String sku = null;
       
       if( index == 0 ) {
       	sku = SKU_FIRST_VOLUME;
       }else if( index == 1 ) {
       	sku = SKU_SECOND_VOLUME;
       }else if( index == 2 ) {
        sku = SKU_THIRD_VOLUME;
       }else if( index == 3 ) {
    	sku = SKU_COMPLETE_EDITION;
       }
       else if( index == 4 ) {
       	sku = SKU_DLC_01;
       }else if( index == 5 ) {
           sku = SKU_DLC_02;
       }else if( index == 6 ) {
           sku = SKU_DLC_03;
       }
       
       // Indices outside 0 to 6 leave sku null, and then no purchase flow starts.
       if( sku != null && sku.length() > 0 ) {
       	// The result comes back through onActivityResult under RC_REQUEST and then reaches
       	// mPurchaseFinishedListener.
       	mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
       }
	}
	
	@Override
	public void saveState(boolean[] chapterStateList) {
		// The helper keeps the array only in memory, encrypted, so it must be saved again after
		// the helper is recreated.
		this.plugInHelper.saveState(chapterStateList);
	}
	
	@Override
	public boolean[] getState() {
		return this.plugInHelper.getState();
	}
	
	@Override
	public void RequestInputString(final int code, final String title, final String desc, final String hint, final int limitSize, final boolean cancelable) {
		this.plugInHelper.RequestInputString(code, title, desc, hint, limitSize, cancelable);
	}
	
	@Override
	public void sendUnityResult() {
		this.plugInHelper.sendUnityResult();
	}

	@Override
	public void sendUnityErrorMessage(final String msg) {
		this.plugInHelper.sendUnityErrorMessage(msg);
	}	
}

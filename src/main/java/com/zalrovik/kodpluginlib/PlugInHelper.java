/*
 * Bridges the host activity and the Unity scene: it stores the unlock array, reports it and any
 * errors to the Unity object NativeBridge, opens text input dialogs, and shows an image named in
 * an incoming intent. saveState joins the array into a semicolon-separated string and encrypts it
 * with a new random AES key each time. getState, getStateString and sendUnityResult decrypt that
 * same pair of fields, so they return null until a save has succeeded. The state lives only in
 * this object's fields. Dialogs and Unity messages are posted through a handler bound to the
 * thread that constructed the helper.
 */
package com.zalrovik.kodpluginlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

public class PlugInHelper {
	/**
	 * Name of the Unity game object that receives every callback message.
	 */
	private static final String Android_Send = "NativeBridge";
	public static final String TAG = "KOD";
	/**
	 * Ciphertext paired with the key that produced it; a save replaces both, and a read needs both
	 * to be set.
	 */
	private byte tmpEncrypted[] = null;
	private Key tmpKey = null;
	private PushPlugIn pushPlugIn;
	private Handler mEventHandler = null;
	private Handler mErrorHandler = null;
	private Handler mDetectHandler = null;
	private Handler mEventCallbackHandler;
    private Activity mActivity;
    /**
     * Created in the constructor, so posted tasks run on the constructing thread; MainActivity
     * builds the helper in onCreate, that is, on the main thread.
     */
    private Handler mHandler;
        
    public PlugInHelper( Activity activity ) {
    	pushPlugIn = new PushPlugIn(activity);
    	mActivity = activity;
        mHandler = new Handler();
    }
    
    public void setEventCallbackHandler( Handler handler ) {
    	this.mEventCallbackHandler = handler;
    }
        
	public void onCreate() { }  
	
	private ProgressDialog mInitDialog = null;
	private Handler mInitHandler = new Handler();
		
	public void onDestroy() {
		if( mInitDialog != null && mInitDialog.isShowing() ) {
			mInitDialog.dismiss();
			mInitDialog = null;
		}
	}
	
	public void onPause() {        
	}

	public void onResume() {
		pushPlugIn.onResume();
	}
		
	/**
	 * Acts only when the intent has an imageUrl extra and the download produced a drawable;
	 * otherwise nothing is shown.
	 */
	public void checkNewIntent(Intent intent) {
		String url = intent.getStringExtra("imageUrl");
		if (url != null) {
			Drawable d = LoadImageFromWebOperations(url);
			if (d != null) {
				ImageView imageView = new ImageView(mActivity);
				imageView.setImageDrawable(d);
				
				AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);		
				alert.setView(imageView);
				alert.show();		
			}
		}
	}
	
	/**
	 * Reads the URL content as a stream and decodes it; any exception is printed and turned into
	 * null, which checkNewIntent treats as nothing to show.
	 */
	private Drawable LoadImageFromWebOperations(String url)
	{
	    try
	    {
	        InputStream is = (InputStream) new URL(url).getContent();
	        Drawable d = Drawable.createFromStream(is, "src name");
	        is.close();
	        return d;
	    }catch (Exception e) {
	    	System.out.println("Exc=" + e);
	        return null;
	    }
	}
	
	/**
	 * Example: {true, false, true} becomes "true;false;true", and an empty array becomes an empty
	 * string.
	 */
	public void saveState(boolean[] chapterStateList) {
		StringBuilder sb = new StringBuilder();
		
		boolean isFirst = true;
		for(boolean bOpen : chapterStateList ) {
			if( isFirst ) {
				sb.append( Boolean.toString(bOpen) );
				isFirst = false;
			} else {
			    sb.append( ";" ).append( Boolean.toString(bOpen) );
			}
		}
		
		String p = sb.toString();
									
		try {
			SecureRandom r = null;
			// From API 17 the SHA1PRNG generator is requested from the Crypto provider; if that
			// provider is missing, the exception is printed and r stays null.
			if( Build.VERSION.SDK_INT >= 17 ) {
				try {
					r = SecureRandom.getInstance("SHA1PRNG", "Crypto");
				} catch (NoSuchProviderException e) {
					e.printStackTrace();
				}
			} else {
				r = SecureRandom.getInstance("SHA1PRNG");
			}
			
			KeyGenerator generator = KeyGenerator.getInstance("AES");
		    generator.init(256, r);
		    // The previous key is dropped here, so the only readable ciphertext is the one written
		    // on the next line.
		    tmpKey = generator.generateKey();
		    
		    // Uses the provider's default mode and padding for AES; decryption names the same
		    // transformation, so the two sides agree.
		    Cipher enc_cipher = Cipher.getInstance("AES");
            enc_cipher.init(Cipher.ENCRYPT_MODE, tmpKey);
            tmpEncrypted = enc_cipher.doFinal(p.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}                                               	
	}
	
	private String getStateDecrypt() {
		String p = null;
		
		// Without a successful save both fields are null and the method returns null; decryption
		// failures also return null.
		if( tmpEncrypted != null && tmpKey != null ) {
			try {
				Cipher dec_cipher = Cipher.getInstance("AES");
				dec_cipher.init(Cipher.DECRYPT_MODE, tmpKey);
				byte[] decryptedMessageBytes = dec_cipher.doFinal(tmpEncrypted);
				p = new String(decryptedMessageBytes);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
		}										
		
		return p;
	}
	
	public boolean[] getState() {
		String p = getStateDecrypt();

		if( p != null ) {
			// Boolean.parseBoolean gives true only for "true", ignoring case, and the array has
			// one entry per saved value; seven when the activity saved it.
			String values[] = p.split(";");
							
			int length = values.length;	
			boolean returnVals[] = new boolean[length];
			
			for(int i=0;i<length;i++) {
				returnVals[i] = Boolean.parseBoolean( values[i] );
			}
						
			return returnVals;
		}
		
		// Null means nothing has been saved yet or decryption failed.
		return null;
	}
	
	public String getStateString() {
		return getStateDecrypt();
	}
	
    public void RequestInputString(final int code, final String title, final String msg, final String hint, final int limitSize, final boolean cancelable) {
    	mHandler.post( new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                final EditText edittext = new EditText(mActivity);
                edittext.setSingleLine();
                
                // The length filter stops input at limitSize characters.
                edittext.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(limitSize) });
                
                alert.setView(edittext);
                // Back presses and outside taps don't close the dialog, so it ends only through
                // its buttons: OK always, and Cancel only when cancelable is true.
                alert.setCancelable(false);
                
                if( title != null && title.length() > 0 ) {
                	alert.setTitle(title);
                }
                
                if( msg != null && msg.length() > 0 ) {
                	alert.setMessage(msg);
                }
                
                if( hint != null && hint.length() > 0 ) {
                	edittext.setHint(hint);
                }
                
                if( cancelable ) {
	                alert.setNegativeButton("취소", new DialogInterface.OnClickListener() {
	           	     public void onClick(DialogInterface dialog, int whichButton) {
	           	    	 // Cancel sends only the request code, for example "3".
	           	    	 String token = String.valueOf( code );                   
		                 UnityPlayer.UnitySendMessage(Android_Send, "CallbackInputStringCancel", token);
	           	       }
	           	     });
                }
                
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                         String token = edittext.getText().toString();
                        
                         // An empty entry falls back to the hint
                         if( token.length() == 0 && edittext.getHint() != null ) {
                        	 token = edittext.getHint().toString();
                         }                         
                         
                         // Prefixes the request code so Unity can match the answer to its request:
                         // code 3 with text abc gives "3;abc". Semicolons inside the text are sent
                         // as they are, so only the first one separates the code.
                         token = String.valueOf( code ) + ";" + token;
                         
                         UnityPlayer.UnitySendMessage(Android_Send, "CallbackInputString", token);
                       }
                     });
                
                alert.show();
            }
        });
    }
    
    public void sendUnityResult() {
    	mHandler.post( new Runnable() {
    		public void run() {
    	    	// Decrypts when the task runs, so Unity gets the state from the latest save
    	    	// finished by then, or null if there is none.
    	    	String value = getStateString();
    	        
                UnityPlayer.UnitySendMessage(Android_Send, "CallbackResult", value );
    		}
    	});
    }
    
    public void sendUnityErrorMessage(final String msg) {
    	// Posted through the same handler as the other callbacks, so messages reach Unity in the
    	// order they were requested.
    	mHandler.post( new Runnable() {
    		public void run() {
                UnityPlayer.UnitySendMessage(Android_Send, "CallbackErrorMsg", msg );
    		}
    	});
    }
}

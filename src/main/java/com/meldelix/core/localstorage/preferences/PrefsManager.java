/*
 * Wraps one SharedPreferences file in a process-wide enum singleton, giving typed getters and
 * setters that fall back to the caller's default until init and then setup have both run. init
 * must come first with a non-null Context, because setup opens the file only after init has stored
 * the application context. Each setter writes the value and then tells every registered listener
 * which key changed. The encrypted variants turn values into strings, encrypt them with AES/CBC
 * using an IV built from the key name, and store the Base64 text through setString; the decrypting
 * getters reverse these steps and parse the result.
 */
package com.meldelix.core.localstorage.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.meldelix.core.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A single enum constant gives one shared instance, so every caller sees the same file, flags and
 * listener set.
 */
public enum PrefsManager implements Prefs {
    INSTANCE;
    /**
     * Guarded by this instance's monitor in register, deregister and notify; setup clears it as
     * well.
     */
    private final Set<PrefsListener> mListeners	= new HashSet<PrefsListener>();
    private static final String LOG_TAG = "PrefsManager";

    private boolean mInitialized = false;
    private SharedPreferences mPrefs = null;
	private Context mContext;
	
	
	// Placeholder: the real 256-bit AES key goes here.
	private static final SecretKey AES_KEY = new SecretKeySpec( new byte[32], "AES" );

    @Override
	public void init(Context context)
	{
		// A null context is ignored, so the instance stays uninitialized and every call returns
		// defaults or does nothing.
		if( context != null )
		{
			// Keeping the application context rather than the given one stops the singleton from
			// holding on to a shorter-lived context.
			mContext = context.getApplicationContext();
			
			mInitialized = true;
		}
	}
    
    @Override
	public void setup(boolean wipeOnInstall, String tag)
	{
		if( mInitialized )
		{
			// A null tag falls back to "Prefs". When wipeOnInstall is true, mode 0 is passed,
			// otherwise the other constant. Calling setup again switches to another file.
			mPrefs = mContext.getSharedPreferences( tag != null ? tag : "Prefs", wipeOnInstall ? 0 : Context.MODE_WORLD_WRITEABLE );
			
			// Listeners registered before this call are dropped and must register again to hear
			// later changes.
			mListeners.clear();
		}
	}
    
    @Override
	public void setup(boolean wipeOnInstall)
	{
		setup( wipeOnInstall, "Prefs" );
	}
	
	@Override
	public int getInt(String key, int def)
	{
		// Reads need both init and setup; before that the caller's default is returned unchanged.
		if( mInitialized && mPrefs != null )
		{
			return mPrefs.getInt( key, def );
		}
		
		return def;
	}
	@Override
	public long getLong(String key, long def)
	{
		if( mInitialized && mPrefs != null )
		{
			return mPrefs.getLong( key, def );
		}
		
		return def;
	}
	@Override
	public float getFloat(String key, float def)
	{
		if( mInitialized && mPrefs != null )
		{
			return mPrefs.getFloat( key, def );
		}
		
		return def;
	}
	
	@Override
	public String getString(String key, String def)
	{
		if( mInitialized && mPrefs != null )
		{
			return mPrefs.getString( key, def );
		}
		
		return def;
	}
	
	@Override
	public boolean getBoolean(String key, boolean def)
	{
		if( mInitialized && mPrefs != null )
		{
			return mPrefs.getBoolean( key, def );
		}
		
		return def;
	}
	
	@Override
	public void setInt(String key, int value)
	{
		if( mInitialized && mPrefs != null )
		{
			SharedPreferences.Editor ed = mPrefs.edit();
			
			ed.putInt( key, value );
			
			// The edit goes through the compat helper instead of commit or apply being called here
			// directly.
			SharedPreferencesCompat.apply( ed );
			
			// Listeners run on the calling thread after the write is handed off, and only when the
			// guard above passed.
			notifyListeners( key );
		}
	}
	@Override
	public void setLong(String key, long value)
	{
		if( mInitialized && mPrefs != null )
		{
			SharedPreferences.Editor ed = mPrefs.edit();
			
			ed.putLong( key, value );
			
			SharedPreferencesCompat.apply( ed );
			
			notifyListeners( key );
		}
	}
	@Override
	public void setFloat(String key, float value)
	{
		if( mInitialized && mPrefs != null )
		{
			SharedPreferences.Editor ed = mPrefs.edit();
			
			ed.putFloat( key, value );
			
			SharedPreferencesCompat.apply( ed );
			
			notifyListeners( key );
		}
	}
	
	@Override
	public void setString(String key, String value)
	{
		if( mInitialized && mPrefs != null )
		{
			SharedPreferences.Editor ed = mPrefs.edit();
			
			ed.putString( key, value );
			
			SharedPreferencesCompat.apply( ed );
			
			notifyListeners( key );
		}
	}
	
	@Override
	public void setBoolean(String key, boolean value)
	{
		if( mInitialized && mPrefs != null )
		{
			SharedPreferences.Editor ed = mPrefs.edit();
			
			ed.putBoolean( key, value );
			
			SharedPreferencesCompat.apply( ed );
			
			notifyListeners( key );
		}
	}
	
	@Override
	public synchronized void registerListener(PrefsListener listener) 
	{
		mListeners.add( listener );
	}

	@Override
	public synchronized void deregisterListener(PrefsListener listener)
	{
		mListeners.remove( listener );
	}
	
	private synchronized void notifyListeners(String key)
	{
		// Iterating over a copy lets a listener register or deregister from inside onConfigChanged
		// without disturbing this loop.
		for( PrefsListener listener : new HashSet<PrefsListener>( mListeners ) )
		{
			listener.onConfigChanged( key );
		}
	}

	
	/**
	 * Builds a 16-byte IV from the key name by repeating it until it has at least 16 characters,
	 * then taking the first 16 bytes; e.g. "score" becomes "scorescorescorescore" and yields the
	 * bytes of "scorescorescores".
	 */
	private static byte[] getInitializationVector(String keyString)
	{
		StringBuilder tempString = new StringBuilder(keyString);
		while (tempString.length() < 16)
		{
			tempString.append(keyString);
		}
		
		// Uses the platform default charset, so the encrypt and decrypt paths must run with the
		// same charset to rebuild the same IV.
		byte [] bytes = tempString.toString().getBytes();
		byte [] array = new byte[16];
		int i = 0;
		for (byte b : bytes) {
		    if (i >= 16) {
		    	break;
		    }
		    array[i] = b;
		    i++;
		}
		
		return array;
	}
	
	/**
	 * Method used to store String values.
	 */
	@Override
	public void setEncryptedString( String key, String value ) {
		try {
			// The IV depends only on the key name, so the same key always gets the same IV, which
			// is what lets getDecryptedString rebuild it.
			byte [] iv = getInitializationVector( key );
			AlgorithmParameterSpec algParams = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			int mode = Cipher.ENCRYPT_MODE;
			cipher.init( mode, PrefsManager.AES_KEY, algParams );
			byte[] encryptedInt = cipher.doFinal(  value.getBytes() );
			encryptedInt.toString();
			// On API level 8 or lower nothing is written, and getDecryptedString likewise skips
			// decoding there.
			if( Build.VERSION.SDK_INT > 8 ) {
				// Stored under the same key, so listeners fire and a plain getString returns the
				// Base64 text; flag 0 is Base64.DEFAULT, which getDecryptedString also uses to
				// decode.
				this.setString( key, new String( Base64.encode( encryptedInt, 0 ) ) );
			}
		}
		catch( NoSuchPaddingException nspe ) {
			// Crypto failures are only logged; nothing is stored and the caller is not told.
			Log.e( LOG_TAG,  nspe.toString() + ": " + nspe.getMessage() );
		}
		catch( NoSuchAlgorithmException nsae ) {
			Log.e( LOG_TAG,  nsae.toString() + ": " + nsae.getMessage() );
		}
		catch ( InvalidKeyException ike ) {
			Log.e( LOG_TAG,  ike.toString() + ": " + ike.getMessage() );
		}
		catch ( IllegalBlockSizeException ibse ) {
			Log.e( LOG_TAG,  ibse.toString() + ": " + ibse.getMessage() );
		}
		catch ( BadPaddingException bpe ) {
			Log.e( LOG_TAG,  bpe.toString() + ": " + bpe.getMessage() );
		}
		catch ( InvalidAlgorithmParameterException iape ) {
			Log.e( LOG_TAG,  iape.toString() + ": " + iape.getMessage() );
		}
	}
	
	/**
	 * Method used to store int values.
	 */
	@Override
	public void setEncryptedInt( String key, int value ) {
		// Stored as its decimal text, e.g. 42 becomes "42" before encryption.
		this.setEncryptedString( key, String.valueOf( value ) );
	}
	
	/**
	 * Method used to store long values.
	 */
	@Override
	public void setEncryptedLong( String key, long value ) {
		this.setEncryptedString( key, String.valueOf( value ) );
	}
	
	/**
	 * Method used to store float values.
	 */
	@Override
	public void setEncryptedFloat( String key, float value ) {
		this.setEncryptedString( key, String.valueOf( value ) );
	}
	
	/**
	 * Method used to store boolean values.
	 */
	@Override
	public void setEncryptedBoolean( String key, boolean value ) {
		this.setEncryptedString( key, String.valueOf( value ) );
	}
	
	
	/**
	 * Method used to retrieve decrypted String values.
	 * @return def if not found, otherwise the stored value.
	 */
	@Override
	public String getDecryptedString( String key, String def ) {	
		try {
			byte [] iv = getInitializationVector( key );
			AlgorithmParameterSpec algParams = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			int mode = Cipher.DECRYPT_MODE;
			cipher.init( mode, PrefsManager.AES_KEY, algParams );
			// Return default value if not found...
			String encryptedValue = this.getString( key, def );
			// A stored value that matches def ignoring case is returned as def without being
			// decrypted.
			if( !def.equalsIgnoreCase( encryptedValue ) && ( Build.VERSION.SDK_INT > 8 ) ) {
				byte [] decryptedInt = cipher.doFinal( Base64.decode( encryptedValue.getBytes(), 0 ) );
				return new String( decryptedInt );
			}
		}
		catch( NoSuchPaddingException nspe ) {
			Log.e( LOG_TAG,  nspe.toString() + ": " + nspe.getMessage() );
		}
		catch( NoSuchAlgorithmException nsae ) {
			Log.e( LOG_TAG,  nsae.toString() + ": " + nsae.getMessage() );
		}
		catch ( InvalidKeyException ike ) {
			Log.e( LOG_TAG,  ike.toString() + ": " + ike.getMessage() );
		}
		catch ( IllegalBlockSizeException ibse ) {
			Log.e( LOG_TAG,  ibse.toString() + ": " + ibse.getMessage() );
		}
		catch ( BadPaddingException bpe ) {
			Log.e( LOG_TAG,  bpe.toString() + ": " + bpe.getMessage() );
		}
		catch ( InvalidAlgorithmParameterException iape ) {
			Log.e( LOG_TAG,  iape.toString() + ": " + iape.getMessage() );
		}
	
		// Reached when the value is missing, equals def, the API level is too low, or decryption
		// threw one of the caught exceptions.
		return def;
	}
	
	/**
	 * Method used to retrieve decrypted int values.
	 * @return def if not found, otherwise the stored value.
	 */
	@Override
	public int getDecryptedInt( String key, int def ) {
		try {
			// The default goes in as text, so a missing key gives e.g. "7", which parses back to
			// 7; stored text that is not a number is logged and def is returned.
			return Integer.parseInt( this.getDecryptedString( key, String.valueOf( def ) ) );
		}
		catch( NumberFormatException nfe ) {
			Log.e( LOG_TAG,  nfe.toString() + ": " + nfe.getMessage() );
		}
		
		return def;
	}
	
	/**
	 * Method used to retrieve decrypted long values.
	 * @return def if not found, otherwise the stored value.
	 */
	@Override
	public long getDecryptedLong( String key, long def ) {
		try {
			return Long.parseLong( this.getDecryptedString( key, String.valueOf( def ) ) );
		}
		catch( NumberFormatException nfe ) {
			Log.e( LOG_TAG,  nfe.toString() + ": " + nfe.getMessage() );
		}
		
		return def;
	}
	
	/**
	 * Method used to retrieve decrypted float values.
	 * @return def if not found, otherwise the stored value.
	 */
	@Override
	public float getDecryptedFloat( String key, float def ) {
		try {
			return Float.parseFloat( this.getDecryptedString( key, String.valueOf( def ) ) );
		}
		catch( NumberFormatException nfe ) {
			Log.e( LOG_TAG,  nfe.toString() + ": " + nfe.getMessage() );
		}
		
		return def;
	}
	
	/**
	 * Method used to retrieve decrypted boolean values.
	 * @return def if not found, otherwise the stored value.
	 */
	@Override
	public boolean getDecryptedBoolean( String key, boolean def ) {
		// parseBoolean returns true only for "true" ignoring case, so unreadable stored text gives
		// false rather than def.
		return Boolean.parseBoolean( this.getDecryptedString( key, String.valueOf( def ) ) );
	}
}

package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.core.Session;
import com.meldelix.sdk.economy.localstorage.GameConfigData;

import org.json.JSONObject;

/**
 * The economy's settings and session state for the running game: the game's ids, the player's
 * network identity and token, the server to talk to, the sync checkpoints and fetch dates, and
 * the game config the server sent. One shared instance (sharedConfiguration(), also reached as
 * getInstance()); onDestroy() drops it, so the next use starts from the defaults.
 */
public class EconomyConfiguration {

	/**
	 * How requests reach the server: the Meldelix API dispatcher (DapiRemoteService) or plain
	 * HTTP endpoints (HttpRemoteService).
	 */
	public enum NetworkMode {
		DAPI,
		HTTP
	}

	/**
	 * This is guarded by the class lock, which both sharedConfiguration() and onDestroy() take.
	 */
	private static EconomyConfiguration sInstance;

	private String mGameVersion;
	private int mGameId;
	private int mGameSkuId;
	private EconomyManager.InstallationSource mInstallationSource;
	private String mClientReceiptKey;
	private String mGooglePlayBase64EncodedPublicKey;

	private Economy.Snid mSnid;
	private String mSnuid;
	private String mToken;
	private String mSnuidSignature;
	private String mPlayerId;
	private String mZid;

	private Economy.Snid mOtherSnid;
	private String mOtherZid;
	private String mOtherPlayerId;
	private String mOtherToken;

	private Economy.Snid mTrackSnid;
	private int mTrackClientId;
	private String mPushNotificationContactToken;
	private String mIpAddress;

	private String mOverrideApiUrl;
	/**
	 * These are the defaults a new instance starts with, including the first one created after
	 * onDestroy().
	 */
	private NetworkMode mNetworkMode = NetworkMode.DAPI;
	private EconomyManager.TestEnvironment mTestEnvironment = EconomyManager.TestEnvironment.NONE;
	private boolean mDeveloperMode;
	private boolean mUseCurrentClientTime;
	private String mClientTime;

	/**
	 * -1 means no checkpoint yet. As a negative value it also keeps incrementCurrentCheckpoint()
	 * from advancing.
	 */
	private int mCurrentCheckpoint = -1;
	private int mLastSyncedCheckpoint = -1;
	private String mLastCatalogFetchDate;
	private String mLastGoodsFetchDate;
	private String mPlayerUpdatedAtTime;

	private GameConfigData mGameConfig;

	private EconomyConfiguration() {
	}

	/**
	 * Creation is lazy and under the same lock as onDestroy(), so a drop and a re-create cannot
	 * interleave.
	 */
	public static synchronized EconomyConfiguration sharedConfiguration() {
		if (sInstance == null) {
			sInstance = new EconomyConfiguration();
		}
		return sInstance;
	}

	public static EconomyConfiguration getInstance() {
		return sharedConfiguration();
	}

	/**
	 * This replaces only the five game fields, nulls included. Player, server and sync state are
	 * kept.
	 */
	public synchronized void initialize(String gameVersion, int gameId, int gameSkuId,
			EconomyManager.InstallationSource installationSource, String clientReceiptKey) {
		mGameVersion = gameVersion;
		mGameId = gameId;
		mGameSkuId = gameSkuId;
		mInstallationSource = installationSource;
		mClientReceiptKey = clientReceiptKey;
	}

	/**
	 * Drops the shared configuration; the next sharedConfiguration() starts from the defaults.
	 */
	public void onDestroy() {
		synchronized (EconomyConfiguration.class) {
			// Only the current shared instance clears it, so onDestroy() on an older instance
			// cannot drop a newer one. Code still holding this instance keeps its values, because
			// nothing here is reset.
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}

	// ---- game ----

	public String getGameVersion() {
		return mGameVersion;
	}

	public int getGameId() {
		return mGameId;
	}

	public int getGameSkuId() {
		return mGameSkuId;
	}

	public EconomyManager.InstallationSource getInstallationSource() {
		return mInstallationSource;
	}

	public String getClientReceiptKey() {
		return mClientReceiptKey;
	}

	public String getGooglePlayBase64EncodedPublicKey() {
		return mGooglePlayBase64EncodedPublicKey;
	}

	public void setGooglePlayBase64EncodedPublicKey(String key) {
		mGooglePlayBase64EncodedPublicKey = key;
	}

	/**
	 * @return the game config the server sent, or an empty one (all defaults) before that
	 */
	public synchronized GameConfigData getGameConfig() {
		if (mGameConfig == null) {
			// The empty config is created once and kept, so callers before setGameConfig() all get
			// the same object.
			mGameConfig = new GameConfigData(new JSONObject(), null);
		}
		return mGameConfig;
	}

	/**
	 * Passing null makes the next getGameConfig() build an empty config again.
	 */
	public synchronized void setGameConfig(GameConfigData gameConfig) {
		mGameConfig = gameConfig;
	}

	// ---- player ----

	/**
	 * Sets the player's social network identity. The key is the session token sent with each
	 * request; the signature is kept with it.
	 */
	public synchronized void setSnuidAndToken(Economy.Snid snid, String snuid, String snuidKey,
			String snuidSignature, String playerId) {
		// All five fields are replaced together, with no merging. snuidKey becomes the token.
		mSnid = snid;
		mSnuid = snuid;
		mToken = snuidKey;
		mSnuidSignature = snuidSignature;
		mPlayerId = playerId;
	}

	public Economy.Snid getSnid() {
		return mSnid;
	}

	public String getSnuid() {
		return mSnuid;
	}

	public String getToken() {
		return mToken;
	}

	public String getSnuidSignature() {
		return mSnuidSignature;
	}

	public String getPlayerId() {
		return mPlayerId;
	}

	public String getZid() {
		return mZid;
	}

	public void setZid(String zid) {
		mZid = zid;
	}

	/**
	 * @return the session of the player's network identity for Meldelix API calls, or null
	 *         before a network and token are set
	 */
	public synchronized Session getSession() {
		if (mSnid == null || mToken == null) {
			return null;
		}
		// The Snid's string form must be a decimal number, or Integer.parseInt throws
		// NumberFormatException. A new Session is built on each call, and the zid may still be
		// null here.
		return new Session(Integer.parseInt(mSnid.toString()), mZid, mSnuid, mToken, 0);
	}

	public synchronized void setOtherSnidZidPlayerIdAndToken(Economy.Snid snid, String zid, String playerId, String token) {
		// This is stored apart from the player's own identity, and setSnuidAndToken() does not
		// touch it.
		mOtherSnid = snid;
		mOtherZid = zid;
		mOtherPlayerId = playerId;
		mOtherToken = token;
	}

	public Economy.Snid getOtherSnid() {
		return mOtherSnid;
	}

	public String getOtherZid() {
		return mOtherZid;
	}

	public String getOtherPlayerId() {
		return mOtherPlayerId;
	}

	public String getOtherToken() {
		return mOtherToken;
	}

	// ---- tracking ----

	public Economy.Snid getTrackSnid() {
		return mTrackSnid;
	}

	public void setTrackSnid(Economy.Snid trackSnid) {
		mTrackSnid = trackSnid;
	}

	public int getTrackClientId() {
		return mTrackClientId;
	}

	public void setTrackClientId(int trackClientId) {
		mTrackClientId = trackClientId;
	}

	public String getPushNotificationContactToken() {
		return mPushNotificationContactToken;
	}

	public void setPushNotificationContactToken(String token) {
		mPushNotificationContactToken = token;
	}

	/**
	 * @return the device's IP address to report, or null when none is known
	 */
	public String getIpAddress() {
		return mIpAddress;
	}

	// ---- server ----

	public String getOverrideApiUrl() {
		return mOverrideApiUrl;
	}

	public void setOverrideApiUrl(String overrideApiUrl) {
		mOverrideApiUrl = overrideApiUrl;
	}

	public NetworkMode getNetworkMode() {
		return mNetworkMode;
	}

	public void setNetworkMode(NetworkMode networkMode) {
		mNetworkMode = networkMode;
	}

	public EconomyManager.TestEnvironment getTestEnvironment() {
		return mTestEnvironment;
	}

	public void setUseTestEnvironment(EconomyManager.TestEnvironment environment) {
		mTestEnvironment = environment;
	}

	public boolean isDeveloperMode() {
		return mDeveloperMode;
	}

	public void setUseDeveloperMode(boolean developerMode) {
		mDeveloperMode = developerMode;
	}

	public boolean shouldUseCurrentClientTime() {
		return mUseCurrentClientTime;
	}

	public void setUseCurrentClientTime(boolean useCurrentClientTime) {
		mUseCurrentClientTime = useCurrentClientTime;
	}

	/**
	 * @return the client time to report in developer mode: now when the current client time is
	 *         to be used, else the time the game set (or null)
	 */
	public String getClientTime() {
		// The flag is read at call time. While it is on, each call returns a fresh "now" and the
		// stored client time is ignored but kept.
		return mUseCurrentClientTime ? DateUtils.currentDateStringInISO8601() : mClientTime;
	}

	public void setClientTime(String clientTime) {
		mClientTime = clientTime;
	}

	// ---- sync state ----

	public synchronized int getCurrentCheckpoint() {
		return mCurrentCheckpoint;
	}

	public synchronized void setCurrentCheckpoint(int checkpoint) {
		mCurrentCheckpoint = checkpoint;
	}

	/**
	 * Advances the checkpoint for a new transaction. A negative checkpoint means multi-device
	 * sync is off; it stays negative.
	 *
	 * @return the checkpoint of the new transaction
	 */
	public synchronized int incrementCurrentCheckpoint() {
		// For example, 4 becomes 5 and 0 becomes 1, but -1 stays -1.
		if (mCurrentCheckpoint >= 0) {
			mCurrentCheckpoint++;
		}
		return mCurrentCheckpoint;
	}

	public synchronized int getLastSyncedCheckpoint() {
		return mLastSyncedCheckpoint;
	}

	public synchronized void setLastSyncedCheckpoint(int checkpoint) {
		mLastSyncedCheckpoint = checkpoint;
	}

	public String getLastCatalogFetchDate() {
		return mLastCatalogFetchDate;
	}

	public void setLastCatalogFetchDate(String date) {
		mLastCatalogFetchDate = date;
	}

	public String getLastGoodsFetchDate() {
		return mLastGoodsFetchDate;
	}

	public void setLastGoodsFetchDate(String date) {
		mLastGoodsFetchDate = date;
	}

	public String getPlayerUpdatedAtTime() {
		return mPlayerUpdatedAtTime;
	}

	public void setPlayerUpdatedAtTime(String time) {
		mPlayerUpdatedAtTime = time;
	}
}

/*
 * Runs one keybox action, either opening the device or a remote RTC update, on its own worker
 * thread. startAction checks the PIN and the idle state and starts the thread. run loads the
 * stored cookie and settings and calls connectAndCommunicate, which retries connect, performs the
 * start-connection handshake, runs the chosen action and sends a disconnect frame. Each request is
 * built in the shared frameBuffer by beginFrame plus a builder; sendAndReceive then sends it
 * (encrypted once `encrypted` is set), reads the reply into the same buffer, decrypts it and
 * checks it. Three Timer watchdogs set timeout flags that resolveResult turns into error codes,
 * and subclasses supply the transport through the abstract connect, transmit, readFrame,
 * isConnected and cancel.
 */
package com.sydavo.ble;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/*package*/ abstract class KeyboxTask implements Runnable {
	/**
	 * Returns true only for the seven listed codes. sendCookieList keeps going to the next cookie
	 * while the reply is one of these; any other reply ends the loop.
	 */
	protected static boolean isRecoverableError(int errorCode)
	{
		switch (errorCode) {
			case 36902:
			case 36906:
			case 36982:
			case 36984:
			case 36985:
			case 36986:
			case 36989:
				{
					return true;
				}
			default:
				{
					return false;
				}
		}
	}

	// watchdog timeouts in milliseconds
    protected long connectTimeoutMs = 60000;

	/**
	 * Delay before the send watchdog fires. It is rearmed for every sendFrame call.
	 */
	protected int sendTimeoutMs = 30000;
	protected Timer sendWatchdog;
	/**
	 * Delay before the receive watchdog fires. It is rearmed for every receiveFrame call.
	 */
	protected int receiveTimeoutMs = 30000;
	protected Timer receiveWatchdog;
	protected Timer connectWatchdog;


	/**
	 * run sets this to true. While it is true, runActionProtocol sends the challenge response and
	 * the cookie list before the page data.
	 */
	protected boolean cookiesEnabled;
	/**
	 * Counts failed connect attempts in connectAndCommunicate. It sets the back-off delay and is
	 * copied to sessionSummary.connectRetries when run ends.
	 */
	protected int connectTries;
	protected int maxConnectTries = 5;
	/**
	 * These three flags are set from the watchdog timer threads, not the worker. resolveResult and
	 * checkAbort read them to replace a step's result with a timeout code.
	 */
	protected boolean connectTimedOut;
	protected boolean receiveTimedOut;
	protected boolean sendTimedOut;
	protected boolean aborted;

	/**
	 * The reply's first byte that verifyFrame treats as an error acknowledgement. beginFrame sets
	 * it equal to command, so a matching reply with a nonzero second byte is reported as an error.
	 */
	protected int errorAckCommand;

	/**
	 * Read from the type-0 cookie at the start of run. logActionResult writes it as the key serial
	 * of the result record.
	 */
	protected long cardTime;
	protected long cardTimeOffset;
	protected boolean timeAdjustAllowed;
	protected boolean trustedTime;
	protected int keyboxVersion;

	/**
	 * The command byte of the frame being sent. verifyFrame requires the reply's first byte to
	 * equal this value or errorAckCommand.
	 */
	protected int command;
	/**
	 * run sets this to 0. sendPageData returns at once for any value at or below 0.
	 */
	protected int pageCount;
	/**
	 * Once true, sendFrame encrypts and receiveFrame decrypts every frame. It is turned on by
	 * parseStartConnectionReply in mode 6 and by parseConnectReply in mode 4.
	 */
	protected boolean encrypted;
	protected Thread worker;
	protected ArrayList<TrCookie> authCookies;
	protected String pinCode;
	/**
	 * Sixteen bytes computed by sendEncryptedKey and copied into the challenge-response frame.
	 */
	protected byte[] challenge = new byte[16];
	/**
	 * Written by the SyncClient callback thread before it calls safeNotify. The worker reads it
	 * only after safeWait returns.
	 */
	private byte[] rtcCookie;
	private long rtcCookieTime;
	/**
	 * The 16-byte session key. encryptFrame and decryptFrame XOR it with ENCRYPTION_KEY_TEXT to
	 * get the cipher key, so a null value here cannot be used once encryption is on.
	 */
	protected byte[] kPin;
	protected int action;
	protected int actionStep = 0;
	/**
	 * Cookie bytes extracted from the authorization cookies. Mode 6 needs exactly 18 of them, and
	 * they are sent in the start-connection and auth frames.
	 */
	protected byte[] authKey;
	/**
	 * Read from offset 2 of the connect reply. buildKeyboxKey puts it in front of a 12-byte token.
	 */
	protected long boxSeed;
	/**
	 * Filled from the start-connection reply. It seeds iv and, through a byte sum, the key
	 * derivation in sendEncryptedKey.
	 */
	protected final byte[] deviceNonce = new byte[16];
	protected int lastError;

	/**
	 * One buffer holds both the outgoing frame and the reply. The reply overwrites the request, so
	 * a reply must be parsed before the next beginFrame reuses the buffer.
	 */
	protected final byte[] frameBuffer = new byte[2048];
	protected int frameKind;
	/**
	 * Number of valid bytes in frameBuffer. verifyFrame treats -1 as its own error, separate from
	 * a frame shorter than 2 bytes.
	 */
	protected int frameLength = 0;
	protected int state = 0;
	protected int phase = 0;
	protected VarintReader replyReader;
	protected int pendingCount;
	protected byte[] kPinEncrypted;

    /**
     * Collects this run's results and is handed to the listener when run ends. resetSessionState
     * clears it at the start of each run.
     */
    protected final SessionSummary sessionSummary = new SessionSummary();
	/**
	 * Returns latitude, longitude, accuracy and fix time, in that order, as doubles. It returns
	 * null when there is no location source or the source has no fix.
	 */
	private double[] getLocationFix() {
        if (locationSource != null) {
            Location location = locationSource.getLocation();
            if (location != null) {
                return new double[]{
                        location.getLatitude(),
                        location.getLongitude(),
                        location.getAccuracy(),
                        location.getTime()
                };
            }
        }
		return null;
	}

	/**
	 * Works out the clock correction in sixteenths of a minute, the host time minus the keybox
	 * session time, and clamps it to ±127. For example, a host ten minutes ahead gives 10×16 = 160
	 * ticks, which clamps to 127. sessionSummary.rate then becomes 127×60/16 = 476.25. When
	 * trustedTime is false the method returns 0 and rate stays 0.
	 */
	private byte computeTicksToAdjust(long cardTime) {

		sessionSummary.rate = 0;

	    byte clockTicksToAdjust = 0;
		if (trustedTime) {
	        // Trusted key time
	        double secondsDiff = (sessionSummary.lastReadTime - cardTime) / (float)1000;
	        double minutesDiff = secondsDiff / 60.0;           // Not accurate at short times because relies on seconds

	        long hostTicks = (long)(sessionSummary.lastReadTime / 1000.0F / 60.0F * 16.0F);
	        long cardTicks = (long)(cardTime / 1000.0F / 60.0F * 16.0F);
	        long ticksDiff = hostTicks - cardTicks;

	        // Clamps to the range a signed byte can carry, [-127, 127], before the value is
	        // written into the challenge-response frame.
	        clockTicksToAdjust = (int)ticksDiff <= 127 ? ((int)ticksDiff<-127?-127:(byte)ticksDiff) : 127;
			sessionSummary.rate = (clockTicksToAdjust * 60.0F / 16.0F);

	        Logger.logInfo(getClass(), "calculateTicksToAdjust", String.format(Locale.getDefault(), "utcPhone: %s, utcBox: %s, secondsDiff %f, minutesDiff: %f, ticksDiff: %d",
	                DateUtils.formatUtcMillis(sessionSummary.lastReadTime), DateUtils.formatUtcMillis(cardTime), secondsDiff, minutesDiff, ticksDiff));
	    }

	    Logger.logInfo(getClass(), "calculateTicksToAdjust", String.format(Locale.getDefault(), "TrustKeyTime: %d, ClockTicksToAdjust: %d, self.sessionSummary.adjustedTicks %f",
	            trustedTime?1:0, clockTicksToAdjust, sessionSummary.rate));

	    return clockTicksToAdjust;
	}
	/**
	 * Posts the operation to the Android main looper, so callbacks run on the UI thread and not on
	 * the worker or timer threads. A failure to post is logged and swallowed.
	 */
	private void runOnMainThread(Runnable operation) {
		try {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(operation);
		}
		catch (Exception e) {
			logException("runOnMainThread", e);
		}
	}
	/**
	 * Tries connect up to maxConnectTries times (5 by default). Before each try except the first
	 * it sleeps 500 ms times connectTries: 500, 1000, 1500 and 2000 ms. checkAbort runs before
	 * every try, so an abort or a connect-watchdog timeout ends the loop with its code. After
	 * connecting, it runs the handshake and then the action. The disconnect result is ignored, so
	 * the action's result is returned.
	 */
	private int connectAndCommunicate()
    {
		connectTries = 0;
		int status;
		while(true) {
			// A connect timeout from the previous try shows up here as a nonzero status and stops
			// further retries.
			status = checkAbort(0);
			if (status != 0) {
				Logger.logInfo(getClass(), "connectAndCommunicate", "Bailing out of connect loop, tries:  " + connectTries + ", returnCode: " + StringUtils.toHex8(status));
				return status;
			}
			if (connectTries > 0) {
				long interval = (500 * connectTries);
				Logger.logInfo(getClass(), "connectAndCommunicate", "Sleeping " + interval + " millis before reconnecting");
				safeSleep("connectAndCommunicate", interval);
			}
			setState(STATE_CONNNECT);
			startConnectWatchdog();
			status = connect();
			Logger.logInfo(getClass(), "connectAndCommunicate", "Connect try " + connectTries + " returned " + StringUtils.toHex8(status));
			cancelConnectWatchdog();
			if (status == 0) {
				Logger.logInfo(getClass(), "connectAndCommunicate", "Bailing out of connect loop becuase we've successfully connected.");
				break;
			}
			connectTries++;
			if (connectTries >= maxConnectTries) {
				break;
			}
		}
		if (status != 0)
			return status;

		sessionSummary.connectTime = System.currentTimeMillis();
		setState(STATE_BEGIN_COMMUNICATION);

		int result = beginKeyboxCommunication();
		if (result != 0)
			return result;

		setState(STATE_EXECUTE_ACTION);
		// An action other than the two handled here leaves result at the 0 returned by the
		// handshake.
		switch (action) {
			case ACTION_OPEN:
				result = runActionProtocol();
				break;
			case ACTION_UPDATE_RTC:
				result = runRemoteRtcUpdate();
				break;
		}

        // The disconnect is only reached after a successful handshake. A failed handshake returns
        // earlier without sending it.
        setState(STATE_END_COMMUNICATION);

        endKeyboxCommunication();

        return result;
    }
	/**
	 * Returns 39677 when the owner id is -1. prepareStartConnectionCommand treats that code as
	 * "fall back to mode 4" rather than as a failure. authKey is taken from the full cookie list
	 * before any replacement, so when the request carries a details cookie, only the list sent
	 * later by sendCookieList is cut down to that one cookie.
	 */
	protected int loadAuthorizationCookies(long keyboxSn, long rootSn) {
		if (rootSn == -1) {
			return resolveResult(39677);
		}
		authCookies = TrFrameworkDatabase.getInstance().getAuthenticationCookies(rootSn, keyboxSn);
		if (authCookies == null) {
			return resolveResult(39443);
		}
		for (TrCookie c : authCookies) {
			Logger.logInfo(getClass(), "loadAuthorizationCookies", c.toDetailString());
		}
		authKey = TrFrameworkDatabase.getInstance().extractCookieBytes(authCookies);
		if (authKey == null) {
			return resolveResult(39459);
		}
		TrCookie pp = request.getDetails();
		if (pp != null) {
			authCookies.clear();
			authCookies.add(pp);
		}
		return resolveResult(0);
	}
	/**
	 * Every action except ACTION_UPDATE_RTC needs a PIN of 1 to 12 characters. A null or empty PIN
	 * gives 39432, one longer than 12 gives 39433, and a task that is not idle gives 39434. On
	 * success it starts the worker thread and returns 0 straight away; the outcome reaches the
	 * listener through notifyActionFinished.
	 */
	protected int startAction(Permission request, String pinCode, int action) {
		if (needsPin(action)) {
			if (pinCode != null) {
				if (pinCode.length() <= 0) {
					return 39432;
				}
			}
			else {
				return 39432;
			}
			if (pinCode.length() > 12) {
				return 39433;
			}
		}
		if (state != STATE_IDLE) {
			return 39434;
		}
		this.request = request;
		this.pinCode = pinCode;
		this.actionStep = 0;
		this.action = action;
		this.worker = new Thread(this, actionName(action));
        Logger.logInfo(getClass(), "startAction", "Thread.activeCount=" + Thread.activeCount());
		this.worker.start();
		return 0;
	}
	protected ResultListener listener;
	protected Permission request;
	/**
	 * Blocks the calling thread on this object's monitor until safeNotify or a watchdog calls
	 * notify. An interrupt stores the exception and returns resolveResult(errorCode); otherwise it
	 * returns resolveResult(0), so a timeout flag set while waiting still comes back as an error.
	 */
	protected int safeWait(String caller, int errorCode) {
		try {
			Logger.logInfo(getClass(), "safeWait", caller + ", currentState: " + Thread.currentThread().getState());
			synchronized (this) {
				wait();
			}
		}
		catch (InterruptedException e) {
			sessionSummary.error = e;
			Logger.logError(getClass(), "safeNotify", caller, e);
			return resolveResult(errorCode);
		}
		return resolveResult(0);
	}
	public KeyboxTask(ResultListener listener) {
		this.listener = listener;
	}
	protected boolean needsPin(int action) {
		return action != KeyboxTask.ACTION_UPDATE_RTC;
	}
	/**
	 * The running IV shared by encryption and decryption. parseStartConnectionReply seeds it from
	 * deviceNonce.
	 */
	protected final byte[] iv = new byte[16];
	/**
	 * ivOut holds a copy of iv taken before each outgoing encryption, and ivIn holds one taken
	 * before each incoming decryption.
	 */
	protected final byte[] ivOut = new byte[16];
	protected final byte[] ivIn = new byte[16];
	/**
	 * Handshake order: start-connection frame and reply, certificate frame and reply. For
	 * ACTION_OPEN it then sends the keybox auth frame, parses the connect reply and computes the
	 * challenge locally. It starts in mode 6; if the start frame is answered with 36907 or 36904,
	 * it rebuilds the frame in mode 4 and tries once more.
	 */
	protected int beginKeyboxCommunication() {
		if (isConnected()) {
			int status = connect();
			if (status != 0)
				return status;
		}
		// prepareStartConnectionCommand may still lower this to 4 when keys are missing or the
		// wrong size.
		connectionMode = 6; // fully encrypted mode
		int status = prepareStartConnectionCommand();
		if (status != 0)
			return status;
		status = sendAndReceive();
		if (status == 36907 || status == 36904)
		{
			Logger.logInfo(getClass(), "beginKeyboxCommuncation", "Failing over to connection mode 4");
			connectionMode = 4;
			status = prepareStartConnectionCommand();
			if (status != 0)
				return status;
			status = sendAndReceive();
		}
		if (status != 0)
			return status;

		status = parseStartConnectionReply();
		if (status != 0)
			return status;
		status = sendCertificate();
		if (status != 0)
			return status;
		status = sendAndReceive();
		if (status != 0)
			return status;
		if (action == KeyboxTask.ACTION_OPEN) {
			status = sendKeyboxAuth();
			if (status != 0)
				return status;
			status = sendAndReceive();
			if (status != 0)
				return status;
			status = parseConnectReply();
			if (status != 0)
				return status;
			// This step only computes the challenge. The challenge is sent later by
			// sendChallengeResponse inside runActionProtocol.
			status = sendEncryptedKey();
			if (status != 0)
				return status;
		}
		return resolveResult(0);
	}
	/**
	 * Either 6 or 4. In mode 6 the start frame carries keys, encryption starts right after the
	 * start reply, and the whole frame is encrypted. In mode 4 encryption starts after the connect
	 * reply and the first byte stays in the clear.
	 */
	protected int connectionMode = 4;
	/**
	 * Builds frame 48 with the mode as a varint. In mode 6 it appends the 16-byte encrypted KPin
	 * and the 18-byte auth key. Each of the three size checks can switch the mode to 4 on its own,
	 * and then no key bytes are appended. An unknown system code (39677) forces mode 4; any other
	 * cookie error is returned.
	 */
	protected final int prepareStartConnectionCommand() {
		int result = loadAuthorizationCookies(request.getSerialNumberLong(), request.getOwnerId());
		if (result == 39677) {
			Logger.logInfo(getClass(), "prepareStartConnectionCommand", "System Code not known, can't use fully encrypted mode.");
			kPin = null;
			connectionMode = 4;
		}
		else if (result != 0) {
			return result;
		}
		if (connectionMode == 6)
		{
			kPin = TrFrameworkDatabase.getInstance().getKpinToken();
			if (kPin == null || kPin.length != 16) {
				Logger.logInfo(getClass(), "prepareStartConnectionCommand", "KPin is not 16 bytes, can't use fully encrypted mode.");
				kPin = null;
				connectionMode = 4;
			}
			if (authKey == null || authKey.length != 18)
			{
				Logger.logInfo(getClass(), "prepareStartConnectionCommand", "Encryption key is not 18 bytes, can't use fully encrypted mode.");
				kPin = null;
				connectionMode = 4;
			}
			kPinEncrypted = TrFrameworkDatabase.getInstance().getKeyboxCookieBytes();
			if (kPinEncrypted == null || kPinEncrypted.length != 16)
			{
				Logger.logInfo(getClass(), "prepareStartConnectionCommand", "KPin Encrypted is not 16 bytes, can't use fully encrypted mode.");
				kPin = null;
				connectionMode = 4;
			}
		}
		beginFrame(48);
		frameKind = 50;
		frameLength += ByteUtil.writeVarint(frameBuffer, frameLength, connectionMode);
		if (connectionMode == 6) {
			frameLength += ByteUtil.copyBytes(kPinEncrypted, 0, frameBuffer, frameLength, kPinEncrypted.length);
			frameLength += ByteUtil.copyBytes(authKey, 0, frameBuffer, frameLength, authKey.length);
		}
		return resolveResult(0);
	}
	/**
	 * Frame 49 carries the data of the type-0 cookie unchanged. If there is no such cookie it
	 * returns 39435, which does not pass through resolveResult.
	 */
	protected final int sendCertificate() {
		beginFrame(49);
		TrCookie cookie = TrFrameworkDatabase.getInstance().findCookieByType(0);
		if (cookie == null)
			return 39435;
		byte[] certificate = cookie.getData();
		int written = ByteUtil.copyBytes(certificate, 0, frameBuffer, frameLength, certificate.length);
		frameLength += written;
		return resolveResult(0);
	}
	/**
	 * Frame 50 carries the type-1 cookie data followed by authKey. Cookies are loaded here only if
	 * nothing loaded them earlier in the session.
	 */
	protected final int sendKeyboxAuth() {
		beginFrame(50);
		frameKind = 6;
		byte[] kCook = TrFrameworkDatabase.getInstance().getCookieData(1);
		if (kCook == null) {
			return resolveResult(39435);
		}
		if (authCookies == null)
		{
			int result = loadAuthorizationCookies(sessionSummary.rxBytes, sessionSummary.lastUpdate);
			if (result != 0) {
				return result;
			}
		}
		frameLength += ByteUtil.copyBytes(kCook, 0, frameBuffer, frameLength, kCook.length);
		frameLength += ByteUtil.copyBytes(authKey, 0, frameBuffer, frameLength, authKey.length);
		return resolveResult(0);
	}
	/**
	 * Accepts only a reply of exactly 50 bytes. It reads the firmware version from byte 4 and
	 * numbers from offsets 5 and 9, decodes a varint-style field at offset 17, copies
	 * sessionSummary.buffer after it, and takes the 16-byte nonce last. Firmware 4 and above take
	 * the session time from readSerial; older firmware takes it from the decoded field.
	 */
	protected final int parseStartConnectionReply() {
		if (frameLength != 50)
			return resolveResult(39430);
		int firmwareVersion = ByteUtil.readByte(frameBuffer, 4);
		// The firmware version is stored in lastError. useLegacyDisconnect later compares it with
		// 4.
		sessionSummary.lastError = firmwareVersion;
		sessionSummary.rxBytes = ByteUtil.readNumber(1, frameBuffer, 5);
		sessionSummary.lastUpdate = ByteUtil.readNumber(1, frameBuffer, 9);
		int offset = 17;
		offset += sessionSummary.timing.decode(frameBuffer, offset);
		offset += ByteUtil.copyBytes(frameBuffer, offset, sessionSummary.buffer, 0, sessionSummary.buffer.length);
		if (firmwareVersion >= 4)
			sessionSummary.readSerial();
		else
			sessionSummary.serialNumber = sessionSummary.timing.value();
		ByteUtil.copyBytes(frameBuffer, offset, deviceNonce, 0, deviceNonce.length);
		// Later encryption and decryption start from the nonce as the IV, so this copy must come
		// before encrypted is turned on.
		ByteUtil.copyBytes(deviceNonce, 0, iv, 0, deviceNonce.length);
		Logger.logInfo(getClass(), "parseStartConnectionReply", "KEYBOX SESSION TIME: " + DateUtils.formatUtcMillis(sessionSummary.serialNumber) + ", battery: " + sessionSummary.readHeaderInt() + ", fwVersion: " + firmwareVersion);

		sessionSummary.lastReadTime = System.currentTimeMillis();

		if (connectionMode == 6)
			encrypted = true;

		rtcCookie = null;
		rtcCookieTime = 0;
		return resolveResult(0);
	}
	/**
	 * Accepts only a 6-byte reply. It reads boxSeed from offset 2, and in mode 4 this is the point
	 * where frame encryption starts.
	 */
	protected final int parseConnectReply() {
		int result = 0;
		if (frameLength != 6)
			result = 39430;
		else {
			boxSeed = ByteUtil.readNumber(1, frameBuffer, 2);
			if (connectionMode == 4)
				encrypted = true;
		}
		return resolveResult(result);
	}
	/**
	 * With at least 8 bytes it takes the reference time from a varint at offset 2. With at least
	 * 12 bytes it replaces that with a long at offset 8. For example, a 10-byte reply keeps the
	 * varint value, while a 12-byte reply uses the long. Shorter replies are accepted and leave
	 * lastTxTime unchanged.
	 */
	protected final int parseObtainKeyExecute() {
		if (frameLength - 2 >= 6) {
			VarintReader reader = new VarintReader();
			reader.decode(frameBuffer, 2);
			sessionSummary.lastTxTime = reader.value();
			if (frameLength - 8 >= 4) {
				sessionSummary.lastTxTime = ByteUtil.readLong(frameBuffer, 8);
			}
			Logger.logInfo(getClass(), "parseObtainKeyExecute", "Broker Reference Time: " + DateUtils.formatLocalMillis(sessionSummary.lastTxTime));
		}
		return resolveResult(0);
	}
	/**
	 * Builds the 16-byte challenge from the nonce, KPin and PIN without sending anything. It sums
	 * the signed bytes of the nonce and kPin and keeps the low 7 bits as the derivation seed; for
	 * example, a sum of -3 gives -3 & 0x7F = 125. The derived key is then XORed byte by byte with
	 * kPin and with a payload holding a 0 varint, the PIN length and the PIN text.
	 */
	protected final int sendEncryptedKey() {
		if (kPin == null) {
			kPin = buildKeyboxKey();
		}
		if (kPin == null)
			return resolveResult(39431);
		int offset = 0;
		int seed = 0;
		byte[] s = deviceNonce;
		for (byte item: s)
			seed += item;
		for (byte item: kPin)
			seed += item;

		byte[] keySchedule = ByteUtil.deriveKey(deviceNonce, seed & 0x7F);

		byte[] payload = new byte[16];
		offset += ByteUtil.writeVarint(payload, offset, 0);
		offset += ByteUtil.writeVarint(payload, offset, pinCode.length());
		// startAction limits the PIN to 12 characters, which fits within the 14 bytes allowed
		// here.
		ByteUtil.writeString(payload, offset, pinCode, payload.length - 2);

		for(int i = 0; i < deviceNonce.length;i++)
		{
			keySchedule[i] ^= (byte)kPin[i];
			keySchedule[i] ^= (byte)payload[i];
		}
		System.arraycopy(keySchedule, 0, challenge, 0, challenge.length);
		return resolveResult(0);
	}

	/**
	 * Any earlier receive timer is cancelled, then a one-shot timer is scheduled. If it fires
	 * before receiveFrame cancels it, it sets receiveTimedOut, runs onCleanup and wakes a thread
	 * waiting on this object, all on the timer thread.
	 */
	protected void startReceiveWatchdog() {
		final KeyboxTask self = this;
		TimerTask handler = new TimerTask() {
			@Override
			public void run() {
				try {
					Logger.logInfo(getClass(), "receiveWatchdogTimer.run", "Recieve Timeout Triggered, ending keybox operation");
					receiveTimedOut = true;
					onCleanup();
					synchronized (self) {
						self.notify();
					}
				}
				catch (Exception e) {
					logException("receiveWatchdogTimer.run", e);
				}
			}
		};
		cancelReceiveWatchdog();
		this.receiveWatchdog = new Timer();
		this.receiveWatchdog.schedule(handler, this.receiveTimeoutMs);
	}
	/**
	 * The field is cleared even if cancel throws, so the next start creates a fresh Timer.
	 */
	protected void cancelReceiveWatchdog() {
		try {
			if (this.receiveWatchdog != null) {
				this.receiveWatchdog.cancel();
			}
		}
		catch(Exception e) {
			logException("cancelReceiveWatchdog", e);
		}
		finally {
			this.receiveWatchdog = null;
		}
	}
	/**
	 * Same pattern as the receive watchdog, guarding sendFrame with sendTimedOut.
	 */
	protected void startSendWatchdog() {
		final KeyboxTask self = this;
		TimerTask handler = new TimerTask() {
			@Override
			public void run() {
				try {
					sendTimedOut = true;
					onCleanup();
					synchronized (self) {
						self.notify();
					}
				}
				catch (Exception e) {
					logException("startSendWatchdog.run", e);
				}
			}
		};
		cancelSendWatchdog();
		this.sendWatchdog = new Timer();
		this.sendWatchdog.schedule(handler, this.sendTimeoutMs);
	}
	protected void cancelSendWatchdog() {
		try {
			if (this.sendWatchdog != null)
				this.sendWatchdog.cancel();
		}
		catch(Exception e) {
			logException("cancelSendWatchdog", e);
		}
		finally {
			this.sendWatchdog = null;
		}
	}
	/**
	 * Same pattern for connect. The flag set here makes checkAbort stop the retry loop in
	 * connectAndCommunicate.
	 */
	protected void startConnectWatchdog() {
		final KeyboxTask self = this;
		TimerTask handler = new TimerTask() {
			@Override
			public void run() {
				try {
					Logger.logInfo(getClass(), "handleConnectionTimeout", "");
					connectTimedOut = true;
					onCleanup();
					synchronized (self) {
						self.safeNotify("connectWatchdog");
					}
				}
				catch (Exception e) {
					logException("discoverConnectTimer.run", e);
				}
			}
		};
		cancelConnectWatchdog();
		this.connectWatchdog = new Timer();
		this.connectWatchdog.schedule(handler, this.connectTimeoutMs);
	}
	protected void cancelConnectWatchdog() {
		try {
			if (this.connectWatchdog != null)
				this.connectWatchdog.cancel();
		}
		catch(Exception e) {
			logException("cancelConnectWatchdog", e);
		}
		finally {
			this.connectWatchdog = null;
		}
	}
	/**
	 * Frame 74 holds the 16-byte challenge, four bytes the method itself does not fill, and the
	 * clock-tick adjustment as a varint.
	 */
	protected final int sendChallengeResponse(byte clockTicksToAdjust) {
		beginFrame(74);
		frameLength += ByteUtil.copyBytes(challenge, 0, frameBuffer, frameLength, challenge.length);
		frameLength += 4;
		frameLength += ByteUtil.writeVarint(frameBuffer, frameLength, clockTicksToAdjust);
		return resolveResult(0);
	}
	/**
	 * First requests the device status through readStatus, then asks for each page. A reply of
	 * 36990 ends paging early as success. A reply of 36904 to an interleaved request repeats the
	 * same page without interleaving, and interleaving stays off for every later page. For
	 * example, if page 0 gets 36904, i goes back to 0 and page 0 is requested again, still with
	 * the reset flag set.
	 */
	protected int sendPageData(int pageCount, boolean trackActivity) {
		if (pageCount <= 0) {
			return resolveResult(0);
		}
		readStatus();
		boolean doInterleaved = true;
		for(int i = 0; i < pageCount; i++)
		{
			int result = sendPageRequest(0, i == 0, doInterleaved);
			if (result != 0) {
				return result;
			}
			result = sendAndReceive();
			if (result == 36990)
				return resolveResult(0);
			// retry the same page without interleaving
			if (doInterleaved && result == 36904) {
				doInterleaved = false;
				i--;
				continue;
			}
			if (result != 0) {
				return result;
			}
			// Only replies that succeeded are stored as tracking records.
			saveTrackingRecord(trackActivity);
		}
		return resolveResult(0);
	}
	/**
	 * Frame 83: audit cookie, reset flag (1 only for the first page) and, when interleaving, a
	 * trailing 1.
	 */
	protected final int sendPageRequest(int auditCookie, boolean resetTable, boolean doInterleaved) {
		beginFrame(83);
		frameKind = 48;
		frameLength += ByteUtil.writeVarint(frameBuffer, frameLength, auditCookie);
		frameLength += ByteUtil.writeVarint(frameBuffer, frameLength, resetTable ? 1 : 0);
		if (doInterleaved) {
			frameLength += ByteUtil.writeVarint(frameBuffer, frameLength, 1);
		}
		return resolveResult(0);
	}

	protected void setState(int state) {
		if (this.state != state) {
			this.state = state;
		}
	}
	protected void setPhase(int phase) {
		if (this.phase != phase) {
			this.phase = phase;
		}
	}

	/**
	 * Synchronized on this object. Exceptions from the listener are logged instead of passed on to
	 * the caller.
	 */
	protected synchronized void notifyDeviceDiscovered(AdvertisementData data) {
		try {
			if (this.listener != null) {
				this.listener.onAdvertisement(data);
			}
		}
		catch(Exception e) {
			logException("notifyDeviceDiscovered", e);
		}

	}
	/**
	 * Called from run's finally block on the worker thread; the listener is not moved to the main
	 * thread.
	 */
	protected void notifyActionFinished(SessionSummary summary) {
		try {
			if (this.listener != null) {
				this.listener.onSummary(summary);
			}
		}
		catch (Exception e) {
			logException("notifyActionFinished", e);
		}
	}
	/**
	 * Delivers the error on the main looper. A null callback sends nothing.
	 */
	protected final void notifyError(final SyncError error, final Framework.CompletionCallback callback) {
		if (callback != null) {
			try {
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						try {
							callback.onComplete(error);
						}
						catch (Exception e) {
							logException("notifyErrorDelegate.run", e);
						}
					}
				});
			}
			catch (Exception e) {
				logException("notifyErrorDelegate", e);
			}
		}
	}
    protected abstract void setErrorHandler(Framework.CompletionCallback handler);
	protected LocationProvider locationSource;
	public void setLocationSource(LocationProvider source) {
		this.locationSource = source;
	}
	/**
	 * Sends each authorization cookie in its own frame 75 and stops at the first reply that
	 * isRecoverableError does not list. It returns the last reply code, or 39679 if the list is
	 * empty. For example, 36902 then 0 returns 0 after two cookies, while three recoverable
	 * replies in a row return the third code.
	 */
	protected int sendCookieList() {
		int returnCode = 39679;
		for(TrCookie cookie: authCookies) {
			int result = sendRaw(cookie.getData());
			if (result != 0) {
				return result;
			}
			returnCode = sendAndReceive();
			if (!isRecoverableError(returnCode))
				break;
		}
		return returnCode;
	}
	/**
	 * Order: clock adjustment from the session time read at connect, challenge response, cookie
	 * list, page data, then a bare frame 76 whose reply parseObtainKeyExecute reads. Any nonzero
	 * step result stops the protocol and is returned.
	 */
	protected int runActionProtocol() {
		int result;

		byte clockTicksToAdjust = computeTicksToAdjust(sessionSummary.serialNumber);
		if (cookiesEnabled) {
			result = sendChallengeResponse(clockTicksToAdjust);
			if (result != 0)
				return result;
			result = sendAndReceive();
			if (result != 0)
				return result;
			result = sendCookieList();
			if (result != 0)
				return result;
		}
		result = sendPageData(pageCount, true);
		if (result != 0)
			return result;
		result = beginFrame(76);
		if (result != 0) {
			return result;
		}
		result = sendAndReceive();
		if (result != 0) {
			return result;
		}
		result = parseObtainKeyExecute();
		if (result != 0) {
			return result;
		}
		return resolveResult(0);
	}
	/**
	 * Runs on the worker thread started by startAction. Without a type-0 cookie it returns 39435
	 * without connecting. Any exception becomes 39679. The finally block always cancels the
	 * watchdogs, records the summary, logs the result, notifies the listener and clears the action
	 * fields.
	 */
	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		int result = 39679;
		try {
			Logger.logInfo(getClass(), "run", "ThreadHashCode=" + Thread.currentThread().hashCode()+", Name="+Thread.currentThread().getName());
			resetSessionState();
			sessionSummary.startTime = startTime;
			sessionSummary.detail = UUID.randomUUID().toString();
			byte[] cookie = TrFrameworkDatabase.getInstance().getCookieData(0);
			if (cookie != null) {
				this.cardTime = TrCookie.readSerialNumber(cookie);
				this.cardTimeOffset = TrCookie.readSystemCode(cookie);
				this.pageCount = 0;
				this.trustedTime = TrFrameworkDatabase.getInstance().isTrustKeyTime();
				this.timeAdjustAllowed = TrFrameworkDatabase.getInstance().hasKeyboxFlag();
				this.keyboxVersion = TrFrameworkDatabase.getInstance().getKeyboxLevel();
				// A stored service timeout replaces the 60-second default connect timeout for this
				// and later runs.
				Long serviceTimeout = TrFrameworkDatabase.getInstance().getKeyboxTimeout();
                if (serviceTimeout != null) {
                    this.connectTimeoutMs = serviceTimeout;
                }
				this.connectionMode = 6;
				this.cookiesEnabled = true;
				this.encrypted = false;
				result = connectAndCommunicate();
			}
			else {
				result = 39435;
			}
		}
		catch(Exception e) {
			sessionSummary.error = e;
			sessionSummary.exitState = this.state;
			result = resolveResult(39679);
			logException("run", e);
		}
		finally {
			cancelConnectWatchdog();
			cancelSendWatchdog();
			cancelReceiveWatchdog();
			setState(STATE_DISCONNECT);
			onCleanup();
			// Set directly back to idle so that startAction accepts the next action.
			this.state = STATE_IDLE;
			sessionSummary.action = this.action;
			sessionSummary.exitCode = result;
			sessionSummary.endTime = System.currentTimeMillis();
			sessionSummary.connectRetries = this.connectTries;
			Logger.logInfo(getClass(), "run", sessionSummary.toString());
			logActionResult(result);
			notifyActionFinished(sessionSummary);
			resetActionState();
		}
	}
	/**
	 * Reads a 4-byte status from offset 8 of the reply only when both the send and the reply
	 * succeed. It always returns resolveResult(0), so a failed status read does not stop the
	 * paging that follows.
	 */
	protected int readStatus() {
		if (sendDeviceState(true, true) == 0) {
			if (sendAndReceive() == 0) {
				sessionSummary.rawStatus = ByteUtil.readInt(frameBuffer, 8);
			}
		}
		return resolveResult(0);
	}
	/**
	 * Unknown values fall back to the decimal number. stateName below works the same way.
	 */
	public static String actionName(int action) {
		switch (action) {
			case ACTION_OPEN:
			{
				return "Open Device";
			}
			case ACTION_UPDATE_RTC:
			{
				return "Remote RTC Update";
			}
		}
		return String.valueOf(action);
	}
	public static String stateName(int state) {
		switch (state) {
			case STATE_IDLE:
			{
				return "IDLE";
			}
			case STATE_DISCOVERY:
			{
				return "DISCOVERY";
			}
			case STATE_CONNNECT:
			{
				return "CONNECT";
			}
			case STATE_BEGIN_COMMUNICATION:
			{
				return "BEGIN_COMMUNICATION";
			}
			case STATE_EXECUTE_ACTION:
			{
				return "EXECUTE_ACTION";
			}
			case STATE_END_COMMUNICATION:
			{
				return "END_COMMUNICATION";
			}
			case STATE_DISCONNECT:
			{
				return "DISCONNECT";
			}
			case STATE_DELAY_BOX_OPEN:
			{
				return "STATE_DELAY_BOX_OPEN";
			}
		}
		return String.valueOf(state);
	}

	/**
	 * Wakes one thread blocked in safeWait. Exceptions are logged and swallowed.
	 */
	protected void safeNotify(String caller) {
        try {
            Logger.logInfo(getClass(), "safeNotify", caller + ", currentState: " + Thread.currentThread().getState());
            synchronized (this) {
                this.notify();
            }
        }
        catch (Exception e) {
                logException("safeNotify", e);
        }
	}
	/**
	 * An interrupted sleep is logged and the caller carries on.
	 */
	protected void safeSleep(String caller, long ms) {
        try {
            Logger.logInfo(getClass(), "safeSleep", caller + ", currentState: " + Thread.currentThread().getState());
            Thread.sleep(ms);
        }
        catch (Exception e) {
            logException("safeSleep", e);
        }
	}
	protected void logException(String callingMethod, Exception e) {
		String detail = "Action=" + actionName(this.action) + ", State=" + stateName(this.state) + ", Command=" + Integer.toHexString(this.command).toUpperCase();
		Logger.logError(getClass(), callingMethod, detail, e);
	}
	protected static final int ACTION_UPDATE_RTC = 0x10;
	protected void onCleanup() {}
	/**
	 * Checks in a fixed order: abort, then send, receive and connect timeout. For example, with
	 * both receiveTimedOut and connectTimedOut set, the result is 39442. The step's own result is
	 * returned only when no flag is set.
	 */
	protected int resolveResult(int result) {
		if (aborted) {
			return 39678;
		}
		else if (sendTimedOut)
		{
			return 39448;
		}
		else if(receiveTimedOut)
		{
			return 39442;
		}
		else if(connectTimedOut)
		{
			return 39457;
		}
		else
			return result;
	}
	/**
	 * Reads the operation code at byte 2, treats 9 as 11, and stores a record only for 0, 1 and
	 * 11. The key serial comes from offset 3 and the activity timestamp from the varint at offset
	 * 8. The holder string starts one byte past that varint and is read for up to 33 bytes; for a
	 * 2-byte varint, that is offset 11.
	 */
	protected void saveTrackingRecord(boolean withIdentity) {
		int code = ByteUtil.readByte(frameBuffer, 2);
		if (code == 9) {
			code = 11;
		}
		switch(code) {
			case 0:
			case 11:
			case 1: {
				long cardSerialNumber = ByteUtil.readNumber(1, frameBuffer, 3);
				VarintReader reader = new VarintReader();
		        int offset = 8 + reader.decode(frameBuffer, 8) + 1;
				String holderInfo = ByteUtil.readString(frameBuffer, offset, 33);
		        TrackingRecord record = new TrackingRecord();
		        record.setDeviceSerial(sessionSummary.rxBytes);
		        record.setKeySerial(cardSerialNumber);
		        record.setKeyTimestamp(System.currentTimeMillis());
		        record.setKeyholderInfo(holderInfo);
		        record.setOperationCode(code);
				record.setActivityTimestamp(reader.value());
		        record.setDownloadType(1);
		        TrFrameworkDatabase.getInstance().insert(TrackingRecord.class, record);
				break;
			}
		}
	}
	/**
	 * Decrypts the first frameLength bytes of frameBuffer in place, and frameLength takes the
	 * length of the decrypted result.
	 */
	protected void decryptIncoming() {
		ByteUtil.copyBytes(iv, 0, ivIn, 0, iv.length);
		ByteUtil.copyBytes(ivIn, 0, iv, 0, ivIn.length);

		byte[] decryptBuffer = new byte[frameLength];
		ByteUtil.copyBytes(frameBuffer, 0, decryptBuffer, 0, decryptBuffer.length);

		byte[] temp = decryptFrame(decryptBuffer, true);

		frameLength = temp.length;
		ByteUtil.copyBytes(temp, 0, frameBuffer, 0, temp.length);
	}
	/**
	 * The cipher key is kPin XORed with the first 16 bytes of ENCRYPTION_KEY_TEXT. In mode 6 the
	 * whole frame is encrypted. In mode 4 the first byte is copied through in the clear, and a
	 * frame of one byte or less is returned unchanged.
	 */
	protected byte[] encryptFrame(byte[] inputString, boolean hasFrameByte) {
		int encryptedOffset;
		if (connectionMode == 6) {
			hasFrameByte = false;
		}
		if (hasFrameByte && inputString.length <= 1)
			return inputString;
		byte[] result = new byte[inputString.length];
		if (hasFrameByte) {
			result[0] = inputString[0];
			encryptedOffset = 1;

		}
		else {
			encryptedOffset = 0;
		}
		byte[] keyBytes = new byte[kPin.length];
		ByteUtil.copyBytes(kPin, 0, keyBytes, 0, keyBytes.length);
		byte[] encryptBytes = StringUtils.toLatin1Bytes(ENCRYPTION_KEY_TEXT);
		for(int i = 0; i < 16; i++)
		{
			keyBytes[i] ^=  (byte)encryptBytes[i];
		}
		byte[] keyResult = new byte[16];

		ByteUtil.copyBytes(keyBytes, 0, keyResult, 0, keyResult.length);
		byte[] temp;
		if (hasFrameByte) {
			temp = new byte[inputString.length - 1];
			ByteUtil.copyBytes(inputString, 1, temp, 0, temp.length);
		}
		else {
			temp = new byte[inputString.length];
			ByteUtil.copyBytes(inputString, 0, temp, 0, temp.length);
		}
		String before = StringUtils.toHexString(iv);
		byte[] encrypted = Encryptor.encrypt(keyResult, iv, temp, temp.length);

		Logger.logInfo(getClass(), "encryptFrame", String.format(Locale.getDefault(), "ivBefore: %s, ivAfter: %s, plain: %s, encrypted: %s",
				before,
				StringUtils.toHexString(iv),
				StringUtils.toHexString(temp),
				StringUtils.toHexString(encrypted)));

		ByteUtil.copyBytes(encrypted, 0, result, encryptedOffset, encrypted.length);
		return result;
	}
	/**
	 * In mode 4 the incoming bytes go through encryptFrame, keeping the first byte in the clear.
	 * In mode 6 all bytes are decrypted with the same derived key, and input of one byte or less
	 * is returned unchanged.
	 */
	protected byte[] decryptFrame(byte[] inputString, boolean hasFrameByte)
	{
		if (connectionMode == 4)
			return encryptFrame(inputString, hasFrameByte);
		if (inputString.length <= 1)
			return inputString;
		byte[] result = new byte[inputString.length];
		byte[] keyBytes = new byte[kPin.length];
		ByteUtil.copyBytes(kPin, 0, keyBytes, 0, keyBytes.length);

		byte[] encryptBytes = StringUtils.toLatin1Bytes(ENCRYPTION_KEY_TEXT);
		for(int i = 0; i < 16; i++)
		{
			keyBytes[i] ^=  (byte)encryptBytes[i];
		}
		byte[] keyTemp = new byte[16];

		ByteUtil.copyBytes(keyBytes, 0, keyTemp, 0, keyTemp.length);

		byte[] temp = new byte[inputString.length];

		ByteUtil.copyBytes(inputString, 0, temp, 0, temp.length);
		String before = StringUtils.toHexString(iv);
		byte[] decrypted = Encryptor.decrypt(keyTemp, iv, temp, temp.length);
		Logger.logInfo(getClass(), "decryptFrame", String.format(Locale.getDefault(), "ivBefore: %s, ivAfter: %s, encrypted: %s, decrypted: %s",
				before,
				StringUtils.toHexString(iv),
				StringUtils.toHexString(temp),
				StringUtils.toHexString(decrypted)));
		ByteUtil.copyBytes(decrypted, 0, result, 0, decrypted.length);
		return result;
	}

	/**
	 * Returns null when there is no stored token. A 16-byte token fills the key as it is; a
	 * 12-byte token is placed after the 4 bytes written from boxSeed, so boxSeed must already be
	 * read from the connect reply.
	 */
	public final byte[] buildKeyboxKey() {
		byte[] kPinToken = TrFrameworkDatabase.getInstance().getKpinToken();
		if (kPinToken == null)
			return null;
		byte[] key = new byte[16];
		int offset = 0;
		// a 12 byte token is prefixed with the box seed
		if (kPinToken.length == 12) {
			ByteUtil.writeNumber(1, key, 0, boxSeed);
			offset = 4;
		}
		ByteUtil.copyBytes(kPinToken, 0, key, offset, kPinToken.length);
		return key;
	}

	protected static final int ACTION_OPEN = 0;
	private int runRemoteRtcUpdate() {
		return sendRemoteRtcUpdate();
	}
	/**
	 * Asks SyncClient for an RTC update cookie tied to the device nonce, then blocks in safeWait
	 * until the callback calls safeNotify. Without a cookie it returns 39461. Otherwise the cookie
	 * bytes become the whole frame, with no command varint written in front, while command is set
	 * to 73 so verifyFrame expects a reply starting with 73.
	 */
	protected int sendRemoteRtcUpdate() {
		rtcCookie = null;
		rtcCookieTime = 0;
		SyncClient.getInstance().downloadRtcUpdateCookie(deviceNonce, request.getSerialNumber(), new SyncClient.RtcCookieCallback() {
			@Override
			public void onComplete(SyncError error, byte[] rtcCookie, long serialNumber) {
				if (error == null) {
					KeyboxTask.this.rtcCookie = rtcCookie;
					KeyboxTask.this.rtcCookieTime = serialNumber;
				}
				safeNotify("downloadRtcUpdateCookie.onComplete");
			}

		});
		int result = safeWait("remoteUpdateRtc", 0);
		if (result != 0)
			return result;
		if (rtcCookie == null)
			return 39461;
		frameLength = 0;
		command = 73;
		sessionSummary.attemptCount = command;
		errorAckCommand = command;
		frameKind = 2;
		frameLength += ByteUtil.copyBytes(rtcCookie, 0, frameBuffer, 0, rtcCookie.length);
		result = sendAndReceive();
		if (result != 0)
			return result;
		// On success the session time in the summary becomes the time returned with the cookie.
		sessionSummary.serialNumber = rtcCookieTime;
		return resolveResult(result);
	}
	/**
	 * Clears the per-run keys, nonce, challenge and flags at the start of run, so values from an
	 * earlier run are not reused.
	 */
	protected void resetSessionState() {
		this.command = -1;
		this.errorAckCommand = -1;
		this.aborted = false;
		this.receiveTimedOut = false;
		this.connectTimedOut = false;
		ByteUtil.clearBytes(this.challenge, 0, this.challenge.length);
		this.lastError = -1;
		this.boxSeed = -1L;
		ByteUtil.clearBytes(this.deviceNonce, 0, this.deviceNonce.length);
		this.sessionSummary.reset();
		this.authCookies = null;
		this.replyReader = null;
		this.pendingCount = 0;
		this.kPin = null;
		this.kPinEncrypted = null;
		this.authKey = null;

	}
	/**
	 * pinCode is set to an empty string, not null.
	 */
	protected void resetActionState() {
		this.pinCode = "";
		this.actionStep = -1;
		this.action = -1;
	}
	protected static final int STATE_DELAY_BOX_OPEN = 7;
	protected static final int STATE_IDLE = 0;
	protected static final int STATE_DISCOVERY = 1;
	protected static final int STATE_CONNNECT = 2;
	protected static final int STATE_BEGIN_COMMUNICATION = 3;
	protected static final int STATE_EXECUTE_ACTION = 4;
	protected static final int STATE_END_COMMUNICATION = 5;
	protected static final int STATE_DISCONNECT = 6;
	protected abstract void cancel();
	protected abstract int connect();
	protected abstract boolean isConnected();
	protected abstract int transmit();
	/**
	 * Looks only at the abort and connect-timeout flags, which are the two that matter before a
	 * connection exists.
	 */
	protected int checkAbort(int result) {
		if (this.aborted) {
			return 39678;
		}
		else if (this.connectTimedOut) {
			return 39457;
		}
		else {
			return result;
		}
	}
	protected abstract int readFrame();
	/**
	 * Starts a new frame at offset 0 with the command as a varint. The disconnect command 53 does
	 * not overwrite attemptCount, so the summary keeps the last command the action actually sent.
	 */
	protected final int beginFrame(int command) {
		frameLength = 0;
		this.command = command;
		if (this.command != 53)
			sessionSummary.attemptCount = this.command;
		this.errorAckCommand = command;
		frameKind = 2;
		frameLength += ByteUtil.writeVarint(frameBuffer, frameLength, command);
		return resolveResult(0);
	}

	/**
	 * Firmware below version 4 gets the disconnect frame without waiting for a reply. Newer
	 * firmware expects and checks a reply.
	 */
	protected int endKeyboxCommunication() {
		int result = beginFrame(53);
		if (result != 0)
			return result;
		if (useLegacyDisconnect())
		{
			Logger.logInfo(getClass(), "endKeyboxCommunication", "Using Legacy Disconnect, Send 0x35 command and don't wait for a response");
			return sendFrame();
		}
		else
		{
			Logger.logInfo(getClass(), "endKeyboxCommunication", "Using New Disconnect, Send 0x35 command and expect a response");
			return sendAndReceive();
		}
	}
    /**
     * lastError holds the firmware version stored by parseStartConnectionReply.
     */
    protected boolean useLegacyDisconnect() {
        return sessionSummary.lastError < 4;
    }



	/**
	 * Maps a failure code to a tracking operation code. For example, 39457, the connect-timeout
	 * code from resolveResult, becomes 34, and any code not listed becomes 40.
	 */
	protected final int toLogCode(int errorCode) {
		switch (errorCode){
			case 39457: {
				return 34;
			}
			case 39447: {
				return 35;
			}
			case 36903:
			case 36982:
			case 36983:
			case 36984:
			case 36985:
			case 36986:
			case 36989: {
				return 36;
			}
			case 36940:
				{
				return 37;
				}

			case 36992: {
				return 39;
			}
			case 36977:
			case 36978:
			case 36979: {
				return 38;
			}
			default: {
				return 40;
			}
		}
	}
	/**
	 * Returns -1 for an unknown action, and logActionResult then writes no record.
	 */
	protected final int toTrackingCode(int action) {
		switch (action) {
			case ACTION_OPEN: {
				return 0;
			}
			case ACTION_UPDATE_RTC: {
				return 48;
			}
		}
		return -1;
	}
	/**
	 * Success records the action's tracking code and failure records the mapped log code. When the
	 * summary gives no device serial, it falls back to the request's serial and uses the key
	 * timestamp as the activity time. The record is stored and also logged as JSON, and any
	 * exception is logged and swallowed.
	 */
	protected void logActionResult(int errorCode) {
		try {
			int code = errorCode == 0 ? toTrackingCode(this.action) : toLogCode(errorCode);
			if (code != -1) {
                TrackingRecord record = new TrackingRecord();
                record.setOperationCode(code);
                record.fromPacket(sessionSummary);
                record.setKeySerial(cardTime);
                record.setKeyTimestamp(System.currentTimeMillis());
                if (record.getDeviceSerial() == null || record.getDeviceSerial() == 0){
                    record.setDeviceSerial(request.getSerialNumberLong());
                    record.setActivityTimestamp(record.getKeyTimestamp());
                }
				double[] location = getLocationFix();
				if (location != null) {
					record.setLatitude(location[0]);
					record.setLongitude(location[1]);
					record.setLocationAccuracy(location[2]);
					record.setLocationTimestamp((long) location[3]);
				}
                TrFrameworkDatabase.getInstance().insert(TrackingRecord.class, record);
				String action = actionName(this.action);
				String recordJson = record.toJson(false).toString();
				TrFrameworkDatabase.getInstance().logEntry("TRTracking",  action, 0L, sessionSummary.rxBytes, recordJson, record.getLogTag());
			}
		}
		catch (Exception e) {
			logException("logAction", e);
		}
	}

	/**
	 * Checks the reply's first byte against command or errorAckCommand. A matching byte with a
	 * nonzero second byte is an error; for example, command 0x4C answered with 4C 05 gives 5 +
	 * 36864 = 36869. Any other first byte gives 39427.
	 */
	protected int verifyFrame() {
		Logger.logInfo(getClass(), "verifyFrame", StringUtils.toHexRange(frameBuffer, 0, frameLength));

		if (frameLength == -1)
		{
			return resolveResult(39441);
		}
		if (frameLength < 2) {
			return resolveResult(39426);
		}
		int ackByte = ByteUtil.readByte(frameBuffer, 0);
		if (ackByte == this.command || ackByte == this.errorAckCommand) {
			int errorNumber = ByteUtil.readByte(frameBuffer, 1);
			if (ackByte == this.errorAckCommand && errorNumber != 0) {
				// firmware error codes are reported offset by 0x9000
				return resolveResult(errorNumber + 36864);
			}
		}
		else {
			Logger.logInfo(getClass(), "verifyFrame", "Expected ack byte to be commandId: " + StringUtils.toHex8(this.command) + ", or ackErrorId: " + StringUtils.toHex8(this.errorAckCommand) + ", but got " + StringUtils.toHex8(ackByte));
			return resolveResult(39427);
		}
		return resolveResult(0);
	}

	/**
	 * Frame 72 holds one flag varint: bit 1 set when trustKeyTime is true and bit 2 when
	 * crossBoxAuditing is true.
	 */
	protected final int sendDeviceState(boolean trustKeyTime, boolean crossBoxAuditing) {
		beginFrame(72);
		frameKind = crossBoxAuditing ? 9 : 8;
		int flags = ByteUtil.setBit(ByteUtil.setBit(0, 1, trustKeyTime), 2, crossBoxAuditing);
		frameLength += ByteUtil.writeVarint(frameBuffer, frameLength, (byte)flags);
		return resolveResult(0);
	}
	/**
	 * Frame 75 followed by the given bytes unchanged.
	 */
	protected final int sendRaw(byte[] data) {
		beginFrame(75);
		frameLength += ByteUtil.copyBytes(data, 0, frameBuffer, frameLength, data.length);
		return resolveResult(0);
	}
	/**
	 * Encrypts the built frame in place when encryption is on, then transmits it while the send
	 * watchdog runs. An exception gives 39429. The watchdog is always cancelled and the phase
	 * reset, even on failure.
	 */
	protected int sendFrame() {
		try {
			setPhase(PHASE_TRANSMISSION);
			startSendWatchdog();
			if (this.encrypted) {
				Logger.logInfo(getClass(), "sendFrame", "Pre-Encrypted TX: " + StringUtils.toHexRange(frameBuffer, 0, frameLength));
				ByteUtil.copyBytes(iv, 0, ivOut, 0, iv.length);

				byte[] encryptBuffer = new byte[frameLength];
				ByteUtil.copyBytes(frameBuffer, 0, encryptBuffer, 0, encryptBuffer.length);

				byte[] result = encryptFrame(encryptBuffer, true);

				frameLength = result.length;
				ByteUtil.copyBytes(result, 0, frameBuffer, 0, result.length);
			}
			Logger.logInfo(getClass(), "sendFrame", "TX: " + StringUtils.toHexRange(frameBuffer, 0, frameLength));
			transmit();
		}
		catch (Exception e) {
			sessionSummary.error = e;
			logException("sendFrame", e);
			return resolveResult(39429);
		}
		finally {
			cancelSendWatchdog();
			setPhase(PHASE_NONE);
		}
		return resolveResult(0);
	}
	/**
	 * Reads the reply into frameBuffer under the receive watchdog and decrypts it in place when
	 * encryption is on. An exception gives 39428.
	 */
	protected int receiveFrame() {
		try {
			setPhase(PHASE_RECEIVE);
			startReceiveWatchdog();
			readFrame();
			if (encrypted) {
				Logger.logInfo(getClass(), "recieveFrame", "Pre-Decrypted RX: " + StringUtils.toHexRange(frameBuffer, 0, frameLength));
				decryptIncoming();
			}
			Logger.logInfo(getClass(), "recieveFrame", "RX: " + StringUtils.toHexRange(frameBuffer, 0, frameLength));
		}
		catch (Exception e) {
			sessionSummary.error = e;
			logException("receiveFrame", e);
			return resolveResult(39428);
		}
		finally {
			cancelReceiveWatchdog();
			setPhase(PHASE_NONE);
		}
		return resolveResult(0);
	}
	/**
	 * Runs send, receive and verify in that order and returns the first nonzero result. On success
	 * frameBuffer holds the decrypted reply.
	 */
	protected int sendAndReceive() {
		int result = sendFrame();
		if (result != 0)
			return result;
		result = receiveFrame();
		if (result != 0) {
			return result;
		}
		result = verifyFrame();
		if (result != 0) {
			return result;
		}
		return resolveResult(0);
	}
	protected static final int PHASE_TRANSMISSION = 1;
	protected static final int PHASE_RECEIVE = 2;
	/**
	 * Only its first 16 Latin-1 bytes are used, XORed into the key in encryptFrame and
	 * decryptFrame.
	 */
	private static final String ENCRYPTION_KEY_TEXT = "Enc Key1Enc Key2";
	protected static final int PHASE_NONE = 0;
}

/*
 * Singleton event handler that talks to a backend through signed HTTP requests and reports the
 * outcomes as postEvent codes. Public calls fill the shared static params array with key/value
 * pairs and call sendRequest, which copies them into args, adds the session key, tags the task
 * with a command number and registers this object as its listener. Completed tasks come back to
 * onEvent with the task in param1, and the command number read back with getStatus picks the
 * parser. Events without a task come from the platform login and move loginStage from 1 to 3. Most
 * requests need isSessionValid, so requestSession has to succeed first.
 */
package net.brinevio.reaper.game;

import mojo.EventHandler;
import mojo.GameScreen;
import mojo.Platform;

public final class SocialClient extends EventHandler {
	/**
	 * Scratch key/value array holding up to 10 pairs, refilled by each request method just before
	 * sendRequest copies it into args.
	 */
	private static final String[] params = new String[20];
	private static final int[] hashState = new int[4];
	private static final int[] hashBuffer = new int[4];
	public static final SocialClient instance = new SocialClient();

	// The pairs of the last request, with its nonce
	private final ObjectHashMap args = new ObjectHashMap();

	private String userName;
	private String location;
	private String sessionKey;
	/**
	 * Absolute expiry time in milliseconds; 0 means the session never expires, and 1 marks it as
	 * already expired.
	 */
	private long sessionExpiry;
	/**
	 * Set while a session request is in flight, so requestSession does not send a second one.
	 */
	private boolean loginPending;
	private String pendingAgentName;
	/**
	 * Progress of the platform login: 1 once a token arrives, 2 while linking the id to the
	 * account, 3 after the link succeeds.
	 */
	private int loginStage;
	private String facebookId;
	private String name;
	private String firstName;
	private String lastToken;

	@Override
	public final void onEvent(int type, Object param1, Object param2) {
		// Events without a task come from the platform login: 1 and 2 are failures, 3 carries a
		// token, 8 the profile JSON and 7 completion.
		if(param1 == null) {
			switch(type) {
			case 1:
			case 2:
				postEvent(13, "Facebook login failed");
				break;
			case 3:
				loginStage = 1;
				final String token = ((Label2) param2).getText();
				// A different token discards the cached id, so the profile must be read again
				// before linking; with an id already known, linking starts at once.
				if(!Platform.equalsSafe(token, lastToken)) {
					facebookId = null;
					lastToken = token;
				}
				if(facebookId == null || facebookId.length() == 0) {
					break;
				}
				loginStage = 2;
				loginWithFacebook();
				break;
			case 8:
				{
					final ObjectHashMap t = Json.parseObject((String)param2);
					if(t == null) {
						finishLogin();
					} else {
						if(loginStage == 1) {
							// At stage 1, id, name and first_name are all required before linking;
							// a profile that arrives at any other stage posts 16 instead.
							facebookId = Json.getString(t, "id", null);
							name = Json.getString(t, "name", null);
							firstName = Json.getString(t, "first_name", null);
							if(facebookId == null || name == null || firstName == null) {
								postEvent(13, null);
							} else {
								loginStage = 2;
								loginWithFacebook();
							}
						} else {
							postEvent(16, null);
						}
					}
				}
				break;
			case 7:
				finishLogin();
				break;
			}
		} else {
			// Task events 1 and 2 are failures sent to handleError; 3 is a completed reply,
			// dispatched on the command number set in sendRequest.
			switch(type) {
			case 1:
			case 2:
				handleError((NetTask)param1);
				break;
			case 3:
				try {
					final NetTask task = (NetTask)param1;
					final int taskType = task.getStatus();
					final HttpResponse data = task.getResponse();
					switch(taskType) {
					case 1: // session login
						loginPending = false;
						// The reply is checked against args, which sendRequest refills on every
						// call, so it is matched with the most recently sent request.
						final ObjectHashMap response = RequestSigner.parseSignedResponse(args, data.getText());
						if(response == null) {
							postEvent(1, null);
							break;
						}
						sessionKey = Json.getString(response, "session", null);
						// A missing expires field means 168 hours, that is 168 * 3600000 =
						// 604800000 ms from now; a value of 0 leaves the session without expiry.
						sessionExpiry = Json.getInt(response, "expires", 168);
						// expiry arrives in hours
						if(sessionExpiry > 0) sessionExpiry = Platform.currentTimeMillis() + sessionExpiry * 3600000L;
						Json.getString(response, "id", null);
						userName = Json.getString(response, "name", null);
						location = Json.getString(response, "location", null);
						if(sessionKey == null || userName == null) {
							postEvent(1, null);
						} else {
							postEvent(2, null);
						}
						break;
					case 2: // agent name change
						userName = pendingAgentName;
						postEvent(12, null);
						break;
					case 7: // facebook link
						loginStage = 3;
						postEvent(14, null);
						break;
					case 8: // friends
						final ObjectList f0 = Json.parseArray(data.getText());
						if(f0 == null) {
							postEvent(17, null);
						} else {
							postEvent(18, toFriends(f0));
						}
						break;
					case 9: // enemies
						final ObjectList f3 = Json.parseArray(data.getText());
						if(f3 == null) {
							postEvent(19, null);
						} else {
							postEvent(20, toFriends(f3));
						}
						break;
					case 6: // leaderboard
						final ObjectList f = Json.parseArray(data.getText());
						if(f == null) {
							postEvent(5, null);
						} else {
							final ScoreEntry[] a2 = new ScoreEntry[f.size()];
							for(int i = 0; i < a2.length; ++i) {
								final ObjectHashMap r = (ObjectHashMap)f.get(i);
								final int me = Json.getInt(r, "me", 0);
								Json.getInt(r, "rank", -1);
								Json.getInt(r, "score", 0);
								final String username = Json.getString(r, "name", null);
								final ScoreEntry s = new ScoreEntry();
								// The row flagged me carries the player's current name, which
								// replaces userName.
								if(me != 0) {
									userName = username;
								}
								a2[i] = s;
							}
							postEvent(6, a2);
						}
						break;
					case 3: // news feed
						final ObjectList f4 = Json.parseArray(data.getText());
						if(f4 == null) {
							postEvent(7, null);
						} else {
							final long currentTime = Platform.currentTimeMillis();
							final ItemEntry[] items = new ItemEntry[f4.size()];
							for(int i = 0; i < items.length; ++i) {
								final ItemEntry rn = new ItemEntry();
								final ObjectHashMap v2 = (ObjectHashMap)f4.get(i);
								final int time = Json.getInt(v2, "time", 0);
								rn.iconUrl = Json.getString(v2, "link", null);
								rn.name = Json.getString(v2, "title", null);
								rn.description = Json.getString(v2, "message", null);
								rn.imageKey = Json.getString(v2, "picture", null);
								// time is in seconds; an item counts as done when its time is now
								// or later, so a stamp 10 s ahead gives currentTime - time * 1000
								// = -10000.
								rn.done = currentTime - (time * 1000L) <= 0;
								items[i] = rn;
							}
							postEvent(8, items);
						}
						break;
					case 4: // code redemption
						final ObjectHashMap redeemResult = RequestSigner.parseSignedResponse(args, data.getText());
						if(redeemResult == null) {
							postEvent(9, null);
						} else {
							final String productId = Json.getString(redeemResult, "product", null);
							if(productId == null) {
								postEvent(9, null);
							} else {
								// The product id must map to a known ItemType; otherwise the
								// redemption is reported as failed with 9.
								final ItemType item = ItemType.isBackupEntry(productId);
								if(item == null) {
									postEvent(9, null);
								} else {
									Platform.getSoundSystem();
									Notifier.logInfo(item.key);
									postEvent(10, item.label);
								}
							}
						}
						break;
					case 5:
						hashState[0] = Math.max(hashState[0], 0);
						hashBuffer[0] = -1732584194;
						postEvent(4, null);
						break;
					}
				} catch(final Exception e) {
					// Any exception while parsing, such as a cast failing on unexpected JSON,
					// falls back to the same failure event a network error would give that
					// command.
					handleError((NetTask)param1);
				}
				break;
			}
		}
	}

	/**
	 * Maps each command number to its failure event, which is always one below the matching
	 * success event: 1 gives 1, 2 gives 11, 7 gives 13, 8 gives 17, 9 gives 19, 6 gives 5, 3 gives
	 * 7, 4 gives 9 and 5 gives 3.
	 */
	private void handleError(final NetTask task) {
		final int taskType = task.getStatus();
		final HttpResponse data = task.getResponse();
		final int code = data.getStatusCode();
		// client errors invalidate the session
		if(code >= 400 && code < 500) sessionExpiry = 1;
		switch(taskType) {
		case 1:
			// Clearing loginPending lets the next requestSession call try again.
			loginPending = false;
			postEvent(1, null);
			break;
		case 2:
			postEvent(11, null);
			break;
		case 7:
			postEvent(13, null);
			break;
		case 8:
			postEvent(17, null);
			break;
		case 9:
			postEvent(19, null);
			break;
		case 6:
			postEvent(5, null);
			break;
		case 3:
			postEvent(7, null);
			break;
		case 4:
			postEvent(9, null);
			break;
		case 5:
			postEvent(3, null);
			break;
		}
	}

	public final boolean isSessionValid() {
		// Needs a non-empty key and either no expiry (0) or an expiry time still ahead; the value
		// 1 set by handleError always lies in the past.
		return sessionKey != null && sessionKey.length() > 0 && (sessionExpiry == 0 || Platform.currentTimeMillis() < sessionExpiry);
	}

	public final void requestSession() {
		// A valid session is reported at once with 2; while a request is pending, further calls do
		// nothing and the pending reply posts the result.
		if(isSessionValid()) {
			postEvent(2, null);
		} else if(!loginPending) {
			final String udid = Platform.getDeviceId();
			final String preferredLanguage = GameScreen.getLanguage();
			int i = 0;
			params[i++] = "project";
			params[i++] = null;
			params[i++] = "product";
			params[i++] = null;
			params[i++] = "distribution";
			params[i++] = null;
			params[i++] = "language";
			params[i++] = preferredLanguage;
			params[i++] = "udid";
			params[i++] = udid;
			// An existing key, even an expired one, is sent as renew, making 6 pairs instead of 5;
			// clearing sessionKey afterwards keeps sendRequest from also adding it as the session
			// pair.
			if(sessionKey != null && sessionKey.length() > 0) {
				params[i++] = "renew";
				params[i++] = sessionKey;
			}
			loginPending = true;
			sessionKey = null;
			sendRequest(1, 0, "/auth/session", params, i / 2);
		}
	}

	public final String getUserName() {
		return userName;
	}

	public final String getLocation() {
		return location;
	}

	public final void setAgentName(final String value) {
		if(!isSessionValid()) {
			postEvent(11, null);
		} else {
			params[0] = "name";
			params[1] = value;
			// Held until the reply, when status 2 copies it into userName.
			this.pendingAgentName = value;
			sendRequest(2, 2, "/me/agent", params, 1);
		}
	}

	public final void redeemCode(final String value) {
		if(!isSessionValid()) {
			postEvent(9, null);
		} else {
			final Notifier ss = Platform.getSoundSystem();
			// Redemption also needs the Notifier from getSoundSystem to exist and be enabled;
			// otherwise it fails with 9 and no request is sent.
			if(ss == null || !ss.isEnabled()) {
				postEvent(9, null);
			} else {
				params[0] = "code";
				params[1] = value;
				sendRequest(4, 0, "/me/redeem", params, 1);
			}
		}
	}

	private void finishLogin() {
		// Only a completed link (stage 3) counts as success and posts 15; earlier stages post 13.
		if(loginStage < 3) {
			postEvent(13, null);
		} else {
			postEvent(15, null);
		}
	}

	private void loginWithFacebook() {
		if(!isSessionValid()) {
			postEvent(13, null);
		} else {
			int i = 0;
			params[i++] = "facebook";
			params[i++] = facebookId;
			// Linking uses the same path as a name change but is tagged 7, so its reply is routed
			// to the link branch.
			sendRequest(7, 2, "/me/agent", params, 1);
		}
	}

	private ScoreEntry[] toFriends(final ObjectList f) {
		final ScoreEntry[] a2 = new ScoreEntry[f.size()];
		for(int i = 0; i < a2.length; ++i) {
			// A non-object element makes this cast throw, and onEvent turns that into failure
			// event 17 or 19.
			final ObjectHashMap r = (ObjectHashMap)f.get(i);
			final String fid = Json.getString(r, "uid", null);
			Json.getString(r, "name", null);
			Json.getInt(r, "score", 0);
			final ScoreEntry s = new ScoreEntry();
			Platform.equalsSafe(facebookId, fid);
			a2[i] = s;
		}
		return a2;
	}

	private void sendRequest(final int cmd, final int method, final String cmdString, final String[] argValues, final int parameterPairCount) {
		// The map is kept until the reply, whose nonce must match the one sent
		final ObjectHashMap args = this.args;
		args.clear();
		int k = 0;
		// Reads parameterPairCount pairs from argValues, key first and then value.
		for(int i = 0; i < parameterPairCount; ++i) {
			args.put(argValues[k++], argValues[k++]);
		}
		if(sessionKey != null && sessionKey.length() > 0) args.put("session", sessionKey);
		final NetTask c = Platform.createTask(RequestSigner.buildSignedRequest(method, "https://cloud.studio.example" + cmdString, args), new HttpResponse());
		// onEvent and handleError read this command number back with getStatus to pick the parser
		// or the failure event.
		c.setStatus(cmd);
		c.addListener(this);
		c.execute();
	}
}

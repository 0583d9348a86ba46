/*
 * Runs self-managed VoIP calls through Android Telecom, keeping a single call's connection, tone
 * generator, media player, ringtone and speaker flag in static fields that every method shares.
 * Telecom calls onCreateIncomingConnection or onCreateOutgoingConnection, which build a
 * VoIPConnection and store it as the active connection. The connection's answer, disconnect,
 * reject and abort callbacks stop all playback, clear that static state, reset the audio mode and
 * send local broadcasts. Speaker routing is driven by one flag: toggleSpeaker sets it and requests
 * the route through both Telecom and AudioManager, then posts delayed retries. While the flag is
 * set, a communication-device listener and onCallAudioStateChanged keep pushing the route back to
 * the speaker.
 */
package com.teltevan.cordovacall;

import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.Handler;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

/**
 * All call state is static, so only one call is tracked at a time. Creating a new connection
 * overwrites the stored reference without tearing down the previous one.
 */
public class MyConnectionService extends ConnectionService {
    private static final String TAG = "MyConnectionService";
    /**
     * Set by both onCreate methods and cleared only by deinitConnection. Every user checks it for
     * null, because playback callbacks and delayed retries can run after the call has ended.
     */
    private static VoIPConnection activeConnection = null;

    /**
     * Bound to the main looper. Every delayed retry in this class is posted here, which is why a
     * single removeCallbacksAndMessages(null) in deinitConnection cancels all of them, including
     * the watchdog's and onCallAudioStateChanged's reposts.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static android.media.ToneGenerator toneGenerator;
    /**
     * Returns null between calls.
     */
    public static Connection getConnection() { return activeConnection; }
    /**
     * This also clears the speaker flag and drops every pending retry, so neither the retries nor
     * the watchdog touch the audio route once the connection is gone.
     */
    public static void deinitConnection() {
        // Playback, the ringtone and the watchdog listener are left as they are here. Callers stop
        // them separately.
        activeConnection = null;
        isSpeakerRequested = false;
        mainHandler.removeCallbacksAndMessages(null);
    }
    /**
     * Holds at most one asset player. Each play method releases the previous one through
     * stopAudioFile before creating a new one.
     */
    private static MediaPlayer mediaPlayer;
    private static Ringtone ringtonePlayer;
    /**
     * A non-null value means the listener is currently registered with AudioManager. The register
     * and unregister methods use this to avoid double registration.
     */
    private static android.media.AudioManager.OnCommunicationDeviceChangedListener commDeviceListener;

    /**
     * Written by whichever thread toggles the route and read by main-looper callbacks, hence
     * volatile. It is the single target the retries, the watchdog and onCallAudioStateChanged all
     * enforce.
     */
    private static volatile boolean isSpeakerRequested = false;

    /**
     * Public entry point for the private stopRingtone.
     */
    public static void stopRingtoneExternal() {
        stopRingtone();
    }

    /**
     * Prefers the active connection's context and falls back to the Cordova activity's application
     * context. It returns null when neither exists, and toggleSpeaker then skips hardware routing
     * and all retries.
     */
    private static android.content.Context resolveAppContext() {
        if (activeConnection != null && activeConnection.getAppContext() != null) {
            return activeConnection.getAppContext();
        }
        if (CordovaCall.getCordova() != null && CordovaCall.getCordova().getActivity() != null) {
            return CordovaCall.getCordova().getActivity().getApplicationContext();
        }
        return null;
    }

    /**
     * Works only on API 31 (S) and later, where AudioManager offers communication-device
     * listeners. Repeated speaker toggles add at most one listener, because a registered listener
     * short-circuits the call.
     */
    private static synchronized void registerCommunicationDeviceWatchdog(android.content.Context ctx) {
        if (ctx == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return;
        if (commDeviceListener != null) return;
        try {
            android.media.AudioManager audioManager = (android.media.AudioManager) ctx.getSystemService(android.content.Context.AUDIO_SERVICE);
            if (audioManager == null) return;
            
            // The listener runs on the main executor. It acts only when the device switches to the
            // earpiece while speaker is wanted, and then restores the speaker on both Telecom and
            // hardware 50 ms later.
            commDeviceListener = device -> {
                if (device == null) return;
                android.util.Log.d(TAG, "[AudioWatchdog] Communication device changed to type: " + device.getType() + ", isSpeakerRequested=" + isSpeakerRequested);
                if (isSpeakerRequested && device.getType() == android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    android.util.Log.d(TAG, "[AudioWatchdog] Intercepted unwanted switch to EARPIECE! Forcing SPEAKER back.");
                    mainHandler.postDelayed(() -> {
                        // Rechecked after the delay because the flag may have been cleared in the
                        // meantime, for example by a disconnect.
                        if (isSpeakerRequested) {
                            if (activeConnection != null) {
                                activeConnection.setAudioRoute(android.telecom.CallAudioState.ROUTE_SPEAKER);
                            }
                            applyHardwareSpeakerRoute(ctx, true);
                        }
                    }, 50);
                }
            };
            audioManager.addOnCommunicationDeviceChangedListener(ctx.getMainExecutor(), commDeviceListener);
            android.util.Log.d(TAG, "[AudioWatchdog] Registered OnCommunicationDeviceChangedListener");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to register communication device watchdog: " + e.getMessage());
        }
    }

    /**
     * The finally block nulls the field even if removal throws, so a later register call always
     * installs a fresh listener.
     */
    private static synchronized void unregisterCommunicationDeviceWatchdog(android.content.Context ctx) {
        if (ctx == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return;
        if (commDeviceListener == null) return;
        try {
            android.media.AudioManager audioManager = (android.media.AudioManager) ctx.getSystemService(android.content.Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.removeOnCommunicationDeviceChangedListener(commDeviceListener);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to unregister communication device watchdog: " + e.getMessage());
        } finally {
            commDeviceListener = null;
        }
    }

    /**
     * Aggressively toggles hardware audio and Telecom audio state to route voice channel to speaker or earpiece.
     */
    public static void toggleSpeaker(boolean enabled) {
        try {
            // The flag is set before any route change. Otherwise, the onCallAudioStateChanged
            // callback triggered by setAudioRoute would still see the old target and force the
            // opposite route.
            isSpeakerRequested = enabled;
            android.content.Context ctx = resolveAppContext();
            
            if (enabled) {
                // Stop any ringtone instantly when user requests speaker route
                stopRingtone();
                
                // If the connection is currently ringing, transition to active state
                if (activeConnection != null && activeConnection.getState() == Connection.STATE_RINGING) {
                    android.util.Log.d(TAG, "Transitioning connection from STATE_RINGING to STATE_ACTIVE on speaker request");
                    // Answers a ringing call directly. Unlike onAnswer, this sends no ANSWER
                    // broadcast.
                    activeConnection.setActive();
                }

            }

            // Register the communication device watchdog (Android 12+) to undo unwanted route swaps
            if (ctx != null && enabled) {
                // Registered only when enabling. Disabling leaves the listener in place, and it
                // then does nothing because the flag is false; only resetAudioMode removes it.
                registerCommunicationDeviceWatchdog(ctx);
            }

            // 1. Request the Telecom audio route
            if (activeConnection != null) {
                activeConnection.setAudioRoute(enabled ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_EARPIECE);
            }

            // 2. Enforce the hardware route via AudioManager
            if (ctx != null) {
                applyHardwareSpeakerRoute(ctx, enabled);
                
                // 3. Loop retries with multiple delays (200ms, 600ms, 1200ms, 2500ms)
                // to prevent hardware-led routing resets
                int[] delays = new int[] {200, 600, 1200, 2500};
                for (int delay : delays) {
                    mainHandler.postDelayed(() -> {
                        // Each retry checks that the flag still matches the state it was posted
                        // for. A later toggle in the opposite direction therefore cancels the
                        // earlier toggle's pending retries instead of fighting them; the end of
                        // the call drops them in deinitConnection.
                        if (isSpeakerRequested == enabled) {
                            // Re-enforce the Telecom audio route state
                            if (activeConnection != null) {
                                activeConnection.setAudioRoute(enabled ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_EARPIECE);
                            }
                            // Re-enforce the hardware AudioManager speaker route
                            applyHardwareSpeakerRoute(ctx, enabled);
                        }
                    }, delay);
                }
            }
            
            android.util.Log.d(TAG, "Speakerphone toggled successfully: " + enabled);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error toggling speaker: " + e.getMessage());
        }
    }

    /**
     * Forces the hardware route to match the request. It sets MODE_IN_COMMUNICATION, selects the
     * matching communication device on S and later, and sets the speakerphone flag on all
     * versions. Each setter runs only when the current value differs, so retries with the route
     * already in place change nothing.
     */
    private static void applyHardwareSpeakerRoute(android.content.Context ctx, boolean enabled) {
        if (ctx == null) return;
        try {
            android.media.AudioManager audioManager = (android.media.AudioManager) ctx.getSystemService(android.content.Context.AUDIO_SERVICE);
            if (audioManager == null) return;

            // Stop any active ringtone playback before routing
            stopRingtone();

            // Set audio mode to MODE_IN_COMMUNICATION
            if (audioManager.getMode() != android.media.AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                int targetType = enabled ? android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                android.media.AudioDeviceInfo currentConnected = audioManager.getCommunicationDevice();
                // A null current device counts as a mismatch, so a device is then chosen from the
                // available list.
                if (currentConnected == null || currentConnected.getType() != targetType) {
                    java.util.List<android.media.AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
                    // The first available device of the target type wins. If none is listed, the
                    // communication device stays unchanged and only the speakerphone flag below is
                    // applied.
                    for (android.media.AudioDeviceInfo device : devices) {
                        if (device.getType() == targetType) {
                            audioManager.setCommunicationDevice(device);
                            break;
                        }
                    }
                }
            }

            if (audioManager.isSpeakerphoneOn() != enabled) {
                audioManager.setSpeakerphoneOn(enabled);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error in applyHardwareSpeakerRoute: " + e.getMessage());
        }
    }

    public static synchronized void startOutgoingTone() {
        try {
            // The generator is created lazily because stopOutgoingTone releases it. Each start
            // after a stop builds a new one at full volume.
            if (toneGenerator == null) {
                toneGenerator = new android.media.ToneGenerator(android.media.AudioManager.STREAM_VOICE_CALL, android.media.ToneGenerator.MAX_VOLUME);
            }
            // Stops any asset playback so the tone and an mp3 are never heard together.
            stopAudioFile();
            toneGenerator.startTone(android.media.ToneGenerator.TONE_SUP_RINGTONE);
            android.util.Log.d(TAG, "Outgoing tone started successfully");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to start outgoing tone: " + e.getMessage());
        }
    }

    /**
     * Releases the generator rather than only stopping it, so the next startOutgoingTone builds a
     * new one.
     */
    public static synchronized void stopOutgoingTone() {
        try {
            if (toneGenerator != null) {
                toneGenerator.stopTone();
                toneGenerator.release();
                toneGenerator = null;
                android.util.Log.d(TAG, "Outgoing tone stopped");
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to stop outgoing tone: " + e.getMessage());
        }
    }

    /**
     * Plays the unavailable asset once; when it completes, the call ends with cause BUSY. Any
     * failure ends the call at once with cause ERROR, for example a missing asset or a null
     * context (which throws inside the try).
     */
    public static synchronized void playUnavailableAudio(android.content.Context context) {
        try {
            stopOutgoingTone();
            stopAudioFile();
            // Created only after stopOutgoingTone and stopAudioFile, so the tone generator and any
            // previous player are released first.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new android.media.AudioAttributes.Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .build());
            // The path is relative to the app's assets. The descriptor is closed once
            // setDataSource has returned.
            android.content.res.AssetFileDescriptor afd = context.getAssets().openFd("www/mp3/unavailable.mp3");
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(mp -> {
                stopAudioFile();
                if (activeConnection != null) {
                    activeConnection.setDisconnected(new android.telecom.DisconnectCause(android.telecom.DisconnectCause.BUSY));
                    activeConnection.destroy();
                    // Runs after destroy and clears the static connection, so the next call starts
                    // from a cleared state.
                    deinitConnection();
                }
            });
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error playing unavailable.mp3: " + e.getMessage());
            if (activeConnection != null) {
                activeConnection.setDisconnected(new android.telecom.DisconnectCause(android.telecom.DisconnectCause.ERROR));
                activeConnection.destroy();
                deinitConnection();
            }
        }
    }

    /**
     * Same flow as playUnavailableAudio, except that a failure also ends the call with cause BUSY
     * rather than ERROR.
     */
    public static synchronized void playBusyAudio(android.content.Context context) {
        try {
            stopOutgoingTone();
            stopAudioFile();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new android.media.AudioAttributes.Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .build());
            android.content.res.AssetFileDescriptor afd = context.getAssets().openFd("www/mp3/busy.mp3");
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(mp -> {
                stopAudioFile();
                if (activeConnection != null) {
                    activeConnection.setDisconnected(new android.telecom.DisconnectCause(android.telecom.DisconnectCause.BUSY));
                    activeConnection.destroy();
                    deinitConnection();
                }
            });
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error playing busy.mp3: " + e.getMessage());
            if (activeConnection != null) {
                activeConnection.setDisconnected(new android.telecom.DisconnectCause(android.telecom.DisconnectCause.BUSY));
                activeConnection.destroy();
                deinitConnection();
            }
        }
    }

    /**
     * Loops until something calls stopAudioFile: another play method, startOutgoingTone, a failed
     * outgoing connection, or any of the connection's end callbacks. A failure ends the call with
     * ERROR.
     */
    public static synchronized void playDialingAudio(android.content.Context context) {
        try {
            stopOutgoingTone();
            stopAudioFile();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new android.media.AudioAttributes.Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .build());
            android.content.res.AssetFileDescriptor afd = context.getAssets().openFd("www/mp3/dialing.mp3");
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error playing dialing.mp3: " + e.getMessage());
            if (activeConnection != null) {
                activeConnection.setDisconnected(new android.telecom.DisconnectCause(android.telecom.DisconnectCause.ERROR));
                activeConnection.destroy();
                deinitConnection();
            }
        }
    }

    /**
     * Plays once and has no completion handler, so the call stays up after the sound ends. A
     * failure ends the call with ERROR.
     */
    public static synchronized void playPickedUpAudio(android.content.Context context) {
        try {
            stopOutgoingTone();
            stopAudioFile();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new android.media.AudioAttributes.Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .build());
            android.content.res.AssetFileDescriptor afd = context.getAssets().openFd("www/mp3/pickedup.mp3");
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error playing pickedup.mp3: " + e.getMessage());
            if (activeConnection != null) {
                activeConnection.setDisconnected(new android.telecom.DisconnectCause(android.telecom.DisconnectCause.ERROR));
                activeConnection.destroy();
                deinitConnection();
            }
        }
    }

    /**
     * Does nothing when no player is loaded, which is why callers invoke it unconditionally.
     */
    public static synchronized void stopAudioFile() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error stopping media player: " + e.getMessage());
        }
    }

    /**
     * Builds the ringing connection. The display name comes from the "callerName" extra and
     * defaults to "Incoming Call". For the video state, extras override the request, and
     * EXTRA_INCOMING_VIDEO_STATE takes precedence over EXTRA_START_CALL_WITH_VIDEO_STATE. For
     * example, a request state of 0 with an incoming extra of VideoProfile.STATE_BIDIRECTIONAL
     * results in a video call.
     */
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle phoneAccount, ConnectionRequest request) {
        android.util.Log.d(TAG, "onCreateIncomingConnection initiated");
        VoIPConnection connection = new VoIPConnection(getApplicationContext());
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        
        android.os.Bundle extras = request.getExtras();
        String callerName = extras != null ? extras.getString("callerName", "Incoming Call") : "Incoming Call";
        connection.setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED);
        
        // Extract and set video state
        int videoState = request.getVideoState();
        if (extras != null) {
            if (extras.containsKey(TelecomManager.EXTRA_INCOMING_VIDEO_STATE)) {
                videoState = extras.getInt(TelecomManager.EXTRA_INCOMING_VIDEO_STATE, videoState);
            } else if (extras.containsKey(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE)) {
                videoState = extras.getInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, videoState);
            }
        }
        connection.setVideoState(videoState);
        
        if (VideoProfile.isVideo(videoState)) {
            // Only the flag and the watchdog are set here; no route is changed while ringing. The
            // speaker is applied when onAnswer sees the flag and calls toggleSpeaker.
            isSpeakerRequested = true;
            registerCommunicationDeviceWatchdog(getApplicationContext());
        }
        
        connection.setInitializing();
        
        // Start playing the phone ringtone immediately
        startRingtone(getApplicationContext());
        
        connection.setRinging();
        // The connection is stored only after setRinging, so activeConnection never points to a
        // half-built connection.
        activeConnection = connection;
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle phoneAccount, ConnectionRequest request) {
        android.util.Log.e(TAG, "onCreateIncomingConnectionFailed");
        // Ringing is the only audio this path has started, so the ringtone is the only thing
        // stopped before clearing state.
        stopRingtone();
        deinitConnection();
        super.onCreateIncomingConnectionFailed(phoneAccount, request);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle phoneAccount, ConnectionRequest request) {
        android.util.Log.d(TAG, "onCreateOutgoingConnection initiated");
        VoIPConnection connection = new VoIPConnection(getApplicationContext());
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        connection.setVideoState(request.getVideoState());
        connection.setDialing();
        activeConnection = connection;
        return connection;
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle phoneAccount, ConnectionRequest request) {
        android.util.Log.e(TAG, "onCreateOutgoingConnectionFailed");
        // Stops both the tone and any asset, because either may have been started while dialing.
        stopOutgoingTone();
        stopAudioFile();
        deinitConnection();
        super.onCreateOutgoingConnectionFailed(phoneAccount, request);
    }

    /**
     * Does nothing if a ringtone is already playing. It falls back to the default notification
     * sound when no default ringtone URI exists. If getRingtone returns null, nothing plays and no
     * error is logged.
     */
    private static synchronized void startRingtone(android.content.Context context) {
        try {
            if (ringtonePlayer != null && ringtonePlayer.isPlaying()) return;
            android.net.Uri ringtoneUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE);
            if (ringtoneUri == null) {
                ringtoneUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
            }
            ringtonePlayer = android.media.RingtoneManager.getRingtone(context, ringtoneUri);
            if (ringtonePlayer != null) {
                android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
                ringtonePlayer.setAudioAttributes(audioAttributes);
                ringtonePlayer.play();
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to start ringtone: " + e.getMessage());
        }
    }

    private static synchronized void stopRingtone() {
        try {
            if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
            }
            // Cleared even when playback had already ended, so the next startRingtone always looks
            // up a fresh Ringtone.
            ringtonePlayer = null;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to stop ringtone: " + e.getMessage());
        }
    }

    /**
     * Always clears the flag and the watchdog first, even when it then returns early. The system
     * audio mode is left alone if it is MODE_IN_CALL or Telecom reports a call in progress. A
     * SecurityException from isInCall counts as no call.
     */
    public static void resetAudioMode(android.content.Context context) {
        try {
            isSpeakerRequested = false;
            unregisterCommunicationDeviceWatchdog(context);
            android.media.AudioManager audioManager = (android.media.AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (audioManager.getMode() == android.media.AudioManager.MODE_IN_CALL) {
                    return;
                }
                
                boolean hasActiveCalls = false;
                android.telecom.TelecomManager telecomManager = (android.telecom.TelecomManager) context.getSystemService(android.content.Context.TELECOM_SERVICE);
                if (telecomManager != null) {
                    try {
                        hasActiveCalls = telecomManager.isInCall();
                    } catch (SecurityException e) {}
                }
                if (hasActiveCalls) {
                    return;
                }

                // Undoes what applyHardwareSpeakerRoute set: the communication device, the
                // speakerphone flag and MODE_IN_COMMUNICATION.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    audioManager.clearCommunicationDevice();
                }
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(android.media.AudioManager.MODE_NORMAL);
                audioManager.abandonAudioFocus(null);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to reset audio mode: " + e.getMessage());
        }
    }

    /**
     * Marked self-managed on Android O and later, with VoIP audio mode. The stored context is used
     * for broadcasts, resetAudioMode and hardware routing.
     */
    public static class VoIPConnection extends Connection {
        private final android.content.Context context;

        public VoIPConnection(android.content.Context context) {
            this.context = context;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
            }
            setAudioModeIsVoip(true);
        }

        public android.content.Context getAppContext() {
            return context;
        }

        /**
         * While speaker is wanted, any route other than speaker, Bluetooth or wired headset is
         * forced back at once and again 150 ms later, together with the hardware route. For
         * example, a switch to EARPIECE triggers both. The callback that then reports
         * ROUTE_SPEAKER fails the check, so the forcing does not repeat indefinitely.
         */
        @Override
        public void onCallAudioStateChanged(android.telecom.CallAudioState state) {
            super.onCallAudioStateChanged(state);
            int route = state.getRoute();
            android.util.Log.d(TAG, "onCallAudioStateChanged: route=" + route + ", isSpeakerRequested=" + isSpeakerRequested);
            
            // Bluetooth and wired headsets are left alone
            boolean isExternalDevice = (route == android.telecom.CallAudioState.ROUTE_BLUETOOTH || route == android.telecom.CallAudioState.ROUTE_WIRED_HEADSET);
            if (isSpeakerRequested && route != android.telecom.CallAudioState.ROUTE_SPEAKER && !isExternalDevice) {
                android.util.Log.d(TAG, "Forcing ROUTE_SPEAKER inside onCallAudioStateChanged");
                setAudioRoute(android.telecom.CallAudioState.ROUTE_SPEAKER);
                mainHandler.postDelayed(() -> {
                    if (isSpeakerRequested) {
                        setAudioRoute(android.telecom.CallAudioState.ROUTE_SPEAKER);
                        applyHardwareSpeakerRoute(context, true);
                    }
                }, 150);
            }
        }

        /**
         * The speaker is turned on for video answers, and also when the flag was already set by
         * onCreateIncomingConnection. The ANSWER broadcast is sent after the connection is active.
         */
        @Override
        public void onAnswer(int videoState) {
            android.util.Log.d(TAG, "VoIPConnection: onAnswer(videoState=" + videoState + ") invoked");
            MyConnectionService.stopRingtone();
            setActive();
            if (VideoProfile.isVideo(videoState) || isSpeakerRequested) {
                toggleSpeaker(true);
            }
            // Broadcast a local answer event
            android.content.Intent intent = new android.content.Intent("com.teltevan.cordovacall.ANSWER");
            context.sendBroadcast(intent);
        }

        @Override
        public void onAnswer() {
            // Reuses the connection's own video state, so a call created as video is still
            // answered on the speaker.
            onAnswer(getVideoState());
        }

        @Override
        public void onDisconnect() {
            android.util.Log.d(TAG, "VoIPConnection: onDisconnect invoked");
            // Cleared first so the watchdog and onCallAudioStateChanged stop rerouting during
            // teardown.
            isSpeakerRequested = false;
            MyConnectionService.stopRingtone();
            MyConnectionService.stopOutgoingTone();
            MyConnectionService.stopAudioFile();
            setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            // The static reference is cleared before destroy. Any later playback callback or retry
            // therefore finds no connection and does nothing to this destroyed one.
            MyConnectionService.deinitConnection();
            destroy();
            // Restores normal audio only when no other call holds the audio mode; see
            // resetAudioMode.
            resetAudioMode(context);
            // Broadcast a local disconnect event
            android.content.Intent intent = new android.content.Intent("com.teltevan.cordovacall.DISCONNECT");
            context.sendBroadcast(intent);
        }

        @Override
        public void onReject() {
            android.util.Log.d(TAG, "VoIPConnection: onReject invoked");
            isSpeakerRequested = false;
            MyConnectionService.stopRingtone();
            MyConnectionService.stopOutgoingTone();
            MyConnectionService.stopAudioFile();
            setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
            MyConnectionService.deinitConnection();
            destroy();
            resetAudioMode(context);
            // Trigger a local reject event
            android.content.Intent intent = new android.content.Intent("com.teltevan.cordovacall.REJECT");
            context.sendBroadcast(intent);
        }

        @Override
        public void onAbort() {
            android.util.Log.d(TAG, "VoIPConnection: onAbort invoked");
            isSpeakerRequested = false;
            MyConnectionService.stopRingtone();
            MyConnectionService.stopOutgoingTone();
            MyConnectionService.stopAudioFile();
            setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
            MyConnectionService.deinitConnection();
            destroy();
            resetAudioMode(context);
        }

        @Override
        public void onSilence() {
            android.util.Log.d(TAG, "VoIPConnection: onSilence invoked");
            MyConnectionService.stopRingtone();
        }
    }
}

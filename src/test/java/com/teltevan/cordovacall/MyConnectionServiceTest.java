/*
 * Drives MyConnectionService through Robolectric's Telecom and audio shadows. Calls are created by
 * asking the shadow TelecomManager, which builds each connection through the self-managed account
 * registered in setUp, and tests then read the service's single current connection through
 * getConnection. Media players are captured as they are created so tests can check the ringtone
 * and clips, and the main looper is advanced by hand to run delayed speaker retries and clip
 * completions. The service's state is static, so tearDown stops every sound, drops the connection
 * and resets audio after each test; otherwise a later test would see the previous call.
 */
package com.teltevan.cordovacall;

import static android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
import static android.telecom.CallAudioState.ROUTE_BLUETOOTH;
import static android.telecom.CallAudioState.ROUTE_EARPIECE;
import static android.telecom.CallAudioState.ROUTE_SPEAKER;
import static android.telecom.CallAudioState.ROUTE_WIRED_HEADSET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.RouteRecorder;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import com.vallavio.vega.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MyConnectionServiceTest {
    /**
     * Length every fake clip reports; idle times are built from it, e.g. CLIP_MS + 10 = 510 ms
     * lets a one-shot clip complete, while 3 * CLIP_MS = 1500 ms shows a looping clip still plays
     * after three lengths.
     */
    private static final int CLIP_MS = 500;

    private Application app;
    private TelecomManager telecom;
    private AudioManager audio;
    private PhoneAccountHandle account;
    /**
     * Shadows of every media player created in the test, in creation order; the create listener
     * set in setUp fills it.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Media info returned for every data source; tests replace it before starting a call, and the
     * test that sets it to null expects no clip to play.
     */
    private MediaInfo clipInfo = new MediaInfo(CLIP_MS, 0);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telecom = app.getSystemService(TelecomManager.class);
        audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // The handle names MyConnectionService, so the shadow Telecom sends addNewIncomingCall and
        // placeCall for this account to that service.
        account = new PhoneAccountHandle(new ComponentName(app, MyConnectionService.class), "vega");
        telecom.registerPhoneAccount(PhoneAccount.builder(account, "Vega")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build());
        // ALLOW_ALL makes the shadow create connections for every request; tests switch to
        // DENY_ALL to make creation fail.
        shadowOf(telecom).setCallRequestMode(CallRequestMode.ALLOW_ALL);
        // Two communication devices, earpiece first, which the speaker toggle chooses between; the
        // watchdog test reads the earpiece at index 0.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(device(TYPE_BUILTIN_EARPIECE), device(TYPE_BUILTIN_SPEAKER)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> clipInfo);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // Clears the service's static state in order: ringtone, clip, tone, connection, then the
        // audio mode.
        MyConnectionService.stopRingtoneExternal();
        MyConnectionService.stopAudioFile();
        MyConnectionService.stopOutgoingTone();
        MyConnectionService.deinitConnection();
        MyConnectionService.resetAudioMode(app);
    }

    /**
     * Returns the connection the service created for the incoming request, or null when creation
     * failed.
     */
    private Connection incomingCall(Bundle extras) {
        telecom.addNewIncomingCall(account, extras);
        return MyConnectionService.getConnection();
    }

    /**
     * Sets both video extras with different values so a test can show that
     * EXTRA_INCOMING_VIDEO_STATE (bidirectional) wins over EXTRA_START_CALL_WITH_VIDEO_STATE
     * (audio only).
     */
    private Connection videoCall() {
        Bundle extras = new Bundle();
        extras.putInt(TelecomManager.EXTRA_INCOMING_VIDEO_STATE, VideoProfile.STATE_BIDIRECTIONAL);
        extras.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoProfile.STATE_AUDIO_ONLY);
        return incomingCall(extras);
    }

    private Connection outgoingCall() {
        Bundle extras = new Bundle();
        // The account extra tells Telecom which ConnectionService should place the call.
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
        telecom.placeCall(Uri.parse("tel:100"), extras);
        return MyConnectionService.getConnection();
    }

    private ShadowMediaPlayer ringtone() {
        // Takes the most recently created player that has a source URI; reduce keeps the last
        // match, and orElseThrow fails the test if there is none.
        return players.stream().filter(p -> p.getSourceUri() != null).reduce((a, b) -> b).orElseThrow();
    }

    private ShadowMediaPlayer lastPlayer() {
        // Needs at least one created player; with none, get(-1) throws.
        return players.get(players.size() - 1);
    }

    private List<String> broadcasts() {
        // Actions of every broadcast sent so far, in order, for checking which call events reached
        // the app.
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private static void idle(int millis) {
        // Advances the main looper's clock by millis and runs every message that comes due, such
        // as speaker retries and clip completions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static CallAudioState route(int route) {
        // Mute off, the given current route, and all four routes supported so any of them can be
        // reported.
        return new CallAudioState(false, route, ROUTE_EARPIECE | ROUTE_SPEAKER | ROUTE_BLUETOOTH | ROUTE_WIRED_HEADSET);
    }

    @Test
    public void incomingCallRingsWithTheCallerName() {
        Bundle extras = new Bundle();
        extras.putString("callerName", "Alice");
        Connection call = incomingCall(extras);

        assertEquals(Connection.STATE_RINGING, call.getState());
        assertEquals("Alice", call.getCallerDisplayName());
        assertTrue(ringtone().isReallyPlaying());
    }

    @Test
    public void incomingVideoStateComesBeforeStartCallVideoStateAndRequestsSpeaker() {
        Connection call = videoCall();
        RouteRecorder telecomRoute = RouteRecorder.attachTo(call);
        // Telecom reporting the earpiece on a video call must make the service request the speaker
        // route.
        call.onCallAudioStateChanged(route(ROUTE_EARPIECE));

        // Without a callerName extra the display name falls back to this text.
        assertEquals("Incoming Call", call.getCallerDisplayName());
        assertEquals(VideoProfile.STATE_BIDIRECTIONAL, call.getVideoState());
        assertEquals(ROUTE_SPEAKER, telecomRoute.route);
    }

    @Test
    public void outgoingCallDials() {
        assertEquals(Connection.STATE_DIALING, outgoingCall().getState());
    }

    @Test
    public void failedCreationStopsTheSoundsAndClearsTheCall() {
        incomingCall(new Bundle());
        ShadowMediaPlayer ringtone = ringtone();
        // With DENY_ALL the second incoming request fails, and that failure must stop the first
        // call's ringtone and clear the current connection.
        shadowOf(telecom).setCallRequestMode(CallRequestMode.DENY_ALL);
        telecom.addNewIncomingCall(account, new Bundle());
        assertFalse(ringtone.isReallyPlaying());
        assertNull(MyConnectionService.getConnection());

        shadowOf(telecom).setCallRequestMode(CallRequestMode.ALLOW_ALL);
        outgoingCall();
        MyConnectionService.playDialingAudio(app);
        ShadowMediaPlayer dialing = lastPlayer();
        // Same for outgoing: a failed placeCall must release the dialing clip (State.END) and
        // clear the connection.
        shadowOf(telecom).setCallRequestMode(CallRequestMode.DENY_ALL);
        outgoingCall();
        assertEquals(State.END, dialing.getState());
        assertNull(MyConnectionService.getConnection());
    }

    @Test
    public void answeringAVideoCallTurnsSpeakerOn() {
        Connection call = videoCall();
        // Answering with no video state on a bidirectional call turns speaker on, and ANSWER is
        // the only broadcast.
        call.onAnswer();

        assertEquals(Connection.STATE_ACTIVE, call.getState());
        assertFalse(ringtone().isReallyPlaying());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(List.of("com.teltevan.cordovacall.ANSWER"), broadcasts());
    }

    @Test
    public void answeringAnAudioCallLeavesSpeakerOff() {
        Connection call = incomingCall(new Bundle());
        // An explicit audio-only answer leaves the speaker off.
        call.onAnswer(VideoProfile.STATE_AUDIO_ONLY);

        assertEquals(Connection.STATE_ACTIVE, call.getState());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(List.of("com.teltevan.cordovacall.ANSWER"), broadcasts());
    }

    @Test
    public void rejectingEndsTheCallAsRejectedAndResetsAudio() {
        Connection call = incomingCall(new Bundle());
        // Speaker is switched on first so the test shows that reject turns it off again along with
        // MODE_NORMAL.
        MyConnectionService.toggleSpeaker(true);
        call.onReject();

        assertEquals(DisconnectCause.REJECTED, call.getDisconnectCause().getCode());
        assertNull(MyConnectionService.getConnection());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(List.of("com.teltevan.cordovacall.REJECT"), broadcasts());
    }

    @Test
    public void endingACallCancelsItsPendingSpeakerRetries() {
        // Clips last 5000 ms here, so the second call's ringtone is still playing after the 2500
        // ms idle.
        clipInfo = new MediaInfo(10 * CLIP_MS, 0);
        Connection call = incomingCall(new Bundle());
        // This toggle leaves retries pending; rejecting must cancel them, or one running during
        // the next call's idle would move the audio mode away from MODE_NORMAL.
        MyConnectionService.toggleSpeaker(false);
        call.onReject();
        incomingCall(new Bundle());
        idle(2500);

        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(ringtone().isReallyPlaying());
    }

    @Test
    public void hangingUpEndsTheCallAsLocalAndResetsAudio() {
        Connection call = outgoingCall();
        // Speaker on first, so hanging up must reset it as well as the mode.
        MyConnectionService.toggleSpeaker(true);
        call.onDisconnect();

        assertEquals(DisconnectCause.LOCAL, call.getDisconnectCause().getCode());
        assertNull(MyConnectionService.getConnection());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(List.of("com.teltevan.cordovacall.DISCONNECT"), broadcasts());
    }

    @Test
    public void abortEndsTheCallWithoutBroadcastAndSilenceOnlyStopsTheRingtone() {
        Connection call = incomingCall(new Bundle());
        // Silence stops only the ringtone and keeps the call ringing; abort then ends it as
        // CANCELED with no broadcast.
        call.onSilence();
        assertFalse(ringtone().isReallyPlaying());
        assertEquals(Connection.STATE_RINGING, call.getState());

        call.onAbort();
        assertEquals(DisconnectCause.CANCELED, call.getDisconnectCause().getCode());
        assertNull(MyConnectionService.getConnection());
        assertEquals(List.of(), broadcasts());
    }

    @Test
    public void speakerToggleRoutesTelecomAndTheAudioManager() {
        Connection call = incomingCall(new Bundle());
        RouteRecorder telecomRoute = RouteRecorder.attachTo(call);

        // Toggling speaker on a ringing call also makes it active, then sets the route on both
        // sides: Telecom through the connection, and the AudioManager through mode, communication
        // device and speakerphone.
        MyConnectionService.toggleSpeaker(true);
        assertEquals(Connection.STATE_ACTIVE, call.getState());
        assertEquals(ROUTE_SPEAKER, telecomRoute.route);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        assertTrue(audio.isSpeakerphoneOn());

        MyConnectionService.toggleSpeaker(false);
        assertEquals(ROUTE_EARPIECE, telecomRoute.route);
        assertEquals(TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void speakerRetriesReapplyTheRouteUntilALaterOppositeToggle() {
        outgoingCall();
        MyConnectionService.toggleSpeaker(true);
        // Speakerphone is turned off behind the service's back; a retry within 200 ms must turn it
        // on again.
        audio.setSpeakerphoneOn(false);
        idle(200);
        assertTrue(audio.isSpeakerphoneOn());

        // A later opposite toggle supersedes the pending retries, so none turns the speaker back
        // on during the next 500 ms.
        MyConnectionService.toggleSpeaker(false);
        idle(500);
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void watchdogTurnsASwitchToTheEarpieceBackToSpeaker() {
        outgoingCall();
        MyConnectionService.toggleSpeaker(true);
        // Waits 3000 ms after the toggle, then switches to the earpiece and reports it to the
        // device-changed listeners; 50 ms later the speaker must be back.
        idle(3000);
        // Index 0 is the earpiece, from the list set in setUp.
        AudioDeviceInfo earpiece = audio.getAvailableCommunicationDevices().get(0);
        audio.setCommunicationDevice(earpiece);
        shadowOf(audio).callOnCommunicationDeviceChangedListeners(earpiece);
        idle(50);

        assertEquals(TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
    }

    @Test
    public void telecomRoutesAreForcedToSpeakerOnlyWhenRequestedAndNotFromHeadsets() {
        Connection call = incomingCall(new Bundle());
        RouteRecorder telecomRoute = RouteRecorder.attachTo(call);
        call.onCallAudioStateChanged(route(ROUTE_EARPIECE));
        // Without a speaker request an earpiece route is left as it is, so no route is requested.
        assertEquals(-1, telecomRoute.route);

        MyConnectionService.toggleSpeaker(true);
        // Reset so only requests caused by the following routes are seen.
        telecomRoute.route = -1;
        // Bluetooth and wired headset routes are respected even with speaker requested; only the
        // earpiece is forced back to speaker.
        call.onCallAudioStateChanged(route(ROUTE_BLUETOOTH));
        call.onCallAudioStateChanged(route(ROUTE_WIRED_HEADSET));
        assertEquals(-1, telecomRoute.route);
        call.onCallAudioStateChanged(route(ROUTE_EARPIECE));
        assertEquals(ROUTE_SPEAKER, telecomRoute.route);
    }

    @Test
    public void speakerWithoutACallUsesTheCordovaActivity() {
        // No call exists, so the toggle must reach the AudioManager through the activity that
        // setting up MainActivity gives CordovaCall.
        Robolectric.buildActivity(MainActivity.class).setup();
        MyConnectionService.toggleSpeaker(true);

        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void ringbackToneReplacesAPlayingClip() {
        MyConnectionService.playDialingAudio(app);
        ShadowMediaPlayer dialing = lastPlayer();
        // Starting the ringback tone must release the playing dialing clip and play
        // TONE_SUP_RINGTONE.
        MyConnectionService.startOutgoingTone();

        assertEquals(State.END, dialing.getState());
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());
        MyConnectionService.stopOutgoingTone();
    }

    @Test
    public void unavailableAndBusyClipsEndTheCallAsBusyWhenTheyFinish() {
        Connection unavailable = outgoingCall();
        MyConnectionService.playUnavailableAudio(app);
        assertTrue(lastPlayer().isReallyPlaying());
        // 510 ms lets the 500 ms clip complete; completion of the unavailable clip ends the call
        // as BUSY and clears it.
        idle(CLIP_MS + 10);
        assertEquals(DisconnectCause.BUSY, unavailable.getDisconnectCause().getCode());
        assertNull(MyConnectionService.getConnection());

        Connection busy = outgoingCall();
        MyConnectionService.playBusyAudio(app);
        // The busy clip keeps the call dialing while it plays and ends it as BUSY only on
        // completion.
        assertEquals(Connection.STATE_DIALING, busy.getState());
        idle(CLIP_MS + 10);
        assertEquals(DisconnectCause.BUSY, busy.getDisconnectCause().getCode());
    }

    @Test
    public void dialingLoopsAndPickedUpPlaysOnceLeavingTheCallUp() {
        Connection call = outgoingCall();
        MyConnectionService.playDialingAudio(app);
        ShadowMediaPlayer dialing = lastPlayer();
        // After three clip lengths the dialing clip still plays, so it loops.
        idle(3 * CLIP_MS);
        assertTrue(dialing.isReallyPlaying());

        MyConnectionService.playPickedUpAudio(app);
        ShadowMediaPlayer pickedUp = lastPlayer();
        // Picked-up audio releases the dialing clip; after it completes the call stays dialing,
        // and stopAudioFile then releases the finished player.
        assertEquals(State.END, dialing.getState());
        idle(CLIP_MS + 10);
        assertEquals(State.PLAYBACK_COMPLETED, pickedUp.getState());
        assertEquals(Connection.STATE_DIALING, call.getState());

        MyConnectionService.stopAudioFile();
        assertEquals(State.END, pickedUp.getState());
    }

    @Test
    public void aClipThatCannotPlayEndsTheCallWithErrorButBusyWithBusy() {
        // With no media info no clip can play: each failure ends the call with ERROR, except the
        // busy clip, which still ends it as BUSY.
        clipInfo = null;
        Connection unavailable = outgoingCall();
        MyConnectionService.playUnavailableAudio(app);
        assertEquals(DisconnectCause.ERROR, unavailable.getDisconnectCause().getCode());
        Connection dialing = outgoingCall();
        MyConnectionService.playDialingAudio(app);
        assertEquals(DisconnectCause.ERROR, dialing.getDisconnectCause().getCode());
        Connection pickedUp = outgoingCall();
        MyConnectionService.playPickedUpAudio(app);
        assertEquals(DisconnectCause.ERROR, pickedUp.getDisconnectCause().getCode());
        Connection busy = outgoingCall();
        MyConnectionService.playBusyAudio(app);
        assertEquals(DisconnectCause.BUSY, busy.getDisconnectCause().getCode());
    }

    @Test
    public void resetAudioModeRestoresNormalAudioUnlessACallIsGoingOn() {
        outgoingCall();
        MyConnectionService.toggleSpeaker(true);
        // While Telecom reports a call in progress, and then while the mode is MODE_IN_CALL,
        // resetAudioMode must leave the speaker on.
        shadowOf(telecom).setIsInCall(true);
        MyConnectionService.resetAudioMode(app);
        assertTrue(audio.isSpeakerphoneOn());
        audio.setMode(AudioManager.MODE_IN_CALL);
        shadowOf(telecom).setIsInCall(false);
        MyConnectionService.resetAudioMode(app);
        assertTrue(audio.isSpeakerphoneOn());

        // From MODE_IN_COMMUNICATION with no call, it restores MODE_NORMAL, speaker off and no
        // communication device.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        MyConnectionService.resetAudioMode(app);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertNull(audio.getCommunicationDevice());
    }
}

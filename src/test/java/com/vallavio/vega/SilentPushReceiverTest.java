/*
 * Feeds data-only FCM messages to SilentPushReceiver and checks what it shows, stores and reports.
 * setUp puts the app's process in the background, stores an RSA private key as a JWK in the
 * NativeStorage preferences, and starts a MessengerServer over a temporary folder holding
 * avatar.png; tests encrypt bodies with the matching public key. receive hands messages over and
 * then joins the non-daemon threads they started, so assertions see finished work. Results are
 * read back as notifications keyed by the chat id's hash, dynamic shortcuts, the
 * unread_push_messages queue in the same preferences, and the ids the server saw confirmed.
 */
package com.vallavio.vega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

import example.messenger.MessengerServer;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SilentPushReceiverTest {
    /**
     * Static so the 2048-bit key pair, slow to generate, is made once and reused by every test in
     * the run.
     */
    private static KeyPair keys;

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private Application app;
    private NotificationManager notifications;
    private MessengerServer server;
    private SilentPushReceiver receiver;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        // Cached importance keeps the app out of the foreground; one test raises it to foreground
        // to suppress notifications.
        setProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        storeKey(jwk());
        // The path is relative to the module directory, where tests run.
        Files.copy(Path.of("src/main/res/drawable/icon.png"), data.getRoot().toPath().resolve("avatar.png"));
        server = new MessengerServer(data.getRoot().toPath());
        // setupService creates the receiver and runs its onCreate, as Android would before
        // delivering messages.
        receiver = Robolectric.setupService(SilentPushReceiver.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Reports a single running process, named after the package, with the given importance.
     */
    private void setProcessImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    /**
     * Each RSA component goes in as unpadded Base64url of its BigInteger bytes. toByteArray is
     * two's complement, so a value with its top bit set gains a leading zero byte, e.g. the
     * 2048-bit modulus encodes 257 bytes.
     */
    private static String jwk() throws Exception {
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) keys.getPrivate();
        JSONObject jwk = new JSONObject().put("kty", "RSA").put("alg", "RSA-OAEP-256");
        String[] names = {"n", "e", "d", "p", "q", "dp", "dq", "qi"};
        BigInteger[] values = {key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrimeP(),
                key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient()};
        for (int i = 0; i < names.length; i++) {
            jwk.put(names[i], Base64.getUrlEncoder().withoutPadding().encodeToString(values[i].toByteArray()));
        }
        return jwk.toString();
    }

    private void storeKey(String value) {
        // commit writes synchronously, so the key is stored before the receiver reads it; a null
        // value removes the key.
        app.getSharedPreferences("NativeStorage", 0).edit().putString("private_key", value).commit();
    }

    /** RSA-OAEP with SHA-256 and MGF1 SHA-256, in blocks of at most 190 bytes for a 2048-bit key. */
    private static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic(),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Each block of at most 190 bytes (256 - 2 * 32 - 2 for OAEP with SHA-256) encrypts to 256
        // bytes, and the ciphertexts are concatenated; e.g. 283 bytes become blocks of 190 and 93,
        // giving 512 bytes before Base64.
        for (int i = 0; i < plain.length; i += 190) {
            out.write(cipher.doFinal(plain, i, Math.min(190, plain.length - i)));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Hands the messages to the receiver as FCM does and waits for the threads they start. */
    @SafeVarargs
    private void receive(Map<String, String>... messages) throws Exception {
        // Snapshot of live threads, so only threads started by these messages are waited for.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        for (Map<String, String> message : messages) {
            Bundle bundle = new Bundle();
            message.forEach(bundle::putString);
            receiver.onMessageReceived(new RemoteMessage(bundle));
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each new non-daemon thread gets up to 20 s; daemon threads and threads that already
            // existed are not waited on.
            if (!before.contains(thread) && !thread.isDaemon()) thread.join(20000);
        }
    }

    private Notification chatNotification(String chatId) {
        // The notification id is the chat id's hashCode, e.g. chat "42" gives 52 * 31 + 50 = 1662.
        return shadowOf(notifications).getNotification(chatId.hashCode());
    }

    private static String text(Notification notification) {
        NotificationCompat.MessagingStyle style =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
        // Reads the first message of the notification's MessagingStyle; throws if there is no
        // style or no message.
        return style.getMessages().get(0).getText().toString();
    }

    private String shownText(Map<String, String> message) throws Exception {
        receive(message);
        return text(chatNotification(message.get("chat_id")));
    }

    private JSONArray queue() throws Exception {
        // The queue is a JSON array string in NativeStorage; a missing entry reads as an empty
        // array.
        return new JSONArray(app.getSharedPreferences("NativeStorage", 0).getString("unread_push_messages", "[]"));
    }

    @Test
    public void nothingIsShownWhileTheAppIsInTheForeground() throws Exception {
        setProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Even a message that would otherwise show a notification is neither shown nor queued in
        // the foreground.
        receive(Map.of("message_id", "m1", "chat_id", "1", "title", "Bob", "type", "image"));

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(0, queue().length());
    }

    @Test
    public void textMessageIsDecryptedIntoAConversationNotificationWithAShortcut() throws Exception {
        // 283 bytes of multi-byte UTF-8, so it needs two OAEP blocks (190 + 93) and the receiver
        // must join them before decoding.
        String text = "Привет! ".repeat(20) + "✓";
        receive(Map.of("message_id", "m1", "chat_id", "42", "title", "Bob", "sender_name", "Bob",
                "body", encrypt(text)));

        Notification notification = chatNotification("42");
        // Each chat gets its own channel, chat_v7_ plus the chat id; the shown text is the sender
        // name prefix and the decrypted body, and the chat id becomes the shortcut id.
        assertEquals("chat_v7_42", notification.getChannelId());
        assertEquals("Bob: " + text, text(notification));
        assertEquals("42", ShortcutManagerCompat.getDynamicShortcuts(app).get(0).getId());
    }

    @Test
    public void theKeyIsReadBareOrWrappedInValOrData() throws Exception {
        // quote makes the JWK a JSON string literal, so the key is stored as a string nested in
        // val or data, or as a bare JSON string.
        String wrappedJwk = JSONObject.quote(jwk());
        storeKey("{\"val\":" + wrappedJwk + "}");
        assertEquals("one", shownText(Map.of("chat_id", "1", "title", "Bob", "body", encrypt("one"))));
        storeKey("{\"data\":" + wrappedJwk + "}");
        assertEquals("two", shownText(Map.of("chat_id", "2", "title", "Bob", "body", encrypt("two"))));
        storeKey(wrappedJwk);
        assertEquals("three", shownText(Map.of("chat_id", "3", "title", "Bob", "body", encrypt("three"))));
    }

    @Test
    public void withoutAKeyOrWithABadBodyTheNewMessageTextIsShown() throws Exception {
        // The stored key cannot decrypt this body, so the placeholder text is shown instead.
        assertEquals("New message", shownText(Map.of("chat_id", "1", "title", "Bob", "body", "bm90IGVuY3J5cHRlZA==")));
        // With the key removed even a properly encrypted body falls back to the placeholder.
        storeKey(null);
        assertEquals("New message", shownText(Map.of("chat_id", "2", "title", "Bob", "body", encrypt("secret"))));
    }

    @Test
    public void mediaMissedCallAndReactionMessagesShowTheirLabels() throws Exception {
        // For these types the body is ignored and the type's label is shown; the chat id is the
        // type so each case gets its own notification.
        String[][] cases = {{"image", "Image"}, {"sticker", "Sticker"}, {"gif", "GIF"}, {"video", "Video"},
                {"voice", "Voice message"}, {"audio", "Audio"}, {"file", "Document"}, {"location", "Location"},
                {"missed_call", "Missed call"}};
        for (String[] c : cases) {
            assertEquals(c[1], shownText(Map.of("chat_id", c[0], "title", "Bob", "type", c[0], "body", "ignored")));
        }
        // A reaction shows its body as the emoji and file_name as the label of the reacted-to
        // type; with neither, a thumbs-up and no target are shown.
        assertEquals("Reacted ❤ to Image",
                shownText(Map.of("chat_id", "r1", "title", "Bob", "type", "reaction", "body", "❤", "file_name", "image")));
        assertEquals("Reacted 👍", shownText(Map.of("chat_id", "r2", "title", "Bob", "type", "reaction")));
    }

    @Test
    public void labelsFollowTheLanguageWithEnglishOtherwise() throws Exception {
        // Labels depend only on the language; ja has no translation and falls back to English, and
        // the country is always BR so region plays no part.
        String[][] cases = {{"ru", "Пропущенный звонок"}, {"en", "Missed call"}, {"tr", "Cevapsız arama"},
                {"el", "Αναπάντητη κλήση"}, {"es", "Llamada perdida"}, {"pt", "Chamada perdida"},
                {"de", "Verpasster Anruf"}, {"fr", "Appel manqué"}, {"it", "Chiamata persa"}, {"ja", "Missed call"}};
        Locale locale = Locale.getDefault();
        try {
            for (String[] c : cases) {
                Locale.setDefault(new Locale(c[0], "BR"));
                assertEquals(c[1], shownText(Map.of("chat_id", c[0], "title", "Bob", "type", "missed_call")));
            }
        } finally {
            // Restores the JVM's default locale so later tests keep their language.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void shownMessagesAreQueuedWithAllTheirFieldsOncePerId() throws Exception {
        // Every field but message_id must be copied under its own key; message_id is stored as id,
        // and body holds the label shown.
        Map<String, String> message = Map.ofEntries(Map.entry("message_id", "m7"), Map.entry("chat_id", "5"),
                Map.entry("sender_id", "9"), Map.entry("sender_name", "Bob"), Map.entry("sender_avatar", "a.png"),
                Map.entry("type", "video"), Map.entry("width", "640"), Map.entry("height", "480"),
                Map.entry("duration", "12"), Map.entry("size", "1024"), Map.entry("file_name", "clip.mp4"),
                Map.entry("file_type", "video/mp4"), Map.entry("thumb", "t.jpg"), Map.entry("date", "1700000000"));
        receive(message);
        // A second delivery of the same message_id must not add a second entry.
        receive(message);

        assertEquals(1, queue().length());
        JSONObject queued = queue().getJSONObject(0);
        assertEquals("m7", queued.getString("id"));
        assertEquals("Video", queued.getString("body"));
        message.forEach((key, value) -> {
            if (!key.equals("message_id")) assertEquals(key, value, queued.optString(key));
        });
    }

    @Test
    public void pushesArrivingTogetherAreAllQueued() throws Exception {
        JSONArray unread = new JSONArray();
        // Two pushes handled together on top of 5000 existing entries must both be appended,
        // giving 5002: neither may overwrite the other's update.
        for (int i = 0; i < 5000; i++) unread.put(new JSONObject().put("id", "old" + i).put("body", "Image"));
        app.getSharedPreferences("NativeStorage", 0).edit().putString("unread_push_messages", unread.toString()).commit();
        receive(Map.of("message_id", "m1", "chat_id", "1", "title", "Bob", "type", "image"),
                Map.of("message_id", "m2", "chat_id", "2", "title", "Ann", "type", "image"));

        assertEquals(5002, queue().length());
    }

    @Test
    public void callPushShowsAnIncomingCallNotificationThatIsNotQueued() throws Exception {
        receive(Map.of("message_id", "c1", "chat_id", "7", "title", "Alice", "type", "call", "image", "avatar.png"));

        Notification notification = chatNotification("7");
        assertEquals("incoming_call_channel_v3", notification.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        assertNotNull(notification.getLargeIcon());
        Intent fullScreen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals("7", fullScreen.getStringExtra("chat_id"));
        assertTrue(fullScreen.getBooleanExtra("is_incoming_call", false));
        int accepted = 0;
        int rejected = 0;
        // Exactly one action carries auto_accept_call and one auto_reject_call, and every action
        // carries the chat id and is_incoming_call.
        for (Notification.Action action : notification.actions) {
            Intent intent = shadowOf(action.actionIntent).getSavedIntent();
            assertEquals("7", intent.getStringExtra("chat_id"));
            assertTrue(intent.getBooleanExtra("is_incoming_call", false));
            if (intent.getBooleanExtra("auto_accept_call", false)) accepted++;
            if (intent.getBooleanExtra("auto_reject_call", false)) rejected++;
        }
        assertEquals(1, accepted);
        assertEquals(1, rejected);
        // Call pushes are not added to the unread queue.
        assertEquals(0, queue().length());
    }

    @Test
    public void deliveryIsConfirmedToTheServerAndAnUnreachableServerIsOnlyLogged() throws Exception {
        receive(Map.of("message_id", "m17", "chat_id", "1", "title", "Bob", "type", "image"));
        // The message id is reported to the server; after the server is closed, a later push must
        // still be shown even though confirming fails.
        assertEquals(List.of("m17"), server.confirmedIds());

        server.close();
        receive(Map.of("message_id", "m18", "chat_id", "2", "title", "Bob", "type", "image"));
        assertEquals("Image", text(chatNotification("2")));
    }

    /**
     * Native graphics mode makes Robolectric decode and draw bitmaps, so pixel alpha can be
     * checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarIsDownloadedAsACircleAndAFailedDownloadFallsBackToTheAppIcon() throws Exception {
        receive(Map.of("chat_id", "1", "title", "Bob", "type", "image",
                "image", "https://messenger.example/data/avatar.png"));
        Bitmap avatar = (Bitmap) ((Icon) chatNotification("1").getLargeIcon()).getBitmap();
        // The avatar is scaled to 48 px and cut to a circle: >>> 24 extracts alpha, which is 0 at
        // the corner (0, 0) and 0xFF at the centre (24, 24).
        assertEquals(48, avatar.getWidth());
        assertEquals(0, avatar.getPixel(0, 0) >>> 24);
        assertEquals(0xFF, avatar.getPixel(24, 24) >>> 24);

        receive(Map.of("chat_id", "2", "title", "Bob", "type", "image",
                "image", "https://messenger.example/data/missing.png"));
        Notification fallback = chatNotification("2");
        // A failed download sets no large icon, and the sender's person icon becomes the app icon
        // resource.
        assertNull(fallback.getLargeIcon());
        assertEquals(R.drawable.icon, NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(fallback)
                .getUser().getIcon().getResId());
    }

    @Test
    public void aMessageWithNeitherTitleNorTextIsDropped() throws Exception {
        // No title and an unknown type leave nothing to show, so nothing is shown or queued, yet
        // delivery is still confirmed.
        receive(Map.of("message_id", "m19", "chat_id", "1", "type", "unknown"));

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(0, queue().length());
        assertFalse(server.confirmedIds().isEmpty());
    }
}

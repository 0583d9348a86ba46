/*
 * Handles push data messages that arrive while the app is not in the foreground, on a new
 * background thread for each message. Each message is first acknowledged to the server by id. Text
 * bodies are then decrypted with an RSA-OAEP private key stored as JWK JSON in the "NativeStorage"
 * preferences, and other types get a localized label. The message and its media metadata are
 * appended to the "unread_push_messages" JSON queue in the same preferences, and a
 * conversation-style notification with a round avatar and a dynamic shortcut is posted. A "call"
 * message instead posts a full-screen incoming-call notification with accept and reject actions
 * and is not queued.
 */
package com.vallavio.vega;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The system calls onMessageReceived for each message, and every accepted message starts its own
 * thread. Two messages can therefore be handled at the same time, which is why the queue writer is
 * static and synchronized.
 */
public class SilentPushReceiver extends FirebaseMessagingService {
    private static final String TAG = "SilentPushReceiver";
    
    /**
     * The foreground check comes first, so an open app gets no server confirmation, no queue entry
     * and no banner from this path. A message with an empty data map is ignored completely.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Если приложение открыто, баннер уведомления не показываем
        if (isAppInForeground(this)) {
            Log.d(TAG, "FCM: App is in foreground, skipping notification banner");
            return;
        }

        Log.d(TAG, "================== STARTING CRYPTO PUSH FROM FCM ==================");
        
        // Обработка уведомлений с данными (data payload)
        if (remoteMessage.getData().size() > 0) {
            // Returns at once, because all network, crypto and notification work happens on the
            // thread started inside processAndShowNotification.
            processAndShowNotification(this, remoteMessage.getData());
        }
    }
    
    // Обработка данных push-сообщения
    public void processAndShowNotification(final Context context, final Map<String, String> data) {
        // The message id is read before the thread starts, and the closure uses it for both the
        // acknowledgement and the queue entry. All other fields are read inside the thread from
        // the same map.
        final String msgId = data.get("message_id");
        
        Log.d(TAG, "Processing notification for message_id: " + msgId);
        
        // Выполняем сетевые запросы и сложные вычисления в фоновом потоке
        new Thread(() -> {
            // The acknowledgement is sent before any decoding, so the server hears of delivery
            // even if decryption or display fails later. The call blocks this thread until the
            // POST finishes or fails, which delays the notification by that much.
            if (msgId != null && !msgId.isEmpty()) {
                sendConfirmationToServer(msgId);
            }

            String title = data.get("title");
            String body = data.get("body");
            String imageUrl = data.get("image"); 
            String chatId = data.get("chat_id");
            // Defaulting to "0" keeps the later hashCode calls and intent extras free of null. It
            // also means all messages without a chat id share one notification id and one
            // shortcut.
            if (chatId == null) chatId = "0";
            
            String senderId = data.get("sender_id");
            String senderName = data.get("sender_name");
            String senderAvatar = data.get("sender_avatar");

            // --- Извлечение всех возможных метаданных для сохранения в очередь ---
            String mWidth = data.get("width");
            String mHeight = data.get("height");
            String mDuration = data.get("duration");
            String mSize = data.get("size");
            String mFileName = data.get("file_name");
            String mFileType = data.get("file_type");
            String mThumb = data.get("thumb");
            String mDate = data.get("date");

            // Тип сообщения из FCM
            String msgType = data.get("type");
            // A missing or empty type is treated as text, so its body goes through decryption.
            if (msgType == null || msgType.isEmpty()) msgType = "text";

            // Локализованный текст уведомления, он же сохраняется в очередь кэша
            String notificationText;

            // Only text bodies are decrypted and shown. For the media, location and missed-call
            // types the body is ignored and a localized label is shown and queued instead.
            if ("text".equals(msgType)) {
                if (body != null && !body.isEmpty()) {
                    // decryptMessage never throws. On any failure it returns the localized "new
                    // message" text, so the banner still shows something readable.
                    body = decryptMessage(context, body);
                }
                notificationText = body;
            } else if ("image".equals(msgType)) {
                notificationText = getLocalizedString("image");
            } else if ("sticker".equals(msgType)) {
                notificationText = getLocalizedString("sticker");
            } else if ("gif".equals(msgType)) {
                notificationText = getLocalizedString("gif");
            } else if ("video".equals(msgType)) {
                notificationText = getLocalizedString("video");
            } else if ("voice".equals(msgType)) {
                notificationText = getLocalizedString("voice");
            } else if ("audio".equals(msgType)) {
                notificationText = getLocalizedString("audio");
            } else if ("file".equals(msgType)) {
                notificationText = getLocalizedString("file");
            } else if ("location".equals(msgType)) {
                notificationText = getLocalizedString("location");
            } else if ("missed_call".equals(msgType)) {
                notificationText = getLocalizedString("missed_call");
            } else if ("reaction".equals(msgType)) {
                // For reactions the body carries the reaction itself, and an empty or missing body
                // falls back to a thumbs-up.
                notificationText = (body == null || body.isEmpty()) ? "👍" : body;
                // Тип сообщения, на которое поставлена реакция, приходит в file_name
                String reactedToType = (mFileName != null && !mFileName.isEmpty()) ? mFileName : "";
                // Example with a German locale, body "👍" and file_name "sticker": the text becomes
                // "Hat reagiert mit 👍 auf Sticker". An unknown file_name such as "poll" falls to
                // the "new_message" label, and "text" or an empty value gives just "Hat reagiert
                // mit 👍".
                if (!reactedToType.isEmpty() && !"text".equals(reactedToType)) {
                    String mediaTypeText = getLocalizedString(reactedToType);
                    notificationText = getLocalizedString("reacted") + " " + notificationText + " " + getLocalizedString("reacted_to") + " " + mediaTypeText;
                } else {
                    notificationText = getLocalizedString("reacted") + " " + notificationText;
                }
            } else if ("call".equals(msgType)) {
                // The call branch builds its own notification and returns, so it skips the queue,
                // the per-chat channel and the shortcut used for ordinary messages.
                Log.d(TAG, "Поступил звонок! Формируем уведомление через CallStyle...");
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Android keeps the sound and vibration of a channel once it exists, and later
                    // create calls only update its name. Changing the ringtone or pattern
                    // therefore needs a new channel id, both here and in the builder below.
                    NotificationChannel incomingChannel = new NotificationChannel(
                            "incoming_call_channel_v3",
                            "Входящие звонки",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    android.net.Uri soundUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE);
                    android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build();
                    incomingChannel.setSound(soundUri, audioAttributes);
                    incomingChannel.enableVibration(true);
                    // The pattern is delay 0 ms, vibrate 1000 ms, pause 500 ms, then vibrate 1000
                    // ms.
                    incomingChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    incomingChannel.setBypassDnd(true);
                    nm.createNotificationChannel(incomingChannel);
                }

                Intent contentIntentSource = new Intent(context, MainActivity.class);
                contentIntentSource.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                contentIntentSource.putExtra("chat_id", chatId);
                contentIntentSource.putExtra("is_incoming_call", true);
                // The three PendingIntents target the same activity and differ only in extras,
                // which do not count when the system matches PendingIntents. They therefore need
                // distinct request codes (hash, hash+1 and hash+2), or FLAG_UPDATE_CURRENT would
                // make tap, accept and reject all carry the same extras.
                PendingIntent contentPendingIntent = PendingIntent.getActivity(context, chatId.hashCode(), contentIntentSource, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

                Intent acceptIntentSource = new Intent(context, MainActivity.class);
                acceptIntentSource.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                acceptIntentSource.putExtra("chat_id", chatId);
                acceptIntentSource.putExtra("is_incoming_call", true);
                acceptIntentSource.putExtra("auto_accept_call", true);
                // The activity reads auto_accept_call to answer straight away. The request code is
                // offset by 1 so this intent is not merged with the content intent.
                PendingIntent acceptPendingIntent = PendingIntent.getActivity(context, chatId.hashCode() + 1, acceptIntentSource, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

                Intent rejectIntentSource = new Intent(context, MainActivity.class);
                rejectIntentSource.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rejectIntentSource.putExtra("chat_id", chatId);
                rejectIntentSource.putExtra("is_incoming_call", true);
                rejectIntentSource.putExtra("auto_reject_call", true);
                PendingIntent rejectPendingIntent = PendingIntent.getActivity(context, chatId.hashCode() + 2, rejectIntentSource, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

                Bitmap avatarBitmap = null;
                IconCompat iconCompat = null;
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    // A value that does not start with "http" is treated as a path relative to the
                    // server's data directory and gets that base prefix.
                    String fullImageUrl = imageUrl.startsWith("http") ? imageUrl : "https://messenger.example/data/" + imageUrl;
                    Bitmap originalBitmap = downloadBitmap(fullImageUrl);
                    if (originalBitmap != null) {
                        avatarBitmap = getCircleBitmap(originalBitmap);
                        iconCompat = IconCompat.createWithBitmap(avatarBitmap);
                    }
                }
                if (iconCompat == null) {
                    // With no image, or if the download or decoding fails, the app's launcher icon
                    // is used for the caller.
                    iconCompat = IconCompat.createWithResource(context, context.getApplicationInfo().icon);
                }

                Person callerPerson = new Person.Builder()
                        .setName(title != null ? title : "Vega")
                        .setIcon(iconCompat)
                        .setKey(chatId)
                        .build();

                // The same content intent serves as the tap action and as the full-screen intent
                // that can show the call screen over the lock screen. setTimeoutAfter(45000)
                // removes the notification 45 seconds after posting if it is still shown.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "incoming_call_channel_v3")
                        .setSmallIcon(context.getApplicationInfo().icon)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setFullScreenIntent(contentPendingIntent, true)
                        .setContentIntent(contentPendingIntent)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setTimeoutAfter(45000)
                        .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                                callerPerson,
                                rejectPendingIntent,
                                acceptPendingIntent
                        ));

                if (avatarBitmap != null) {
                    builder.setLargeIcon(avatarBitmap);
                }

                android.app.Notification notification = builder.build();
                // The notification id is the chat id's hash, the same id a message from that chat
                // gets. A call and a message banner from one chat therefore replace each other.
                nm.notify(chatId.hashCode(), notification);
                // Returning here keeps calls out of the unread queue and out of the message
                // notification path.
                return;
            } else {
                // Unknown types get empty text, so they are shown only when a title is present.
                notificationText = "";
            }

            // With neither a title nor text there is nothing to display or queue, so the message
            // is dropped after its acknowledgement.
            if (title == null && (notificationText == null || notificationText.isEmpty())) {
                return;
            }
            
            // chatId was defaulted to "0" above, so the chat id's hash is what is used here.
            // Sharing one id per chat makes each new message replace the earlier banner for that
            // chat.
            int notifId;
            if (chatId != null) {
                notifId = chatId.hashCode();
            } else if (msgId != null) {
                notifId = msgId.hashCode();
            } else {
                notifId = (int) System.currentTimeMillis();
            }
            
            // 1. СОХРАНЯЕМ СООБЩЕНИЕ В ОЧЕРЕДЬ SHARED PREFERENCES со всеми метаданными медиа
            saveMessageToQueue(context, msgId, chatId, senderId, senderName, senderAvatar, notificationText, msgType, mWidth, mHeight, mDuration, mSize, mFileName, mFileType, mThumb, mDate);
            
            // 2. ПОКАЗЫВАЕМ НАТИВНОЕ УВЕДОМЛЕНИЕ
            String finalDisplayMessage = notificationText;
            // Префикс с именем отправителя
            if (senderName != null && !senderName.isEmpty()) {
                // Example: sender "Anna" and text "Hi" give "Anna: Hi". The queue gets only the
                // bare text, because it is saved before this prefix is added.
                finalDisplayMessage = senderName + ": " + notificationText;
            }
            
            // The message is queued before the banner is shown, so a display failure never loses
            // the queue entry.
            showNotificationWithAvatar(context, title, finalDisplayMessage, imageUrl, notifId, chatId);
        }).start();
    }

    // ==========================================
    // РАБОТА С SHARED PREFERENCES (Очередь непрочитанных push-сообщений)
    // ==========================================
    private static synchronized void saveMessageToQueue(Context context, String id, String chatId, String senderId, String senderName, String senderAvatar, String body, String type, String width, String height, String duration, String size, String fileName, String fileType, String thumb, String date) {
        // Runs as a read-modify-write of the whole JSON array, and the static synchronized lock
        // stops two message threads from each reading the old array and dropping the other's
        // entry. Any failure, such as corrupt stored JSON, is logged, and that message is simply
        // not queued.
        try {
            SharedPreferences prefs = context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
            // A missing queue starts as an empty array.
            String jsonArrayString = prefs.getString("unread_push_messages", "[]");
            JSONArray queue = new JSONArray(jsonArrayString);

            JSONObject msgObj = new JSONObject();
            // org.json's put removes the key when given null, so absent fields are left out of the
            // stored object rather than stored as null.
            msgObj.put("id", id);
            msgObj.put("chat_id", chatId);
            msgObj.put("sender_id", senderId);
            msgObj.put("sender_name", senderName);
            msgObj.put("sender_avatar", senderAvatar);
            msgObj.put("body", body);
            msgObj.put("type", type);
            // инжектим вручную в JSONObject данные, чтобы клиент имел полную информацию о медиа
            msgObj.put("width", width);
            msgObj.put("height", height);
            msgObj.put("duration", duration);
            msgObj.put("size", size);
            msgObj.put("file_name", fileName);
            msgObj.put("file_type", fileType);
            msgObj.put("thumb", thumb);
            msgObj.put("date", date);

            // Duplicates are detected by id only, so a redelivered push is not queued twice.
            // Stored entries without an id read back as "", which never equals a null id, so
            // messages without an id are appended every time.
            boolean exists = false;
            for (int i = 0; i < queue.length(); i++) {
                if (queue.getJSONObject(i).optString("id").equals(id)) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                queue.put(msgObj);
                // apply writes asynchronously but updates the in-memory preferences at once, so
                // the next call in this process already reads the new array.
                prefs.edit().putString("unread_push_messages", queue.toString()).apply();
                Log.d(TAG, "Message (" + type + ") saved to cache queue. Total: " + queue.length());
            }
        } catch (Exception e) {
            // Only this message is lost here. The banner is still shown afterwards.
            Log.e(TAG, "Error saving message to SharedPreferences: " + e.getMessage());
        }
    }

    // ==========================================
    // БЛОК РАСШИФРОВКИ (ПОБЛОЧНАЯ ОБРАБОТКА RSA)
    // ==========================================
    private String decryptMessage(Context context, String base64Data) {
        // The key is rebuilt from the stored JWK on every call. Any exception, from JSON parsing
        // through the cipher to a failed block, ends in the catch that returns the localized "new
        // message" text.
        try {
            SharedPreferences prefs = context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
            String storedKeyString = prefs.getString("private_key", null);

            // With no stored key, nothing can be decrypted, so the fallback text is shown instead
            // of ciphertext.
            if (storedKeyString == null || storedKeyString.isEmpty()) {
                Log.e(TAG, "JWK Private key not found!");
                return getLocalizedString("new_message");
            }

            String cleanedJsonString = storedKeyString;
            // The stored value may be a wrapper object whose "val" or "data" field holds the JWK
            // as a JSON string. That inner string is parsed and re-serialized here.
            if (cleanedJsonString.startsWith("{") && (cleanedJsonString.contains("\"data\"") || cleanedJsonString.contains("\"val\""))) {
                JSONObject wrapper = new JSONObject(cleanedJsonString);
                // "val" wins when both fields exist. A wrapper with neither yields "", which fails
                // to parse and leads to the fallback text.
                String jsonPayload = wrapper.optString("val", wrapper.optString("data", ""));
                cleanedJsonString = new JSONObject(jsonPayload).toString();
            } else {
                try {
                    cleanedJsonString = new JSONObject(cleanedJsonString).toString();
                } catch (Exception e) {
                    // Если не объект, пробуем вытащить строку
                    Object nextVal = new org.json.JSONTokener(cleanedJsonString).nextValue();
                    // Reached when the stored value is not a JSON object, for example a JSON
                    // string literal whose content is the JWK text. nextValue unwraps the literal,
                    // and the object parse below then reads the inner text.
                    cleanedJsonString = nextVal.toString();
                }
            }

            JSONObject jwk = new JSONObject(cleanedJsonString);

            // getString throws if any of the eight CRT components is missing, so a public-only JWK
            // also ends in the fallback text.
            BigInteger n  = jwkToBigInteger(jwk.getString("n"));
            BigInteger e  = jwkToBigInteger(jwk.getString("e"));
            BigInteger d  = jwkToBigInteger(jwk.getString("d"));
            BigInteger p  = jwkToBigInteger(jwk.getString("p"));
            BigInteger q  = jwkToBigInteger(jwk.getString("q"));
            BigInteger dp = jwkToBigInteger(jwk.getString("dp"));
            BigInteger dq = jwkToBigInteger(jwk.getString("dq"));
            BigInteger qi = jwkToBigInteger(jwk.getString("qi"));

            // The full CRT form (n, e, d, p, q, dp, dq, qi) is given so the provider can use the
            // faster CRT decryption.
            RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(n, e, d, p, q, dp, dq, qi);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = factory.generatePrivate(keySpec);

            // Line breaks and spaces inside the base64 body are removed before decoding.
            String cleanBase64 = base64Data.trim().replace("\n", "").replace("\r", "").replace(" ", "");
            byte[] encryptedBytes = Base64.decode(cleanBase64, Base64.DEFAULT);
            // The RSA block length is the modulus length in bytes, rounded up. For example, a
            // 2048-bit modulus gives (2048 + 7) / 8 = 256 bytes per ciphertext block.
            int keySizeBytes = (n.bitLength() + 7) / 8;

            // Если данных меньше размера ключа, весь input расшифровывается одним блоком.
            if (encryptedBytes.length < keySizeBytes && encryptedBytes.length > 0) {
                // A ciphertext shorter than one block is passed as a single block, which the
                // cipher rejects if it is not a full-size RSA block. An empty ciphertext skips the
                // loop below and yields an empty string.
                keySizeBytes = encryptedBytes.length;
            }

            java.io.ByteArrayOutputStream decryptedOutputStream = new java.io.ByteArrayOutputStream();

            // The sender encrypted the plaintext in pieces, one RSA block each. For example, 512
            // ciphertext bytes with a 256-byte key are decrypted as two blocks at offsets 0 and
            // 256, and the plaintexts are joined in order.
            for (int i = 0; i < encryptedBytes.length; i += keySizeBytes) {
                int nextChunkSize = Math.min(encryptedBytes.length - i, keySizeBytes);
                byte[] encryptedChunk = new byte[nextChunkSize];
                System.arraycopy(encryptedBytes, i, encryptedChunk, 0, nextChunkSize);

                byte[] decryptedChunk = decryptRSA(encryptedChunk, privateKey);
                if (decryptedChunk != null) {
                    decryptedOutputStream.write(decryptedChunk);
                } else {
                    // One bad block discards the whole message, because a partial plaintext would
                    // show misleading text.
                    throw new Exception("RSA block decryption failure");
                }
            }

            byte[] fullDecryptedBytes = decryptedOutputStream.toByteArray();
            
            // Безопасное копирование в текст без оборванных символов
            int validLength = fullDecryptedBytes.length;
            int checkIdx = fullDecryptedBytes.length - 1;
            // Walks back over trailing UTF-8 continuation bytes (binary 10xxxxxx) to find the lead
            // byte of the last character.
            while (checkIdx >= 0 && (fullDecryptedBytes[checkIdx] & 0xC0) == 0x80) {
                checkIdx--;
            }
            if (checkIdx >= 0) {
                int leadByteVal = fullDecryptedBytes[checkIdx] & 0xFF;
                int expectedByteLen = 1;
                // The lead byte gives the full length of the sequence: 0xF0 and above means 4
                // bytes, 0xE0 and above 3, 0xC0 and above 2, and anything lower is a 1-byte ASCII
                // character.
                if (leadByteVal >= 0xF0) expectedByteLen = 4;
                else if (leadByteVal >= 0xE0) expectedByteLen = 3;
                else if (leadByteVal >= 0xC0) expectedByteLen = 2;

                int actualChunkLen = fullDecryptedBytes.length - checkIdx;
                // Example: the text ends with E2 82. checkIdx stops on E2, which expects 3 bytes,
                // but only 2 are present, so the text is cut just before E2. A complete final
                // character keeps the full length.
                if (actualChunkLen < expectedByteLen) {
                    validLength = checkIdx;
                    Log.w(TAG, "Detected broken UTF-8 character at the end. Truncating.");
                }
            }

            // The returned text holds only whole UTF-8 characters.
            return new String(fullDecryptedBytes, 0, validLength, StandardCharsets.UTF_8);

        } catch (Exception error) {
            Log.e(TAG, "Decryption global error: " + error.getMessage());
            // On error, the localized "new message" text goes into both the banner and the queue
            // in place of the message.
            return getLocalizedString("new_message");
        }
    }

    private byte[] decryptRSA(byte[] encryptedBytes, PrivateKey privateKey) {
        // The padding must match the sender exactly: OAEP with SHA-256 for both the digest and
        // MGF1, and the default empty label. Returns null on any cipher error, and the caller
        // turns that into a failure for the whole message.
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            OAEPParameterSpec oaepParams = new OAEPParameterSpec(
                    "SHA-256", "MGF1",
                    new MGF1ParameterSpec("SHA-256"), PSource.PSpecified.DEFAULT);

            cipher.init(Cipher.DECRYPT_MODE, privateKey, oaepParams);
            return cipher.doFinal(encryptedBytes);
        } catch (Exception e) {
            Log.e(TAG, "Block cipher error inside decryptRSA: " + e.getMessage());
            return null;
        }
    }

    private BigInteger jwkToBigInteger(String base64Url) {
        // JWK numbers are unpadded base64url, hence URL_SAFE with NO_PADDING.
        byte[] bytes = Base64.decode(base64Url, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // Signum 1 reads the bytes as an unsigned big-endian number, so a value whose first byte
        // has its top bit set does not come out negative.
        return new BigInteger(1, bytes);
    }

    /**
     * True only when a process named exactly as the package is at foreground importance. Processes
     * started under another name, such as ":service", are not counted. Returns false when the
     * system gives no process list.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) return false;

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Both importance and name must match. The app's main process running in the
            // background has the right name but a lower importance.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the whole response body into memory and then decodes it. The connection is always
     * closed in finally, whether decoding succeeded or not.
     */
    private Bitmap downloadBitmap(String urlString) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            
            try (java.io.InputStream input = connection.getInputStream()) {
                java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                byte[] data = new byte[4096];
                int nRead;
                // Reads in 4096-byte chunks until the stream ends (-1), since one read may return
                // fewer bytes than are available.
                while ((nRead = input.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                byte[] imageData = buffer.toByteArray();
                // BitmapFactory returns null for bytes it cannot decode, so callers get null for
                // both failed downloads and non-image responses.
                return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            }
        } catch (Exception e) {
            // Every error, including an HTTP error status, which makes getInputStream throw, is
            // reported as null, and callers then use the fallback icon.
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Makes a square output whose side is the smaller input dimension and clips it to a circle.
     * For example, a 200x100 image gives a 100x100 bitmap, with the whole image scaled into it
     * rather than cropped.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, size, size);
        
        paint.setAntiAlias(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the drawn pixels only where the circle already has alpha, so everything
        // outside the circle stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rect means the whole bitmap, stretched into the square target rect.
        canvas.drawBitmap(bitmap, null, rect, paint);
        return output;
    }

    /**
     * Posts {"id": messageId} as JSON to acknowledge receipt. The response status is only logged,
     * so a failed acknowledgement does not stop the notification.
     */
    private void sendConfirmationToServer(String messageId) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL("https://messenger.example/notify/");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoOutput(true);
            // Only the connect phase has a timeout here, 5000 ms.
            urlConnection.setConnectTimeout(5000);

            String body = new JSONObject().put("id", messageId).toString();
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = body.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            // Asking for the response code completes the request and blocks until the status line
            // arrives.
            Log.d(TAG, "Server response HTTP code: " + urlConnection.getResponseCode());
        } catch (Exception e) {
            Log.e(TAG, "Error sending HTTP confirmation: " + e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Publishes a long-lived dynamic shortcut for the chat, which a conversation notification
     * points to through setShortcutId. Any null argument makes it do nothing, and errors are only
     * logged.
     */
    private void createShortcut(Context context, String chatId, String name, IconCompat icon) {
        if (chatId == null || name == null || icon == null) return;
        try {
            // The app's launcher intent is reused so the shortcut opens the app with the chat id
            // as an extra. Without a launcher intent, no shortcut is made.
            Intent shortcutIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (shortcutIntent == null) return;
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            shortcutIntent.putExtra("chat_id", chatId);

            Person person = new Person.Builder()
                    .setName(name)
                    .setKey(chatId)
                    .setIcon(icon)
                    .build();

            // The shortcut id is the chat id, so each chat has one shortcut and later pushes
            // update it.
            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, chatId)
                    .setShortLabel(name)
                    .setIcon(icon)
                    .setIntent(shortcutIntent)
                    .setLongLived(true)
                    .setPerson(person)
                    .build();

            ShortcutManagerCompat.pushDynamicShortcut(context, shortcut);
        } catch (Exception e) {
            Log.e(TAG, "Error creating dynamic shortcut: " + e.getMessage());
        }
    }

    /**
     * Builds the normal message notification: it downloads an avatar, publishes the chat shortcut,
     * makes sure the parent and per-chat channels exist, then posts a MessagingStyle notification
     * under notifId. All failures are logged and dropped, so a message may be queued without a
     * banner.
     */
    public void showNotificationWithAvatar(Context context, String title, String message, String imageUrl, int notifId, String chatId) {
        try {
            // Defaults keep the shortcut id, channel id and person name non-null.
            if (chatId == null) chatId = "unknown_chat";
            if (title == null) title = "New Message";

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Bitmap avatarBitmap = null;
            if (imageUrl != null && !imageUrl.isEmpty()) {
                // Unlike the call path, only absolute http or https URLs are fetched here. A
                // relative path gets the app icon instead of an avatar.
                if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                    Bitmap originalBitmap = downloadBitmap(imageUrl);
                    if (originalBitmap != null) {
                        avatarBitmap = getCircleBitmap(originalBitmap);
                    }
                }
            }

            IconCompat iconCompat;
            if (avatarBitmap != null) {
                iconCompat = IconCompat.createWithBitmap(avatarBitmap);
            } else {
                iconCompat = IconCompat.createWithResource(context, context.getApplicationInfo().icon);
            }
            
            // The shortcut must exist before a notification that names it with setShortcutId is
            // posted.
            createShortcut(context, chatId, title, iconCompat);
            // One channel per chat lets the user set sound and importance per conversation.
            String channelId = "chat_v7_" + chatId;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists leaves its user settings in place, so
                // running this for every message is harmless.
                NotificationChannel parentChannel = new NotificationChannel(
                        "messages_parent_channel",
                        "Сообщения",
                        NotificationManager.IMPORTANCE_HIGH
                );
                nm.createNotificationChannel(parentChannel);

                NotificationChannel chatGroupChannel = new NotificationChannel(
                        channelId,
                        "Чат: " + title,
                        NotificationManager.IMPORTANCE_HIGH
                );

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On Android 11 and later the per-chat channel is tied to the parent channel
                    // and the chat id as a conversation channel.
                    chatGroupChannel.setConversationId("messages_parent_channel", chatId);
                }
                nm.createNotificationChannel(chatGroupChannel);
            }

            // If the package has no launcher intent, the notification is posted without a tap
            // action.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            PendingIntent contentIntent = null;
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("chat_id", chatId);
                // notifId as the request code keeps one PendingIntent per chat, and
                // FLAG_UPDATE_CURRENT refreshes its chat_id extra.
                contentIntent = PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The same Person, keyed by chat id, serves as both the conversation user and the
            // sender, so the style shows one participant.
            Person person = new Person.Builder()
                    .setName(title)
                    .setIcon(iconCompat)
                    .setKey(chatId)
                    .build();

            // MessagingStyle holds only the current message, so each new message for a chat
            // replaces the shown text instead of adding to it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .addPerson(person)
                    .setShortcutId(chatId)
                    .setStyle(new NotificationCompat.MessagingStyle(person)
                            .addMessage(message, System.currentTimeMillis(), person))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

            if (avatarBitmap != null) {
                builder.setLargeIcon(avatarBitmap);
            }
            // Posting under an id already in use replaces that notification, so there is one
            // banner per chat.
            nm.notify(notifId, builder.build());
        } catch (Exception e) {
            // Any error, including channel or shortcut failures that were not caught earlier, ends
            // here without a notification.
            Log.e(TAG, "Fatal error in showNotificationWithAvatar: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ==========================================
    // ЛОКАЛИЗАТОР УВЕДОМЛЕНИЙ ДЛЯ NATIVE ANDROID
    // ==========================================
    private String getLocalizedString(String key) {
        // Only the language part of the device locale is used, so pt-BR and pt-PT both get the
        // "pt" strings.
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        // Поддерживаемые языки
        if (!lang.matches("ru|en|tr|el|es|pt|de|fr|it")) {
            lang = "en"; // фолбэк на английский
        }
        
        // Each key has its own table of translations by language. Keys without a case, such as the
        // type names used for reactions, get the "new message" text.
        switch (key) {
            case "image":
                switch (lang) {
                    case "ru": return "Изображение";
                    case "tr": return "Resim";
                    case "el": return "Εικόνα";
                    case "es": return "Imagen";
                    case "pt": return "Imagem";
                    case "de": return "Bild";
                    case "fr": return "Image";
                    case "it": return "Immagine";
                    default: return "Image";
                }
            case "sticker":
                switch (lang) {
                    case "ru": return "Стикер";
                    case "tr": return "Çıkartma";
                    case "el": return "Αυτοκόλλητο";
                    case "es": return "Sticker";
                    case "pt": return "Figurinha";
                    case "de": return "Sticker";
                    case "fr": return "Autocollant";
                    case "it": return "Sticker";
                    default: return "Sticker";
                }
            case "gif":
                // "GIF" is the same in every language, so no language lookup is needed.
                return "GIF";
            case "video":
                switch (lang) {
                    case "ru": return "Видео";
                    case "tr": return "Video";
                    case "el": return "Βίντεο";
                    case "es": return "Vídeo";
                    case "pt": return "Vídeo";
                    case "de": return "Video";
                    case "fr": return "Vidéo";
                    case "it": return "Video";
                    default: return "Video";
                }
            case "voice":
                switch (lang) {
                    case "ru": return "Голосовое сообщение";
                    case "tr": return "Sesli mesaj";
                    case "el": return "Φωνητικό μήνυμα";
                    case "es": return "Mensaje de voz";
                    case "pt": return "Mensagem de voz";
                    case "de": return "Sprachnachricht";
                    case "fr": return "Message vocal";
                    case "it": return "Messaggio vocale";
                    default: return "Voice message";
                }
            case "audio":
                switch (lang) {
                    case "ru": return "Аудио";
                    case "tr": return "Ses";
                    case "el": return "Ήχος";
                    case "es": return "Audio";
                    case "pt": return "Áudio";
                    case "de": return "Audio";
                    case "fr": return "Audio";
                    case "it": return "Audio";
                    default: return "Audio";
                }
            case "file":
                switch (lang) {
                    case "ru": return "Документ";
                    case "tr": return "Belge";
                    case "el": return "Έγγραφο";
                    case "es": return "Documento";
                    case "pt": return "Documento";
                    case "de": return "Dokument";
                    case "fr": return "Document";
                    case "it": return "Documento";
                    default: return "Document";
                }
            case "location":
                switch (lang) {
                    case "ru": return "Местоположение";
                    case "tr": return "Konum";
                    case "el": return "Τοποθεσία";
                    case "es": return "Ubicación";
                    case "pt": return "Localização";
                    case "de": return "Standort";
                    case "fr": return "Localisation";
                    case "it": return "Posizione";
                    default: return "Location";
                }
            case "missed_call":
                switch (lang) {
                    case "ru": return "Пропущенный звонок";
                    case "tr": return "Cevapsız arama";
                    case "el": return "Αναπάντητη κλήση";
                    case "es": return "Llamada perdida";
                    case "pt": return "Chamada perdida";
                    case "de": return "Verpasster Anruf";
                    case "fr": return "Appel manqué";
                    case "it": return "Chiamata persa";
                    default: return "Missed call";
                }
            case "call":
                switch (lang) {
                    case "ru": return "Входящий звонок";
                    case "tr": return "Gelen arama";
                    case "el": return "Εισερχόμενη κλήση";
                    case "es": return "Llamada entrante";
                    case "pt": return "Chamada recebida";
                    case "de": return "Eingehender Anruf";
                    case "fr": return "Appel entrant";
                    case "it": return "Chiamata in arrivo";
                    default: return "Incoming call";
                }
            case "reacted":
                switch (lang) {
                    case "ru": return "Отреагировал(-а)";
                    case "tr": return "İfade bıraktı:";
                    case "el": return "Αντέδρασε";
                    case "es": return "Reaccionó";
                    case "pt": return "Reagiu";
                    case "de": return "Hat reagiert mit";
                    case "fr": return "A réagi";
                    case "it": return "Ha reagito";
                    default: return "Reacted";
                }
            case "reacted_to":
                switch (lang) {
                    case "ru": return "на";
                    case "tr": return "mesaja:";
                    case "el": return "στο";
                    case "es": return "a";
                    case "pt": return "a";
                    case "de": return "auf";
                    case "fr": return "à";
                    case "it": return "a";
                    default: return "to";
                }
            // "new_message" shares the default branch, so any unknown key returns the generic
            // new-message text in the chosen language.
            case "new_message":
            default:
                switch (lang) {
                    case "ru": return "Новое сообщение";
                    case "tr": return "Yeni mesaj";
                    case "el": return "Νέο μήνυμα";
                    case "es": return "Nuevo mensaje";
                    case "pt": return "Nova mensagem";
                    case "de": return "Neue Nachricht";
                    case "fr": return "Nouveau message";
                    case "it": return "Nuovo messaggio";
                    default: return "New message";
                }
        }
    }
}

/*
 * Speaks messages from the SprintDriveDb aloud through Android TextToSpeech, checking for new ones
 * on its own HandlerThread. start() asks the database to clear messages older than now, creates
 * the speech engine, sets running and runs the checker once on the caller's thread. After that the
 * checker posts itself again every 6 seconds on the background handler until stop() clears
 * running. Each check reads the saved last-check time, fetches messages since then, passes the
 * first to compareLastMessageAndPlay and saves the check's start time. compareLastMessageAndPlay
 * skips recent repeats and can cut off lower-priority speech; stop() shuts the engine down.
 */
package com.lantetor.sprintdrive.services.navigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.MessageDataModel;
import com.lantetor.sprintdrive.models.MessagePriority;
import com.lantetor.sprintdrive.utils.DateUtils;

import java.util.List;
import java.util.TimeZone;

public final class NavigatorService {
    private final static String TAG = NavigatorService.class.getSimpleName();
    private Context context;
    private float speechRate = 1.0f;

    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * The finally block posts the next check even when checkMessages throws. The running test
     * shares a lock with stop(), so a post either lands before removeCallbacks clears it or is
     * skipped once running is false.
     */
    private Runnable messageChecker = new Runnable() {
        @Override
        public void run() {
            try {
                checkMessages(TAG);
            } finally {
                synchronized (NavigatorService.this) {
                    if (running) {
                        handler.postDelayed(messageChecker, 6000L);
                    }
                }
            }
        }
    };

    /**
     * Volatile because stop() may clear it from a different thread than the handler thread that
     * reads it.
     */
    private volatile boolean running;

    private boolean isChecking;

    private TextToSpeech textToSpeech;
    private boolean ttsInitialized;
    /**
     * Only a successful status passed to onInit marks the engine as ready.
     */
    private TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener() {

        @Override
        public void onInit(int status) {
            ttsInitialized = status == TextToSpeech.SUCCESS;
        }
    };

    /**
     * Last message spoken, kept for the repeat and interrupt checks; it stays null after an urgent
     * message.
     */
    private MessageDataModel lastMessage;
    private long lastMessageSpokenAt;

    private static NavigatorService instance = null;
    /**
     * Only the first call creates the instance and keeps its context; later calls return that
     * instance and ignore their argument.
     */
    public static NavigatorService getInstance(Context context) {
        if (instance == null) {
            instance = new NavigatorService(context);
        }
        return instance;
    }

    private NavigatorService(Context context) {
        this.context = context;
        Log.d(TAG, "init");
        // Checks posted to this handler run on the named background thread rather than on the
        // caller's thread.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public void start() {
        SprintDriveDb sprintDriveDb = SprintDriveDb.getInstance(context);
        sprintDriveDb.clearMessagesOlderThan(System.currentTimeMillis());
        // The engine reports readiness later through onInit, so until then every check returns
        // before reading messages.
        ttsInitialized = false;
        textToSpeech = new TextToSpeech(context, onInitListener);
        running = true;
        messageChecker.run();
    }

    public void stop() {
        // Same lock as the reposting step in messageChecker, so no new check is queued once this
        // block ends.
        synchronized (this) {
            running = false;
            handler.removeCallbacks(messageChecker);
        }

        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        ttsInitialized = false;
    }

    public void cancelCurrent() {
        // Only stops speech already in progress; queued checks and the engine stay as they are.
        if (textToSpeech != null && textToSpeech.isSpeaking()) {
            textToSpeech.stop();
        }
    }

    public void setSpeed(float speed) {
        // Takes effect at the next spoken message, when setSpeechRate is called before speak.
        speechRate = speed;
    }

    private long getLastMessageCheck() {
        SharedPreferences sharedPref = context.getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
        // Returns 0 when no check has been saved yet, so the first query starts from the epoch.
        return sharedPref.getLong("f65dd2ec6cf3de6b32438818f2dcc23e", 0);
    }

    private void setLastMessageCheck(long timestamp) {
        String timeStamp = DateUtils.millisDateToString(TimeZone.getDefault(), timestamp, "yyyy-MM-dd HH:mm:ss");
        Log.d(TAG, "setLastMessageCheck=" + timeStamp);

        SharedPreferences sharedPref = context.getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("f65dd2ec6cf3de6b32438818f2dcc23e", timestamp);
        // commit writes synchronously, which here runs on the handler thread during a check.
        editor.commit();
    }

    public void checkMessages(String source) {
        Log.d(TAG, "checkMessages source=" + source + " isChecking=" + isChecking);

        // This flag keeps checks from overlapping. The finally block clears it on every path.
        if (isChecking) {
            return;
        }

        isChecking = true;
        try {
            if (textToSpeech == null || !ttsInitialized) {
                // Returning here skips saving the check time, so messages since the last saved
                // check are still fetched once the engine is ready.
                return;
            }

            long lastCheck = getLastMessageCheck();
            long currentTime = System.currentTimeMillis();

            SprintDriveDb sprintDriveDb = SprintDriveDb.getInstance(context);

            String lastCheckStr = DateUtils.millisDateToString(TimeZone.getDefault(), lastCheck, "yyyy-MM-dd HH:mm:ss");
            String currentTimeStr = DateUtils.millisDateToString(TimeZone.getDefault(), currentTime, "yyyy-MM-dd HH:mm:ss");

            List<MessageDataModel> messages = sprintDriveDb.getMessages(lastCheck);
            Log.d(TAG, "lastCheckStr=" + lastCheckStr + ", currentTimeStr=" + currentTimeStr + ", found " + messages.size());

            if (messages.size() > 0) {
                // Only the first message in the list is spoken per check; the rest are not spoken
                // here.
                MessageDataModel newMessage = messages.get(0);
                String messageTimeStr = DateUtils.millisDateToString(TimeZone.getDefault(), newMessage.timestamp, "yyyy-MM-dd HH:mm:ss");
                Log.d(TAG, "messageTimeStr=" + messageTimeStr);
                compareLastMessageAndPlay(newMessage);
            }
            // Uses the time taken before the query, so messages stored during this check stay for
            // the next one.
            sprintDriveDb.clearMessagesOlderThan(currentTime);

            setLastMessageCheck(currentTime);
        } finally {
            isChecking = false;
        }
    }

    /**
     * Speaks newMessage unless speech is turned off in the app settings, the engine is gone, or it
     * repeats lastMessage within the window. tts is a local copy so the method keeps using one
     * engine even if stop() nulls the field.
     */
    private void compareLastMessageAndPlay(MessageDataModel newMessage) {

        AppSettingsModel appSettingsModel = AppSettingsModel.getInstance(context);
        if (!appSettingsModel.isNavigatorSpeechValue()) {
            return;
        }

        TextToSpeech tts = textToSpeech;
        if (tts == null) {
            return;
        }

        // This is measured from when lastMessage was spoken.
        long timeDiff = Math.abs(System.currentTimeMillis() - lastMessageSpokenAt);
        // A three-minute window. Example: the same text (case ignored) at the same priority
        // arriving 2 minutes after the last was spoken is dropped; at 4 minutes it is spoken
        // again.
        final long samePriority = 180000L;
        if (lastMessage != null) {
            Log.d(TAG, "timeDiff=" + timeDiff
                    + ", samePriority=" + samePriority
                    + "\nnewMessage=" + newMessage.content
                    + ",\nnewPriority=" + newMessage.priority
                    + ",\nlastMessage=" + lastMessage.content
                    + ",\nlastPriority=" + lastMessage.priority
            );

            if (lastMessage.content.equalsIgnoreCase(newMessage.content)
                    && lastMessage.priority.compareTo(newMessage.priority) == 0
                    && (timeDiff < samePriority)) {
                return;
            }

            // A new message with higher priority than the last one cuts off any speech in progress
            // before it is spoken.
            if (lastMessage.priority.compareTo(newMessage.priority) < 0) {
                if (tts.isSpeaking()) {
                    tts.stop();
                }
            }
        }

        tts.setSpeechRate(speechRate);
        // Priority 3 messages flush the speech queue and are not remembered for de-duplication
        if (newMessage.priority.longValue() == MessagePriority.URGENT) {
            tts.speak(newMessage.content, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            tts.speak(newMessage.content, TextToSpeech.QUEUE_ADD, null);
        }
        lastMessage = newMessage;
        lastMessageSpokenAt = System.currentTimeMillis();
        // With lastMessage null, the next message skips both the repeat and interrupt checks.
        if (lastMessage.priority.longValue() == MessagePriority.URGENT) {
            lastMessage = null;
        }
    }
}

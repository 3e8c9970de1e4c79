/*
 * Drives Android text-to-speech through the shared static tts engine. checkTtsData launches the
 * platform voice-data check. initTts takes that check's result code, creates the engine, and
 * records a speaker setting in GlobalState.pendingOrderCount and in preferences. speak creates the
 * engine lazily if none exists.
 */
package app.net2;

import app.state.GlobalState;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;

import java.util.List;
import java.util.Locale;

public abstract class SpeechHelper {

	static TextToSpeech tts;

	/**
	 * Launches the check only if some activity can handle it. The outcome arrives in the
	 * activity's onActivityResult under requestSpeakSettings.
	 */
	public static void checkTtsData(final Activity activity, int requestSpeakSettings) {
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		List list = activity.getPackageManager().queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() != 0) {
			activity.startActivityForResult(checkIntent, requestSpeakSettings);
		}
	}

	/**
	 * requestSpeakSettings is compared with CHECK_VOICE_DATA_PASS, so callers pass the check's
	 * result code. A stored ttsSpeaker of -1 becomes 0. A failed check, or a missing or
	 * unsupported Traditional Chinese voice in onInit, stores -1.
	 */
	public static void initTts(final Activity activity, int requestSpeakSettings) {
		if (requestSpeakSettings == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			int speakType = PrefsHelper.readInt(activity, PrefsHelper.dphVarsPrefs, "ttsSpeaker", -1);
			if (speakType == -1)
				GlobalState.pendingOrderCount = 0;
			else
				GlobalState.pendingOrderCount = speakType;
			tts = new TextToSpeech(activity.getApplicationContext(), new TextToSpeech.OnInitListener() {

				@Override
				public void onInit(int status) {
					int speakType = PrefsHelper.readInt(activity, PrefsHelper.dphVarsPrefs, "ttsSpeaker", -1);
					if (tts != null && status == TextToSpeech.SUCCESS) {
						int result=tts.setLanguage(Locale.TRADITIONAL_CHINESE);
						if (result==TextToSpeech.LANG_MISSING_DATA || result==TextToSpeech.LANG_NOT_SUPPORTED) {
							GlobalState.pendingOrderCount = -1;
						} else {
							if (speakType == -1)
								GlobalState.pendingOrderCount = 0;
							else
								GlobalState.pendingOrderCount = speakType;
						}
						PrefsHelper.writeInt(activity, PrefsHelper.dphVarsPrefs, "ttsSpeaker", GlobalState.pendingOrderCount);
					}
				}
			});
			tts.getEngines();
			//get the current TTS engine
			tts.getDefaultEngine();
		} else {
			GlobalState.pendingOrderCount = -1;
		}
		// Runs before onInit has fired, so it saves the value from before initialization; onInit
		// overwrites it once the engine is ready.
		PrefsHelper.writeInt(activity, PrefsHelper.dphVarsPrefs, "ttsSpeaker", GlobalState.pendingOrderCount);
	}

	public static void speak(Context context, final String text) {
		if (tts != null) {
			// QUEUE_FLUSH drops anything still being spoken.
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		} else {
			// The first call speaks only after asynchronous initialization finishes, and does so
			// without checking the init status.
			tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (tts == null)
						return;
					tts.setLanguage(Locale.TRADITIONAL_CHINESE);
					tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
				}
			});
		}
	}

	public static void stopSpeaking() {
		if (tts != null) {
			tts.stop();
		}
	}

}

/*
 * Loads the ALERT and BELL sound resources into a SoundPool and plays them at the device's current
 * volume. initSounds queues one load per enum value and records the returned sample IDs.
 * onLoadComplete counts successful loads and raises soundPoolLoaded once the count equals the
 * number of enum values. The play methods wait up to about 2.5 s for that flag, then play a sample
 * once or in a loop.
 */
package be.daltevik.quadribel.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

import be.daltevik.quadribel.R;

public class SoundManager implements SoundPool.OnLoadCompleteListener {

	public enum SOUND {
		ALERT(R.raw.alert), BELL(R.raw.bell);

        private final int resourceId;

		SOUND(int resourceId) {
            this.resourceId = resourceId;
        }

        public int getResourceid() {
            return resourceId;
        }
	}

	/**
	 * Keyed by enum ordinal, holding the sample ID that SoundPool.load returned; a missing key
	 * reads as 0.
	 */
	private final SparseIntArray soundPoolMap = new SparseIntArray(10);

    private final SoundPool soundPool;
    private final Context context;
	private final AudioManager audioManager;

    private boolean soundPoolLoaded = false;
    /**
     * Only loads reporting status 0 are counted, so a single failed load keeps soundPoolLoaded
     * false from then on.
     */
    private int loadedSounds = 0;

	public SoundManager(Context context) {
        this.context = context;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes attributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			soundPool = new SoundPool.Builder()
					.setAudioAttributes(attributes)
					.setMaxStreams(10)
					.build();
		} else {
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		}

        soundPool.setOnLoadCompleteListener(this);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

	public boolean isSoundPoolLoaded() {
		return soundPoolLoaded;
	}

	public void initSounds() {
		// Once all sounds have loaded this does nothing; if it is called again before then, it
		// queues every load anew and overwrites the stored IDs.
		if(!isSoundPoolLoaded()) {
			for(SOUND sound : SOUND.values()) {
                addSound(sound);
			}
		}
    }

    public void addSound(SOUND sound) {
        soundPoolMap.put(sound.ordinal(), soundPool.load(context, sound.getResourceid(), 1));
    }

    public void playSound(SOUND sound) {
        float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        float streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        // Ratio of the ring stream's current level to its maximum, used for both channels: 3 of 7
        // gives about 0.43.
        float volume = streamVolumeCurrent / streamVolumeMax;

		int tries = 0;
		// Blocks the caller for at most 50 sleeps of 50 ms, then plays even if loading never
		// finished; an interrupt only cuts one sleep short.
		while(!soundPoolLoaded) {
			if(tries < 50) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// nevermind
				}
			} else {
				break;
			}
			tries++;
		}
		soundPool.play(soundPoolMap.get(sound.ordinal()), volume, volume, 1, 0, 1f);
    }

	public void playLoopedSound(SOUND sound) {
		float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume = streamVolumeCurrent / streamVolumeMax;

		int tries = 0;
		while(!soundPoolLoaded) {
			if(tries < 50) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// nevermind
				}
			} else {
				break;
			}
			tries++;
		}
		// A loop count of -1 repeats until stopped; the returned stream ID is discarded.
		soundPool.play(soundPoolMap.get(sound.ordinal()), volume, volume, 1, -1, 1f);
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// loaded once every sound has loaded without error
		if (status == 0 && ++loadedSounds == SOUND.values().length) {
			soundPoolLoaded = true;
		}
	}
}

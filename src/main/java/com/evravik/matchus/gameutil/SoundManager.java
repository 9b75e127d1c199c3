package com.evravik.matchus.gameutil;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundManager {
    
    private SoundPool soundPlayer = null;
    private SparseIntArray sounds = new SparseIntArray();
    private int streamId = -1;
    
    public SoundManager() { 
        // Up to four streams can play at once; quality argument 0 is the default.
        soundPlayer = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * This method loads the sound media so that the play methods can play it.
	 * @param ctx	The context that holds the resource.
	 * @param resourceId	Resource of the media file.
     * */
    public void LoadSound(Context ctx, int resourceId) {
        sounds.put(resourceId, soundPlayer.load(ctx, resourceId, 1));
    }

    /**
     * This method plays the sound media without any loops.
	 * @param resourceId	Resource of the media file.
     * */
    public void PlaySoundNoLoop(int resourceId) {
        int soundId = sounds.get(resourceId);
        soundPlayer.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    /**
     * This method plays the sound media with loop by a given rate.
	 * @param resourceId	Resource of the media file.
	 * @param rate	Playback rate.
     * */    
    public void PlaySoundLoop(int resourceId, float rate) {
        if (streamId == -1) { // only one looping stream at a time
            int soundId = sounds.get(resourceId);
            // Loop count -1 repeats until stopped; the stream id is kept so StopSoundLoop can end
            // it.
            streamId = soundPlayer.play(soundId, 100, 100, 1, -1, rate);
        }
    }

    /**
     * This method stops looping sound media.
     * */      
    public void StopSoundLoop() {
        if (streamId != -1) {
            soundPlayer.stop(streamId);
            // Resetting the id allows PlaySoundLoop to start a new loop.
            streamId = -1;
        }
    }

    /**
     * This method releases sound player and clears the sound map.
     * */      
    public void Release() {
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
        if (sounds != null) {
            sounds.clear();
        }
    }

}

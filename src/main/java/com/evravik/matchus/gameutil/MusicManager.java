package com.evravik.matchus.gameutil;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.evravik.matchus.R;

/**
 * Plays the looping background music, shared by every screen of the app.
 */
public class MusicManager {
	private static final int[] tracks = { R.raw.background_music };
	private static MediaPlayer player;
	private static int currentMusic = -1;
	public static boolean isMusicPaused = false;

	/**
	 * Starts the given track, or resumes it if it is the one already loaded.
	 * @param context	Context used to load the track, preferably the application's.
	 * @param music	Index of the track in <code>tracks</code>.
	 * */
	public static void start(Context context, int music) {
		isMusicPaused = false;
		if (music < 0 || music >= tracks.length)
			return;
		try {
			if (player == null || currentMusic != music) {
				release();
				player = MediaPlayer.create(context, Uri.parse("android.resource://"
						+ context.getPackageName() + "/" + tracks[music]));
				if (player == null)
					return; // media cannot be played here: stay silent
				currentMusic = music;
				player.setLooping(true);
			}
			if (!player.isPlaying())
				player.start();
		} catch (RuntimeException e) {
			release();
		}
	}

	/**
	 * Pauses the music; <code>start</code> resumes it.
	 * */
	public static void pause() {
		isMusicPaused = true;
		try {
			if (player != null && player.isPlaying())
				player.pause();
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Frees the player; the next <code>start</code> creates a new one.
	 * */
	public static void release() {
		if (player != null) {
			try {
				player.release();
			} catch (RuntimeException e) {
			}
			player = null;
		}
		currentMusic = -1;
	}
}

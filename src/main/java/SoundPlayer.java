import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
  * The SoundPlayer class is responsible for playback of all the game sound
  * effects.
  */
final class SoundPlayer implements Runnable {
	static final byte[] priorities = { 0, 0, 0,  2, 1, 1,  1, 1, 1, 2, 1, 1, 2, 2, 1, 1, 0, 0, 1, 1, 1, 1, 1, 2 };
	static final boolean[] enabledFlags = {true,true,true,true,true,true,true,true,true,true,true,true,false,false,true,true,true,true,true,true,true,false,false,false};
	final static String[] mimeTypes = {
			"audio/midi","audio/midi","audio/midi","audio/midi","audio/midi","audio/midi",
			"audio/midi","audio/midi","audio/midi","audio/midi","audio/midi","audio/midi",
			"audio/amr","audio/amr","audio/amr",
			"audio/midi","audio/midi","audio/midi","audio/midi","audio/midi",
			"audio/amr","audio/amr",
			"audio/midi"
	}; 

	/* the priority of each sound effect is held in 'priorities' */

	static Player[] players;
	static ByteArrayInputStream[] streams = null;
	static long time = 0;
	static int currentIndex = -1, pendingIndex = -1, pendingLoopCount = -1;
	static int pendingVolume = -1, pendingPriority = -1;
	static boolean pendingStop = false;

	public final synchronized void run() {
		while(true) {
			time = System.currentTimeMillis();
			// A queued play is handled before a queued stop, so a stop queued in the same pass
			// ends the sound just started.
			if(pendingIndex != -1) { Snd_play(pendingIndex, pendingLoopCount, pendingVolume, pendingPriority); pendingIndex = -1;  }
			if(pendingStop) { Snd_stop(); pendingStop = false; }
			long elapsed;
			// Spins from the time stamped at the top of the loop until 83 ms have passed, so at
			// most one queued request is served per 83 ms; a negative difference from a clock step
			// backwards also ends the spin.
			do { elapsed = System.currentTimeMillis() - time; Thread.yield(); } while(elapsed >= 0 && elapsed < 83); // busy-wait for up to 83 ms
			Thread.yield();
			try { wait(); } catch(Exception x) { System.out.println(x); }
		}
	}
	final synchronized void queueSound(int sound) {
		// A repeat request for the sound already queued is dropped and keeps the volume and
		// priority stored first.
		if(sound == pendingIndex) return; // assumes ' pendingVolume' is the same in this case
		// The volume level (Game.volumeLevel, 0..3) times 33 gives the player level, e.g. level 3 gives 99.
		pendingLoopCount = 1; pendingVolume = Game.volumeLevel * 33; pendingPriority = priorities[sound]; pendingIndex = sound;
		// The sound thread is only woken while Game.startCountdown is 0; otherwise the request waits until
		// wakeUp is called.
		if(Game.startCountdown == 0) notify();
	}
	final synchronized void wakeUp() { notify(); }


	/* release last player content */
	static final void Snd_release(int id) {
		players[id] = null;
	}

	/* load one sound file into its stream */
	static final void Snd_loadFile(int id) {
		if(players == null) players = new Player[24];
		Game.openResource("/n");
		if(streams == null) streams = new ByteArrayInputStream[24];
		try {
			byte[] sound = Game.readEntry(id);
			streams[id] = new ByteArrayInputStream(sound);
		} catch(Exception x) {
		}
	}

	/* play a particular sound */
	static final void Snd_play(int id, int loopCount, int volume, int priority) {

		if(Game.volumeLevel == 0 || id < 0 || id >= 24 || volume == 0) return;
		if(players == null || !enabledFlags[id]) return;
		// Restarting a sound that is already running is skipped, so a repeat does not cut it off.
		if(players[id] != null && players[id].getState() == Player.STARTED) return;

		// While the current sound still plays, a request whose priority value is greater than the
		// current sound's is ignored; an equal or smaller value takes over.
		if(currentIndex > -1) // if a sound is currently playing
			if(isPlaying(currentIndex))// if it's still playing
				if(priorities[currentIndex] < priority) return;// check for priorities
		try {
			if(currentIndex != id)
				if(players != null)
					if(currentIndex > -1 && currentIndex < players.length)
						if(players[currentIndex] != null)
						{ players[currentIndex].close(); players[currentIndex] = null; currentIndex = -1; }
			if(currentIndex != id || players[id] == null)
			{
				Snd_stop(); // stop the current sound first
				// The stream is rewound because each new Player reads the same bytes from the
				// start.
				streams[id].reset(); players[id] = Manager.createPlayer(streams[id], mimeTypes[id]);
				players[id].prefetch();
			}

			((VolumeControl)((Controllable)players[id]).getControl("VolumeControl")).setLevel(volume);
			players[id].start(); currentIndex = id;// remember the new sound
		} catch(Exception x) { System.out.println("FAILED: exception for playSound:" + x); }

	}

	/* stop the sound currently playing */
	static final void Snd_stop() {
		try {
			if(players != null)
				if(currentIndex > -1 && currentIndex < players.length)
					if(players[currentIndex] != null)
					{ players[currentIndex].close(); players[currentIndex] = null; currentIndex = -1; }
		} catch(Exception x) { System.out.println("FAILED: exception for Snd_stop:" + x); }
	}

	/* is this index playing */
	static final boolean isPlaying(int id) {
		// Only the sound recorded in currentIndex counts; a player that throws on getState is
		// treated as stopped.
		if(id > -1)
			if(currentIndex == id) {
				if(players[id] != null)
					try {
						if(players[id].getState() != Player.STARTED) return false;
						else return true;
					} catch(Exception x) { return false; }
			}
		return false;
	}

	// Constructor of the sound thread
	public SoundPlayer() {
	}

}

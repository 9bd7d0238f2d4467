/*
 * Keeps a pool of Media API players, one per slot, and each slot has a loop count and a priority.
 * load() builds and prefetches a player from a canvas resource. requestPlay() only marks a slot as
 * pending when priorities allow, and run() later starts that slot after stopping the current one.
 * stopPlayback() clears both indices. close() releases every slot and blocks any later loading or
 * playback.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {

	public SoundPlayer(GameBaseCanvas canvas, int poolSize) {
		this.canvas = canvas;
		this.pendingIndex = -1;
		this.currentIndex = -1;
		this.capacity = poolSize;
		this.loopCounts = new int[poolSize];
		this.priorities = new int[poolSize];
		this.players = new Player[poolSize];
		canvas.soundPlayer = this;
	}

	public final synchronized void close() {
		if (!closed) {
			closed = true;
			release(-1);
		}
	}

	private boolean canPlay() {
		canvas.refreshSoundState(false);
		// refreshSoundState(false) runs first so the flags are current, and soundOverride chooses
		// whether overrideSoundOn or soundAllowed decides.
		return !closed && (canvas.soundOverride ? canvas.overrideSoundOn : canvas.soundAllowed);
	}

	private static String mimeFor(byte type) {
		// Type codes 1, 2, 3, 4 and 9 select specific formats, and every other code falls back to
		// MIDI.
		return type == 1 ? "audio/x-wav"
				: type == 2 ? "audio/mpeg"
						: type == 3 ? "audio/amr"
								: type == 4 ? "audio/aac"
										: type == 9 ? "audio/imelody" : "audio/midi";
	}

	public final synchronized void run() {
		int index;
		if (!canPlay() || !canvas.soundAllowed || (index = pendingIndex) < 0) {
			return;
		}

		if (currentIndex >= 0) {
			stopPlayback();
		}

		pendingIndex = -1;
		Player player = players[index];
		try {
			player.prefetch();
		} catch (Throwable e) {
			// pendingIndex is already cleared, so a slot that fails to prefetch is dropped rather
			// than retried.
			return;
		}
		try {
			player.setMediaTime(0);
		}
		catch (Throwable e) {
		}
		try {
			player.setLoopCount(loopCounts[index]);
		}
		catch (Throwable e) {
		}

		try {
			player.start();
		}
		catch (Throwable e) {
			return;
		}
		currentIndex = index;
		activePlayer = player;
	}

	public final synchronized void load(int slot, int resourceId, int loopCount, int priority) {
		if (closed) {
			return;
		}

		if (this.players[slot] != null) {
			release(slot);
		}

		this.loopCounts[slot] = loopCount;
		this.priorities[slot] = priority;
		try {
			byte[] data = canvas.loadResource(resourceId);
			players[slot] = Manager.createPlayer(new ByteArrayInputStream(data),
					SoundPlayer.mimeFor(canvas.resourceTypes[resourceId & 1023]));
			players[slot].realize();
			players[slot].prefetch();
		} catch (Throwable e) {
		}
	}

	public final synchronized void release(int slot) {
		// -1 releases every slot in turn.
		if (slot == -1) {
			int i = 0;
			while (i < capacity) {
				release(i);
				++i;
			}
			return;
		}

		if (currentIndex == slot || pendingIndex == slot) {
			stopPlayback();
		}

		if (players[slot] != null) {
			players[slot].close();
			players[slot] = null;
		}
	}

	public final void requestPlay(int slot) {
		if (!canPlay() || !canvas.soundAllowed || players[slot] == null) {
			return;
		}

		// A lower-priority request never replaces a pending one, but an equal priority does.
		if (pendingIndex >= 0 && this.priorities[pendingIndex] > priorities[slot]) {
			return;
		}

		int current = currentIndex;
		Player active = activePlayer;
		// A louder-priority sound that is still playing is not interrupted
		if ((active != null) && (active.getState() == Player.STARTED) && this.priorities[current] > priorities[slot]) {
			return;
		}

		pendingIndex = slot;
	}

	public final synchronized void stopPlayback() {
		if (activePlayer != null) {
			try {
				if (activePlayer.getState() == Player.STARTED) {
					activePlayer.stop();
				}
			}
			catch (Throwable e) {
			}

			activePlayer = null;
		}

		pendingIndex = -1;
		currentIndex = -1;
	}

	private int pendingIndex;
	private volatile boolean closed;
	private Player activePlayer;
	private GameBaseCanvas canvas;
	private int currentIndex;
	private int capacity;
	private Player[] players;
	private int[] loopCounts;
	private int[] priorities;
}

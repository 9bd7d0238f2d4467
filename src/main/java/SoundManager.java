/**
 * Plays the game's sounds through a fifteen-slot SoundPlayer. The constructor loads every clip
 * into a fixed slot, and only the music slot loops (loop count -1). play() and stop() do nothing
 * while the screen's soundOn is 0, and they keep the screen's pendingSlot set to the last
 * requested slot. Because of that, any new request except the button sound first stops the
 * previous one.
 */
public final class SoundManager {
	public SoundManager(GameScreen gs) {
		this.context = gs;
		
		player = new SoundPlayer(gs, 15);
		
		loadSounds();
		loadEffects();
	}

	private void loadSounds() {
		player.load(SOUND_MUSIC, 20494, -1, 0);
		player.load(SOUND_DEATH, 20482, 1, 0);
		player.load(SOUND_PICKUP, 20489, 1, 0);
	}

	private void loadEffects() {
		player.load(SOUND_STRIKE, 20490, 1, 0);
		context.loadProgress++;
		player.load(SOUND_SHOT, 20493, 1, 0);
		context.loadProgress++;
		player.load(12, 20483, 1, 0);
		context.loadProgress++;
		player.load(13, 20484, 1, 0);
		context.loadProgress++;
	}

	public final void play(int id) {
		if (context.soundOn == 0)
			return;
		
		// the looping music is requested only once until stop() is called
		if (id == SOUND_MUSIC && musicRequested)
			return;
		
		if (context.pendingSlot != -1
				&& id != SOUND_BUTTON) {
			stop();
		}
		
		if (id == SOUND_MUSIC)
			musicRequested = true;
		
		player.requestPlay(id);
		// pendingSlot is recorded even when requestPlay() declines the slot because of priority or
		// sound settings.
		context.pendingSlot = (byte)id;
	}

	public final void stop() {
		if (context.soundOn == 0)
			return;
		
		if (context.pendingSlot == -1)
			return;
		
		player.stopPlayback();
		musicRequested = false;
		context.pendingSlot = -1;
	}
	
	public SoundPlayer player;

	public GameScreen context;
	
	public boolean musicRequested;

	public static final byte SOUND_STRIKE = 7;
	public static final byte SOUND_SHOT = 8;
	public static final byte SOUND_BUTTON = 5;
	public static final byte SOUND_DEATH = 2;
	public static final byte SOUND_PICKUP = 3;
	public static final byte SOUND_MUSIC = 0;
}

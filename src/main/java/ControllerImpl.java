/*
 * Plays one MIDI track at a time from string-table resources through MMAPI. Only one Player is
 * held: play closes the current one before creating the next, and disabling closes it as well. The
 * playing flag tells pause and resume which state the held player is in, so stop always leaves no
 * player open.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class ControllerImpl implements PlayerListener, Controller {
	private Player player;
	private boolean enabled;
	private boolean playing;

	public ControllerImpl() {
		this.player = null;
		this.enabled = true;
		this.playing = false;
	}

	/**
	 * The argument is ignored; startPlayer always sets level 90.
	 */
	public void setVolume(int vol) {
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if(!this.enabled) {
			this.stop();
		}
	}

	public void play(int soundId, int loops) {
		if(this.enabled && soundId != -1) {
			this.pause();
			this.playing = true;
			this.startPlayer(soundId, loops);
		}

	}

	public void resume() {
		if(this.player != null && !this.playing) {
			this.closePlayer();
		}

	}

	public void pause() {
		if(this.player != null && this.playing) {
			this.closePlayer();
		}

		this.playing = false;
	}

	public void stop() {
		this.pause();
		this.resume();
	}

	public void playerUpdate(Player player, String event, Object eventData) {
	}

	private void startPlayer(int soundId, int loops) {
		try {
			this.player = Manager.createPlayer(new ByteArrayInputStream(StringTable.readBytes(soundId, "r")), "audio/midi");
			this.player.addPlayerListener(this);
			this.player.prefetch();
			// Controls are queried after prefetch; VolumeControl levels run from 0 to 100, and a
			// loop count of -1 repeats without end. Any failure is swallowed.
			VolumeControl control = (VolumeControl)this.player.getControl("VolumeControl");
			if(control != null) {
				control.setLevel(90);
			}

			this.player.setLoopCount(loops);
			this.player.start();
		} catch(Exception e) {
			;
		}

	}

	private void closePlayer() {
		this.player.close();
		this.player = null;
	}
}

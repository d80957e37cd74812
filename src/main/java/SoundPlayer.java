import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * SoundPlayer: the sound under an untimed dialogue box. Effect starts it when such a box opens and
 * stops it when the box ends (Game.mSound). It wraps a media Player, so the callers need no
 * try; a sound that cannot play stays silent.
 */
final class SoundPlayer {
	private final Player player;

	SoundPlayer(Player player) {
		this.player = player;
	}

	final void start() {
		try {
			player.start();
		} catch (MediaException e) {
		}
	}

	final void stop() {
		try {
			player.stop();
		} catch (MediaException e) {
		}
	}
}

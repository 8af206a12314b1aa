/*
 * One shared instance plays one sound at a time: play loads the sound's bytes when none is given
 * and hands them to a Player whose content type typeOf picks from the leading bytes. It registers
 * itself as listener, so playerUpdate later clears the busy flag and closes the Player.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the incoming-message sound of a service. A sound not yet cached is read from the
 * resources (/imrcv<service> with a .mid, .wav or .amr ending) and kept in the resource cache.
 */
public final class SoundPlayer implements PlayerListener {
    private static SoundPlayer instance;
    /** False while a sound is playing. */
    public boolean finished = true;
    private Player player;

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public void play(ImageAsset sound, Account account) {
        if (sound == null) {
            String name = "/imrcv" + account.protocol;
            byte[] bytes = GameManager.resources.getResourceBytes(name);
            // No resource for the service means no sound, and finished is left unchanged.
            if (bytes == null) {
                return;
            }
            sound = new ImageAsset(name, null, null, bytes, name);
            GameManager.resources.putCached(name, sound);
        }
        try {
            this.finished = false;
            this.player = Manager.createPlayer(new ByteArrayInputStream(sound.data), typeOf(sound.data));
            this.player.addPlayerListener(this);
            this.player.start();
        } catch (Exception e) {
            // Any failure to create or start the Player marks playback finished again.
            this.finished = true;
        }
    }

    private static String typeOf(byte[] data) {
        // Arrays of four bytes or fewer, or with no MIDI or AMR header, are played as WAV.
        if (data.length > 4 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd') {
            return "audio/midi";
        }
        if (data.length > 4 && data[0] == '#' && data[1] == '!' && data[2] == 'A') {
            return "audio/amr";
        }
        return "audio/x-wav";
    }

    public void playerUpdate(Player source, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)) {
            this.finished = true;
            source.close();
        }
    }
}

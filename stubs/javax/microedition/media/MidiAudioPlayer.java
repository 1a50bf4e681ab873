/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.media.MidiAudioPlayer, the player its
 * Manager creates for "audio/midi". It must come before microemu-midp on the class path. Unlike
 * the emulator's class, the player's calls and the restart of a looping tune at its end are taken
 * one at a time, and the restart is skipped for a player no longer started: the restart runs on
 * Java Sound's event thread, and the JDK sequencer's start and its rewind take the sequencer's
 * lock and its tempo cache's lock in opposite orders, so a start from the game at that moment
 * deadlocked both threads and froze the game.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

import org.microemu.MIDletBridge;

class MidiAudioPlayer implements Player, MetaEventListener {
    private static final int END_OF_TRACK = 47;

    private Sequencer sequencer;
    private int state;
    private int loopCount = 1;
    private final Vector listeners = new Vector();

    /* Manager ignores the result and hands the player out either way. */
    boolean open(InputStream stream, String type) {
        try {
            sequencer = MidiSystem.getSequencer();
            sequencer.open();
            Synthesizer synthesizer = MidiSystem.getSynthesizer();
            synthesizer.open();
            sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
            sequencer.setSequence(MidiSystem.getSequence(stream));
            state = UNREALIZED;
            return true;
        } catch (IOException | MidiUnavailableException | InvalidMidiDataException | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized void realize() {
        state = REALIZED;
    }

    public synchronized void prefetch() {
        state = PREFETCHED;
    }

    public synchronized void start() {
        if (sequencer != null) {
            sequencer.addMetaEventListener(this);
            sequencer.start();
        }
        state = STARTED;
    }

    public synchronized void stop() {
        if (sequencer != null) {
            sequencer.stop();
        }
        state = PREFETCHED;
    }

    public synchronized void deallocate() {
        state = REALIZED;
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        state = CLOSED;
        MIDletBridge.removeMediaPlayer(this);
        if (sequencer != null) {
            sequencer.close();
        }
    }

    public synchronized long setMediaTime(long time) {
        if (sequencer != null) {
            sequencer.setMicrosecondPosition(time);
        }
        return time;
    }

    public long getMediaTime() {
        return sequencer == null ? 0 : sequencer.getMicrosecondPosition();
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return 0;
    }

    public String getContentType() {
        return "audio/midi";
    }

    /* -1 loops until stopped; n plays the tune n times. */
    public synchronized void setLoopCount(int count) {
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    /* A volume control that keeps no level: the emulator plays every tune at full volume. */
    public Control getControl(String type) {
        if (!"VolumeControl".equals(type)) {
            return null;
        }
        return new VolumeControl() {
            public int setLevel(int level) {
                return 0;
            }

            public int getLevel() {
                return 0;
            }

            public void setMute(boolean mute) {
            }

            public boolean isMuted() {
                return false;
            }
        };
    }

    public Control[] getControls() {
        return null;
    }

    /*
     * At the end of the tune a looping player starts again from the beginning; the last round
     * closes the player and tells the listeners that the media ended. A player that the game has
     * stopped or closed since the tune ended is left as it is.
     */
    public void meta(MetaMessage message) {
        if (message.getType() != END_OF_TRACK) {
            return;
        }
        synchronized (this) {
            if (state != STARTED) {
                return;
            }
            if (loopCount > 0) {
                loopCount--;
            }
            if (loopCount > 0 || loopCount == -1) {
                sequencer.setMicrosecondPosition(0);
                start();
                return;
            }
            close();
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, null);
        }
    }
}

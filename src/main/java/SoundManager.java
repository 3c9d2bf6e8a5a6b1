/*
 * Plays sounds through MMAPI players, one per row of soundTable. Each public call resolves a key
 * to a row; play first stops every row of equal or lower priority, then starts the requested one.
 * Players are created and prefetched ahead of time where the table asks for it, and some report
 * back through playerUpdate, which resets the background state. The switches in
 * Strategy2.soundOptions gate playback and that listener.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundManager implements PlayerListener {

    public int currentSound;

    /**
     * Columns as read here: 0 is the key matched by findIndex, 1 the number in the resource name,
     * 2 set to 1 means create at init, 3 set to 0 means drop the player after starting, 4 the
     * format selector, 5 the loop setting, 8 the priority compared in play.
     */
    static byte[][] soundTable = new byte[][]{
        {0, 0, 1, 1, 6, 0, 0, 0, 1},
        {1, 1, 1, 1, 6, 0, 0, 0, 8},
        {2, 2, 1, 1, 6, 0, 0, 0, 8},
        {3, 3, 1, 1, 6, 0, 0, 0, 8},
        {4, 4, 1, 1, 6, 0, 0, 0, 6},
        {5, 5, 1, 1, 6, 0, 0, 0, 7},
        {6, 6, 1, 1, 10, 0, 0, 0, 3},
        {7, 7, 1, 1, 10, 0, 0, 0, 4},
        {8, 8, 1, 1, 10, 0, 0, 0, 5},
        {9, 9, 1, 1, 10, 0, 0, 0, 2},
        {10, 10, 1, 1, 10, 0, 0, 0, 2},
        {11, 11, 1, 1, 10, 0, 0, 0, 2},
        {12, 12, 1, 1, 10, 0, 0, 0, 2},
        {13, 13, 1, 1, 10, 0, 0, 0, 2},
        {14, 14, 1, 1, 10, 0, 0, 0, 2},
        {15, 15, 1, 1, 10, 0, 0, 0, 2},
        {16, 16, 1, 1, 10, 0, 0, 0, 2},
        {17, 17, 1, 1, 10, 0, 0, 0, 2},
        {18, 18, 1, 1, 10, 0, 0, 0, 2},
        {19, 19, 1, 1, 10, 0, 0, 0, 2},
        {20, 20, 1, 1, 10, 0, 0, 0, 2}
    };

    /**
     * One slot per table row, null until createPlayer succeeds or after startPlayer drops it.
     */
    Player[] players;

    public boolean backgroundStarted = false;

    /**
     * Row of the last player whose start did not throw; startPlayer starts nothing else while that
     * one is still STARTED.
     */
    private int lastStartedSound;

    public int backgroundSound = 1;

    /**
     * Every row in the table has column 2 set to 1, so all players are created at construction.
     */
    public void initPlayers() {
        players = new Player[soundTable.length];
        for (int i = 0; i < soundTable.length; i++) {
            if (soundTable[i][2] == 1) {
                createPlayer(i);
            }
        }
    }

    public void play(int key) {
        currentSound = findIndex(key);
        if (currentSound < 0) {
            return;
        }
        if (!Strategy2.soundOptions[0] && !Strategy2.soundOptions[1]) {
            return;
        }
        // stopById treats i as a key; every key equals its row index, so row i is stopped. The
        // requested row is included, which returns a started player to PREFETCHED so it can
        // restart. Example: key 4 (priority 6) stops rows 0, 4 and 6 to 20 but leaves rows 1, 2, 3
        // and 5; if one of those was last started and still plays, the new sound is skipped.
        for (int i = 0; i < players.length; i++) {
            if (soundTable[i][8] <= soundTable[currentSound][8]) {
                stopById(i);
            }
        }
        if (soundTable[currentSound][2] == 1) {
            startPlayer(currentSound);
        } else {
            createPlayer(currentSound);
            startPlayer(currentSound);
        }
    }

    public void stopById(int key) {
        int i = findIndex(key);
        if (i < 0) {
            return;
        }
        stopPlayer(i);
    }

    public void stopAll() {
        int i = soundTable.length;
        while (--i >= 0) {
            stopPlayer(i);
        }
    }

    private void stopPlayer(int i) {
        switch (soundTable[i][4]) {
            case 6:
            case 7:
            case 10:
                if (players[i] != null) {
                    Player player = players[i];
                    try {
                        player.stop();
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    /**
     * Loads "/" plus column 1 plus the extension, e.g. row 4 loads "/4.mid"; prefetching lets a
     * later start begin without loading. Only rows 1 to 3 get this object as listener, and a
     * failure leaves the slot null after closing the stream.
     */
    private void createPlayer(int i) {
        if (players[i] == null) {
            String extension = null;
            String mimeType = null;
            switch (soundTable[i][4]) {
                case 6: //midi
                    extension = ".mid";
                    mimeType = "audio/midi";
                    break;
                case 7: //imelody
                    extension = ".iml";
                    mimeType = "audio/imelody";
                    break;
                case 10: //amr
                    extension = ".amr";
                    mimeType = "audio/amr";
                    break;
            }
            if (players[i] == null && extension != null && mimeType != null) {
                InputStream in = getClass().getResourceAsStream("/" + soundTable[i][1] + extension);
                try {
                    players[i] = Manager.createPlayer(in, mimeType);
                    if (players[i] != null) {
                        players[i].prefetch();
                        if ((i == 1 || i == 2 || i == 3)) {
                            players[i].addPlayerListener(this);
                        }
                    }
                } catch (Exception e) {
                    try {
                        in.close();
                    } catch (Exception closeError) {
                    }
                }
            }
        }
    }

    private void startPlayer(int i) {
        switch (soundTable[i][4]) {
            case 6: //midi
            case 7: //imelody
            case 10: //amr
                if (players[i] != null) {
                    Player player = players[i];
                    if (player.getState() == Player.PREFETCHED) {
                        if (players[lastStartedSound] == null || players[lastStartedSound].getState() != Player.STARTED) {
                            // A negative column 5 loops forever; otherwise it is a repeat count,
                            // so 0 plays once and 2 plays three times.
                            if (soundTable[i][5] < 0) {
                                player.setLoopCount(-1);
                            } else {
                                player.setLoopCount(soundTable[i][5] + 1);
                            }
                            try {
                                player.start();
                                try {
                                    player.setMediaTime(0);
                                } catch (Exception e) {
                                }
                                // Recorded only when start did not throw.
                                lastStartedSound = i;
                            } catch (Exception e) {
                            }
                            // Rows with column 3 at 0 lose their player after starting, so the
                            // next play creates a new one.
                            if (soundTable[i][3] == 0) {
                                players[i] = null;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Linear scan returning the first row whose column 0 equals key, or -1.
     */
    private int findIndex(int key) {
        for (int i = 0; i < soundTable.length; i++) {
            if (soundTable[i][0] == key) {
                return i;
            }
        }
        return -1;
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (Strategy2.soundOptions[1]) {
            // When media ends, a new random background sound from 1 to 3 is chosen and
            // backgroundStarted is cleared. This runs only while soundOptions[1] is set.
            if (event.equals(PlayerListener.END_OF_MEDIA)) {
                try {
                    player.stop();
                    backgroundSound = Strategy2.randomRange(1, 3);
                    backgroundStarted = false;
                } catch (Exception e) {
                }
            } else if (event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.ERROR)) {
                // STOPPED and ERROR also clear backgroundStarted but keep the current
                // backgroundSound.
                try {
                    player.getMediaTime();
                    player.stop();
                    backgroundStarted = false;
                } catch (Exception e) {
                }
            }
        }
    }

    public SoundManager() {
        initPlayers();
    }
}

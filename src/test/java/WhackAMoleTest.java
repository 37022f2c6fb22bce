/*
 * Drives one MoleGame through MicroEmulator, which runs inside the test's JVM, by calling its key
 * handlers directly and polling its public fields until the expected values appear. waitFor polls
 * a Condition against a deadline. frames waits for frameCount to advance. press wraps each key in
 * frames so the game thread sees it go down and then up. select, openMenuEntry and play navigate
 * with these. Tests stage situations by writing game arrays such as moleBounds, saveData, score
 * and lives, and most of them end on the main menu for the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs the real MoleMidlet in MicroEmulator, headless, and plays it through
 * the keys the phone sends. One test a job, then the rules they rest on.
 * The MIDlet is shared, so the tests run in name order and exit is last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WhackAMoleTest {

    /**
     * Soft keys use negative codes, so they can never collide with the character codes '0' to '9'
     * that the other tests send.
     */
    static final int LEFT_SOFT = -1, RIGHT_SOFT = -4;
    static MoleMidlet midlet;
    static MoleGame game;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Loading through the system class loader makes the emulator's MoleMidlet the same class
        // as the one named here, so the instanceof check and cast below work; the memory record
        // store keeps saves from outliving the run.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device",
                "org/microemu/device/default/siemens.xml", "MoleMidlet"});
        long end = System.currentTimeMillis() + 10000;
        // The MIDlet can be current before its game field is set, so the loop waits for both,
        // failing after 10 seconds.
        while (!(MIDletBridge.getCurrentMIDlet() instanceof MoleMidlet)
                || ((MoleMidlet) MIDletBridge.getCurrentMIDlet()).game == null) {
            assertTrue("MoleMidlet did not start", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        midlet = (MoleMidlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls every 5 ms for at most 15 seconds; a timeout fails the test with the given description
     * rather than hanging.
     */
    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static void frames(int count) throws InterruptedException {
        // The target is fixed before waiting, so the count is relative to now: at frameCount 100
        // with count 3, this waits for 103 or more.
        final int until = game.frameCount + count;
        waitFor(count + " frames", new Condition() {
            public boolean holds() { return game.frameCount >= until; }
        });
    }

    /**
     * The frames while the key is held and again after release let the frame loop see a separate
     * down and up, which repeated presses of the same key need (t12 shows that a held key strikes
     * only once).
     */
    static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        frames(3);
        game.keyReleased(key);
        frames(3);
    }

    static void select(int index) throws InterruptedException {
        // '8' steps down with wrap-around (t02), and the main menu has five entries, so at most
        // five presses reach any index; otherwise the assertion fails.
        for (int i = 0; i < 5 && game.menuIndex != index; i++) {
            press('8');
        }
        assertEquals(index, game.menuIndex);
    }

    static void openMenuEntry(int index) throws InterruptedException {
        select(index);
        press('5');
    }

    /** Starts a game from the main menu and waits for the intro to end. */
    static void play() throws InterruptedException {
        openMenuEntry(0);
        // Entry 0 leads to screen state 2, the playing screen to which LEFT_SOFT also returns
        // after a pause.
        assertEquals(2, game.screenState);
        waitFor("the intro", new Condition() {
            public boolean holds() { return game.gamePhase == 1; }
        });
        emptyHoles();
    }

    /** Closes every hole for a long time, so that no mole rises unasked. */
    static void emptyHoles() throws InterruptedException {
        // A strike from an earlier press may still be animating, so holes are only reset once
        // every hammer timer is back to 0.
        waitFor("the hammer to rest", new Condition() {
            public boolean holds() {
                for (int p = 0; p < 9; p++) {
                    if (game.hammerTimer[p] != 0) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Two passes with frames between them, so any value the game writes during the first
        // pass's frames is overwritten again.
        for (int round = 0; round < 2; round++) {
            for (int p = 0; p < 9; p++) {
                // Each hole has a start and length pair in sequencePos units. A start 100000 past
                // now keeps the window far ahead: at sequencePos 1200 it opens at 101200.
                game.moleBounds[p * 2] = (int) game.sequencePos + 100000;
                game.moleBounds[p * 2 + 1] = 10;
                // A moleResult of 0 means no outcome yet; waitForResult waits for it to become
                // nonzero.
                game.moleHit[p] = game.moleMoving[p] = game.moleResult[p] = 0;
                game.moleCooldown[p] = 0;
            }
            frames(3);
        }
    }

    /** Raises a mole of a kind in a hole for the given ticks, which began a few ticks ago. */
    static void raise(int hole, int kind, int length) throws InterruptedException {
        game.moleType[hole] = kind;
        // A start 5 ticks back makes the window already open, so the mole is up at once for the
        // rest of its length.
        game.moleBounds[hole * 2] = (int) game.sequencePos - 5;
        game.moleBounds[hole * 2 + 1] = length;
        frames(2);
    }

    static void waitForResult(final int hole) throws InterruptedException {
        waitFor("the result in hole " + (hole + 1), new Condition() {
            public boolean holds() { return game.moleResult[hole] != 0; }
        });
    }

    /** Whether most of the game's screen below the title is black, as the pause screen leaves it. */
    static boolean screenMostlyBlack() {
        // Reads the emulator's display, not the game's offscreen image, and checks rows 20 to 175
        // of a 132-pixel width, skipping the title; alpha is masked off, so only RGB 0 counts as
        // black.
        javax.microedition.lcdui.Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[132 * 156];
        screen.getRGB(rgb, 0, 132, 0, 20, 132, 156);
        int black = 0;
        for (int i = 0; i < rgb.length; i++) {
            black += (rgb[i] & 0xffffff) == 0 ? 1 : 0;
        }
        return black > rgb.length / 2;
    }

    static void backToMenu() throws InterruptedException {
        // RIGHT_SOFT leads back to the main menu both from play and from the submenus, as the two
        // assertions check.
        press(RIGHT_SOFT);
        assertEquals(1, game.screenState);
        assertEquals(0, game.subMenu);
    }

    @Test
    public void t01StartShowsLogoSplashAndPressAnyKey() throws Exception {
        waitFor("press any key", new Condition() {
            // Load step 4 with menu phase 1 is the state these tests treat as the press-any-key
            // screen; any key, here '7', moves on.
            public boolean holds() { return game.loadStep == 4 && game.menuPhase == 1; }
        });
        assertEquals(0, game.screenState);
        assertTrue(game.dialogCount > 1);
        assertEquals("Catch me if you can! ", game.dialogLines[1]);
        press('7');
        assertEquals(1, game.screenState);
        assertEquals(0, game.subMenu);
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void t02MainMenuMovesWrapsAndOpens() throws Exception {
        // '2' steps up and wraps from index 0 to the last entry, 4.
        press('2');
        assertEquals(4, game.menuIndex);
        press('8');
        assertEquals(0, game.menuIndex);
        press('8');
        press('8');
        assertEquals(2, game.menuIndex);
        press('5');
        assertEquals(3, game.screenState);
        backToMenu();
        press('8');
        assertEquals(3, game.menuIndex);
        // On entry 3, LEFT_SOFT opens the settings just as '5' does, and leaving keeps menuIndex.
        press(LEFT_SOFT);
        assertEquals(3, game.subMenu);
        backToMenu();
        assertEquals(3, game.menuIndex);
    }

    @Test
    public void t03PlayScoresHitsAndTakesBulbsForMisses() throws Exception {
        play();
        assertEquals(10, game.lives);
        raise(4, 1, 300);
        // Keys '1' to '9' strike holes 0 to 8, so '5' hits hole 4; a kind-1 hit scores 1, and
        // striking the empty hole 0 costs one of the 10 lives.
        press('5');
        waitForResult(4);
        assertEquals(1, game.score);
        assertEquals(10, game.lives);
        emptyHoles();
        press('1');
        waitForResult(0);
        assertEquals(9, game.lives);
        // the talking mole says a one-word line with no space after it
        emptyHoles();
        // A length of 100000 keeps the mole up through the whole wait for the taunt.
        raise(8, 1, 100000);
        waitFor("the taunt to end", new Condition() {
            public boolean holds() { return game.bubbleTimer == 0 && !game.speaking; }
        });
        // Every line holds the same literal, so whichever line the game picks, the reference
        // comparison below matches it.
        for (int i = 0; i < game.dialogCount; i++) {
            game.dialogLines[i] = "Gotcha!";
        }
        // Resetting the last speech time makes the next line due at once.
        game.lastSpeechTime = 0;
        waitFor("the line", new Condition() {
            public boolean holds() { return game.activeLine == game.dialogLines[0]; }
        });
        frames(2);
        int width = game.offscreenImage.getWidth(), height = game.offscreenImage.getHeight();
        int[] rgb = new int[width * height];
        game.offscreenImage.getRGB(rgb, 0, width, 0, 0, width, height);
        boolean drawn = false;
        // Any pure black pixel in the offscreen image counts as the drawn word.
        for (int i = 0; i < rgb.length; i++) {
            drawn |= (rgb[i] & 0xffffff) == 0;
        }
        assertTrue("the word is drawn in the bubble", drawn);
        backToMenu();
        // Returning to the menu sets the score back to 0.
        assertEquals(0, game.score);
    }

    @Test
    public void t04GameOverAndHighScoreName() throws Exception {
        play();
        game.score = 7;
        game.lives = 1;
        // Striking the empty hole with one life left ends the game and brings up screen state 8.
        press('1');
        waitFor("the game-over screen", new Condition() {
            public boolean holds() { return game.screenState == 8 && game.menuPhase == 1; }
        });
        press(LEFT_SOFT);
        assertEquals(1, game.subMenu);
        assertEquals(0, game.highscoreSlot);
        // Two presses of '2' give B once the letter is accepted, one press of '5' gives J,
        // RIGHT_SOFT deletes it, and three presses of '6' give O; LEFT_SOFT then stores "BO".
        press('2');
        press('2');
        waitFor("B to be accepted", new Condition() {
            public boolean holds() { return game.nameLength == 1; }
        });
        press('5');
        waitFor("J to be accepted", new Condition() {
            public boolean holds() { return game.nameLength == 2; }
        });
        press(RIGHT_SOFT);
        assertEquals(1, game.nameLength);
        press('6');
        press('6');
        press('6');
        press(LEFT_SOFT);
        frames(3);
        assertEquals(-1, game.highscoreSlot);
        assertEquals("BO", game.scoreNames[0]);
        // A high-score row is 20 ints starting at index 10: name characters first, score at offset
        // 19.
        assertEquals(7, game.saveData[10 + 19]);
        press(RIGHT_SOFT);
        assertEquals(0, game.subMenu);
        // The frames give the game thread time to store the record before the array is changed and
        // then reloaded from storage.
        frames(3);
        game.saveData[10] = 0;
        game.saveData[10 + 19] = 0;
        game.loadScores();
        assertEquals('B', game.saveData[10]);
        assertEquals('O', game.saveData[11]);
        assertEquals(7, game.saveData[10 + 19]);
    }

    @Test
    public void t05HighScoreTable() throws Exception {
        openMenuEntry(1);
        assertEquals(1, game.subMenu);
        assertEquals(-1, game.highscoreSlot);
        // Empty rows of the table read "....".
        assertEquals("....", game.scoreNames[game.maxScores - 1]);
        backToMenu();
        assertEquals(1, game.menuIndex);
    }

    @Test
    public void t06FourInstructionPages() throws Exception {
        openMenuEntry(2);
        assertEquals(3, game.screenState);
        for (int page = 1; page <= 3; page++) {
            press(LEFT_SOFT);
            assertEquals(page, game.menuPhase);
        }
        press(LEFT_SOFT);
        // LEFT_SOFT on the last of pages 0 to 3 stays on page 3.
        assertEquals(3, game.menuPhase);
        backToMenu();
        assertEquals(2, game.menuIndex);
    }

    @Test
    public void t07SettingsToggleAndAreSaved() throws Exception {
        openMenuEntry(3);
        assertEquals(3, game.subMenu);
        // Settings live at saveData 0 (sound) and 1 (vibration); '5' toggles the selected one.
        int sound = game.saveData[0], vibration = game.saveData[1];
        press('5');
        assertEquals(1 - sound, game.saveData[0]);
        press('8');
        press('5');
        assertEquals(1 - vibration, game.saveData[1]);
        backToMenu();
        frames(3);
        game.saveData[0] = sound;
        game.saveData[1] = vibration;
        game.loadScores();
        assertEquals(1 - sound, game.saveData[0]);
        assertEquals(1 - vibration, game.saveData[1]);
    }

    @Test
    public void t08PauseAndResume() throws Exception {
        play();
        // Pausing switches to screen state 7, and resuming keeps it there until LEFT_SOFT, with
        // lives unchanged.
        midlet.pauseApp();
        assertEquals(7, game.screenState);
        Thread.sleep(200);
        midlet.startApp();
        frames(3);
        assertEquals(7, game.screenState);
        press(LEFT_SOFT);
        assertEquals(2, game.screenState);
        assertEquals(10, game.lives);
        backToMenu();
        // the first two instruction pages are drawn again after a pause
        openMenuEntry(2);
        for (int page = 0; page < 2; page++) {
            waitFor("the page to stand still", new Condition() {
                public boolean holds() { return game.menuPhase == 0 || game.gamePhase == 1; }
            });
            frames(3);
            midlet.pauseApp();
            midlet.startApp();
            frames(3);
            // After resuming, most of the screen is black until LEFT_SOFT redraws the same page.
            assertTrue(screenMostlyBlack());
            press(LEFT_SOFT);
            assertEquals(3, game.screenState);
            assertEquals(page, game.menuPhase);
            assertFalse("page " + (page + 1) + " is drawn after resuming", screenMostlyBlack());
            press(LEFT_SOFT);
        }
        backToMenu();
    }

    @Test
    public void t10FastDynamiteAndBonusMoles() throws Exception {
        play();
        // kind, points, lives before, lives after (the standard mole: t03)
        int[][] kinds = {{3, 5, 8, 8}, {2, -1, 8, 7}, {4, 1, 7, 9}};
        for (int i = 0; i < kinds.length; i++) {
            emptyHoles();
            game.score = 10;
            game.lives = kinds[i][2];
            raise(4, kinds[i][0], 300);
            press('5');
            waitForResult(4);
            assertEquals("score, kind " + kinds[i][0], 10 + kinds[i][1], game.score);
            assertEquals("lives, kind " + kinds[i][0], kinds[i][3], game.lives);
        }
        backToMenu();
    }

    @Test
    public void t11EscapedMoleCostsALife() throws Exception {
        play();
        // Started 5 ticks back with length 60, the mole goes down unhit, so its result arrives and
        // costs a life without scoring.
        raise(2, 1, 60);
        waitForResult(2);
        assertEquals(9, game.lives);
        assertEquals(0, game.score);
        backToMenu();
    }

    @Test
    public void t12HeldKeyStrikesOnce() throws Exception {
        play();
        game.keyPressed('3');
        // Holding '3' over an empty hole for 1.5 seconds must cost exactly one life, 10 down to 9.
        Thread.sleep(1500);
        game.keyReleased('3');
        frames(3);
        assertEquals(9, game.lives);
        backToMenu();
    }

    @Test
    public void t13HighScoreInsertionShiftsLowerEntries() throws Exception {
        int[] scores = {50, 30, 10};
        for (int rank = 0; rank < 3; rank++) {
            game.saveData[10 + rank * 20] = 'A' + rank;
            game.saveData[10 + rank * 20 + 1] = 0;
            game.saveData[10 + rank * 20 + 19] = scores[rank];
        }
        // 30 ties rank 1, so the new entry goes below it into slot 2 with an empty name, and C
        // with 10 moves down to row 3.
        game.score = 30;
        openMenuEntry(1);
        assertEquals(2, game.highscoreSlot);
        assertEquals(0, game.saveData[10 + 2 * 20]);
        assertEquals(30, game.saveData[10 + 2 * 20 + 19]);
        assertEquals('C', game.saveData[10 + 3 * 20]);
        assertEquals(10, game.saveData[10 + 3 * 20 + 19]);
        assertEquals("B", game.scoreNames[1]);
        press(LEFT_SOFT);
        assertEquals(-1, game.highscoreSlot);
        backToMenu();
    }

    @Test
    public void t14SaveFormatRoundTrip() throws Exception {
        // These values test all four bytes, the sign and the extremes of a 32-bit int through save
        // and load.
        int[] values = {0, 1, 255, 256, 70000, 123456789, -5, Integer.MIN_VALUE};
        int[] before = (int[]) game.saveData.clone();
        for (int i = 0; i < values.length; i++) {
            game.saveData[400 + i] = values[i];
        }
        game.saveScores();
        for (int i = 0; i < values.length; i++) {
            game.saveData[400 + i] = 42;
        }
        game.loadScores();
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], game.saveData[400 + i]);
        }
        // The earlier array is restored, so later tests see their own data.
        System.arraycopy(before, 0, game.saveData, 0, before.length);
    }

    @Test
    public void t99ExitSavesAndEnds() throws Exception {
        // Flipping vibration before exit makes the save on exit detectable by reloading
        // afterwards.
        game.saveData[1] = 1 - game.saveData[1];
        int vibration = game.saveData[1];
        select(4);
        // A bare keyPressed is used because press waits on frames, which stop once the game thread
        // has ended.
        game.keyPressed('5');
        midlet.gameThread.join(10000);
        assertFalse(midlet.gameThread.isAlive());
        assertTrue(game.scoresSaved);
        game.saveData[1] = 1 - vibration;
        game.loadScores();
        assertEquals(vibration, game.saveData[1]);
    }
}

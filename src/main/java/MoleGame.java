/*
 * Runs a whack-a-mole game: runFrame is called once per frame, steps through staged loading and
 * then dispatches on screenState to the any-key prompt, menus, intro and play, instructions, exit
 * save, pause or game-over screen. During play, setMoleBounds turns the keyframe sequences in
 * animationScript into per-hole time windows in moleBounds, measured on sequencePos. updateGame
 * then matches presses of keyStates[1] to keyStates[9] against those windows to score hits, misses
 * and escapes. paintGame calls updateGame before drawing, and drawMole, the hammer and the result
 * images all read the same windows and per-hole arrays. Settings and the 20-entry score table
 * share saveData, which loadScores and saveScores move to and from a record store.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Man-made game about moles.
 */
public final class MoleGame extends WhackCanvas {

    /**
     * Fetched anew on each runFrame call; it is only used to request garbage collection after the
     * logo and splash images are released while loading.
     */
    public Runtime runtime;

    // //////////////////////////////////
    // Game vars
    // //////////////////////////////////
    public boolean gameOver = false;
    /**
     * Set once saveScores has run on the exit screen, so later frames in that state do not write
     * the record store again.
     */
    public boolean scoresSaved = false;
    /**
     * Lets paintInstructionText draw the static text page once per visit; resuming from the pause
     * screen clears it so the page is drawn again.
     */
    public boolean instructionTextShown = false;
    /**
     * Redraw level shared by the menu screens: 2 repaints the whole background and all text, 1
     * repaints text without the full background (settings page), 0 means nothing changed; each
     * paint method drops it to 0 when done.
     */
    public int redrawState = 2;
    public int pauseImage; // Pause image

    /**
     * Frames that still need the whole background. While it is positive paintGame repaints
     * everything; otherwise it only restores the area below y = 20, so any sprite drawn above that
     * line sets this to 2 to be erased later. It is decremented once per paintGame and never goes
     * below 0.
     */
    public int refreshCountdown = 1;
    /**
     * Makes drawBulbs redraw the bulb row when lives or the flash change; it stays set while a
     * bulb is blinking.
     */
    public boolean hudDirty = true;
    /**
     * Makes paintGame redraw the score number; cleared right after drawing.
     */
    public boolean scoreChanged = true;
    /**
     * True from a successful speak call until updateGame sees bubbleTimer reach 0; that moment
     * stamps lastSpeechTime, which starts the quiet period speak enforces.
     */
    public boolean speaking = false;
    /**
     * Screen state that the pause screen (state 7) returns to when it is left.
     */
    public int nextScreen = 0;
    /**
     * pauseDuration is the length of the last pause; on resume it is added to every wall-clock
     * base so no timer jumps.
     */
    public long pauseStartTime = 0, pauseDuration = 0;
    /**
     * Last time paintGame saw a mole up; the idle nag only speaks once 2000 ms have passed since
     * then.
     */
    public long lastNagTime = 0;
    public long lastSpeechTime = 0;
    /**
     * Text of the last accepted speech; speak refuses to say it again right away.
     */
    public String currentSpeech = "none";
    /**
     * Menu page shown by paintMenu: 0 main menu, 1 highscores, 3 settings.
     */
    public int subMenu = 0;
    /**
     * Phase counter whose meaning depends on the screen. In the mole menus it is the entry whose
     * mole is fully up (99 while none is). On the any-key screen it is 0 before the prompt is
     * drawn. On highscores it is 0 until the table is prepared. On game over and instructions it
     * is the current page.
     */
    public int menuPhase = 0;
    /**
     * Entry being selected; it differs from menuPhase while the selection mole animation is still
     * running.
     */
    public int menuIndex = 0;
    /**
     * Reference time of the selection animation: the old mole sinks during the first menuMoleTime
     * ms after it and the new mole rises during the next menuMoleTime ms.
     */
    public long menuChangeTime = 0;
    public int sfxHit; // Standard or fast mole hit
    public int sfxBonus; // Bonus mole hit
    public int sfxMiss; // Dynamite mole hit
    public int sfxEscape; // Mole escaped
    public int sfxWrongHole; // Hit a hole with no mole
    /**
     * Sound handle queued when the mole starts to speak, skipped for speech marked to go without
     * sound.
     */
    public int sfxSpeech;
    /**
     * Rank of the highscore record being named, or -1 when no name is being entered.
     */
    public int highscoreSlot = -1;
    /**
     * Key whose letters are being cycled in name entry; with letterIndex it selects
     * keyMap[nameCursor * 5 + letterIndex].
     */
    public int nameCursor = 0;
    public int letterIndex = 0;
    /**
     * Time the pending letter was last changed, or 0 when no letter is pending; a pending letter
     * is committed after 1000 ms without change.
     */
    public long letterTime = 0;
    /**
     * Characters committed to the name so far, which is also the offset in the record where the
     * next one is written.
     */
    public int nameLength = 0;
    /**
     * Highscore rows that fit on screen: (screenHeight - 75) / (lineHeight + lineHeight / 2) - 1.
     * Example: a 208 px screen with lineHeight 12 gives 133 / 18 - 1 = 6.
     */
    public int maxScores = 0;
    /**
     * Persistent settings and scores: index 0 is sound (1 on) and index 1 vibration. From index 10
     * come 20 records of 20 ints each, with name characters from the record start up to a 0 and
     * the score at offset 19. saveScores writes all 410 ints as 1640 bytes.
     */
    public int[] saveData = new int[10 + 20 * 20];
    /**
     * Screen run by runFrame: 0 any-key prompt, 1 menus, 2 intro and play, 3 instructions, 4 exit
     * save, 7 pause, 8 game over.
     */
    public int screenState = 0;
    /**
     * Music handle, queued with mode 0 and stopped when play starts, when sound is switched off or
     * on exit.
     */
    public int musicTrack = -1;
    public int score = 0;
    /**
     * Loading stage advanced by loadGameAssets: 0 logo, 1 waiting out the logo time, 2 splash, 3
     * bulk loading, 4 done.
     */
    public int loadStep = 0;
    public int frameCount = 0;
    /**
     * Shared by every random choice; each use takes nextInt, negates a negative value and reduces
     * it with %.
     */
    public static Random random = new Random();
    public int daydreamImage; // Logo image
    public int splashImage; // Splash image
    public int backgroundImage; // Background image
    public int menuBackground;
    /**
     * Index 0 is drawn before the mole and index 1 after it, so the front of the hole covers the
     * mole's lower body.
     */
    public int[] holeImages = new int[2];
    public int[] moleX = new int[9]; // Hole's X position
    public int[] moleY = new int[9]; // Hole's Y position
    /**
     * 0 while the intro runs and 1 once it has ended and resetBoard started the first mole
     * sequence; resetTiming sets it back to 0.
     */
    public int gamePhase = 0;
    /**
     * Four hammer frames, chosen through hitFrameTable.
     */
    public int[] hitImages = new int[4];
    /**
     * Maps the 12 steps of a hammer swing to frames: down through frames 0 to 3, held on frame 3,
     * then back up to 0.
     */
    public final int[] hitFrameTable = { 0, 1, 2, 3, 3, 3, 3, 3, 3, 2, 1, 0 };
    /**
     * Per-hole judging state. It is 0 while no hammer swings there, and paintGame sets it to 1
     * when the swing reaches step 3. updateGame sets it to 2 once that hit is judged, so each
     * swing is judged only once.
     */
    public final int[] moleActive = new int[9];
    /**
     * Counts wall-clock ms / 9 since hammerStartTime; 0 means idle, and any positive value means a
     * swing is running.
     */
    public long[] hammerTimer = new long[9]; // Timers of the hammer animation
    /**
     * Button sprite and size, used for the numbered buttons of the intro.
     */
    public int buttonImage, // Image of Button
            buttonHeight, buttonWidth;
    public int[] dynamiteImages = new int[3]; // Image of Dynamite mole
    public int[] smallMoleImages = new int[3];// Image of Standard mole
    public int[] bonusMoleImages = new int[6]; // Image of bonus mole
    public int[] talkingMoleImages = new int[3];// Image of the talking mole
    public int fastMoleImage; // Image of Fast mole
    public int[] bulbImages = new int[2]; // Images of lightbulbs
    /**
     * Bonus moles cap lives at 10 and it is floored at 0; reaching 0 ends play.
     */
    public int lives = 10, // Number of missed moles left
            flashTimer = 0; // The lights flashing upon missing a mole
    public int[] hitFeedbackImages = new int[7]; // Images showing the result
                                                  // of a mole hit
    public int[] moleResult = new int[9]; // The result of a mole hit
    /**
     * Time left to show the hit result, in game-clock units of 10 ticks; while positive it also
     * blocks a new judgement at that hole.
     */
    public long[] moleCooldown = new long[9];
    /**
     * Set at each setMoleBounds call and cleared when a keyframe is found; updateGame starts the
     * next sequence only when it is set and all nine windows are empty.
     */
    public boolean spawnPending = false; // Whether the sequence has run out
                                          // of moles
    public int[] moleBounds = new int[18]; // The time in which a mole is up
                                            // or down
    public int sequenceCount = 0, keyframeCount = 0;
    public int[] sequenceStarts; // The indexes where the first
                                  // mole command for each mole
                                  // sequence begins
    public int[] slotUses = new int[9]; // The amount of times
                                           // that each mole position
                                           // has been used, to determine
                                           // which keyframe of the
                                           // sequence it takes next
    public int[] animationScript = { 254, 0, 0, 100, 4, 100, 100, 8, 200, 100, 254, 0, 0, 100, 1, 100, 100, 2, 200,
            100, 254, 3, 0, 100, 4, 100, 100, 5, 200, 100, 254, 1, 0, 100, 7, 100, 100, 3, 200, 100, 5, 300, 100, 254,
            1, 0, 100, 5, 100, 100, 7, 200, 100, 3, 300, 100, 254, 0, 0, 100, 2, 100, 100, 8, 200, 100, 6, 300, 100,
            254, 0, 0, 100, 8, 100, 100, 2, 200, 100, 6, 300, 100, 254, 0, 0, 100, 4, 33, 100, 8, 66, 100, 3, 200, 100,
            7, 233, 100, 6, 333, 100, 254, 0, 0, 100, 2, 166, 100, 4, 133, 100, 6, 266, 100, 8, 283, 100, 254, 4, 0,
            100, 3, 66, 100, 5, 73, 100, 1, 200, 100, 7, 206, 100, 4, 233, 100, 254, 0, 0, 100, 1, 10, 100, 7, 100,
            100, 7, 110, 100, 254, 4, 0, 66, 4, 0, 66, 3, 83, 100, 4, 0, 100, 5, 150, 100, 255 };
    /**
     * Five blocks of nine at offsets 0, 9, 18, 27 and 36, each an ordering of holes 0 to 8.
     * slotTable[sequenceOffset + slot] gives the hole a script slot uses, so one sequence can
     * appear mirrored or turned. Example: with offset 9, slot 0 is hole 2.
     */
    public int[] slotTable = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 2, 1, 0, 5, 4, 3, 8,
            7, 6, 6, 7, 8, 3, 4, 5, 0, 1, 2, 2, 5, 8, 1, 4, 7, 0, 3, 6, 6, 3,
            0, 7, 4, 1, 8, 5, 2, 0 };
    /**
     * sequenceOffset is the start of the chosen slotTable block, sequenceIndex the sequence being
     * played.
     */
    public int sequenceOffset = 0, sequenceIndex = 0;
    /**
     * Per hole: 0 nothing drawn, 1 standard, 2 dynamite, 3 fast, 4 bonus.
     */
    public int[] moleType = new int[9]; // Types of All moles
    /**
     * Sprite position as drawn last frame; the hit animation keeps sliding from these values.
     */
    public int[] moleDrawY = new int[9];
    public int[] moleDrawX = new int[9];
    /**
     * Zero or less means nothing of the mole is visible, which paintGame reads as a mole that has
     * gone down.
     */
    public int[] moleClipH = new int[9]; // The height of the mole's clipping
                                          // rectangle
    public int[] moleImage = new int[9]; // The sprites for each mole
    /**
     * Measured in nowTicks units.
     */
    public long[] hitStartTicks = new long[9]; // Start of the hit animation
    /**
     * sequencePos is the game clock of the current sequence in units of 10 ticks; lastUpdateTicks
     * is the nowTicks value it was last advanced to; hammerStartTime is the wall-clock start of
     * the current swing.
     */
    public long sequencePos = 0, lastUpdateTicks = 0, hammerStartTime = 0;
    public int holeWidth = 1, holeHeight = 1; // Sprite size
    /**
     * Set to 1 when a hit is judged; the mole then slides down, and drawMole clears it when it
     * reschedules the hole.
     */
    public int[] moleHit = new int[9]; // Whether each mole was hit
    public int smallMoleHeight = 1;
    public int smallMoleWidth = 1; // Sprite size
    public int dynamiteHeight = 1; // Sprite size
    public int dynamiteWidth = 1; // Sprite size
    public int fastMoleHeight = 1; // Sprite size
    public int fastMoleWidth = 1; // Sprite size
    public int bonusMoleHeight = 1; // Sprite size
    public int bonusMoleWidth = 1; // Sprite size
    public int talkingMoleHeight = 1; // Talking mole sprite size
    public int[] phaseTable = { 0, 0, 1, 2, 1, 0 }; // Phasing
                                                     // animation
                                                     // reference
                                                     // table
    public int maxStep = 5; // The last index in the table
    public int[] indexTable = { 2, 1, 0 };// Phasing animation
                                          // reference table
                                          // for dynamite moles
    public int maxIndex = 2; // The last index in the table
    public String[] dialogLines;// Strings used as the dialogue line
    /**
     * Display time of each dialog line, passed to speak as its duration factor.
     */
    public int[] dialogDurations;
    /**
     * Text shown in the speech bubble while bubbleTimer is positive.
     */
    public String activeLine;
    /**
     * bubbleTimer and speechRemaining count down in 5 ms steps of wall time: the first is how long
     * the bubble stays, the second how long the talking frames run. dialogIndex is the last dialog
     * line tried.
     */
    public int dialogCount = 0, dialogIndex = 0,
            speechRemaining = 0, bubbleTimer = 0, talkingMoleFrame = 0; /*
                                                                   * The index
                                                                   * of the
                                                                   * current
                                                                   * talking
                                                                   * sprite
                                                                   */
    public long elapsedTicks = introLength, startTicks = 0;
    /**
     * 1 while a mole that costs a life on escape is rising or up; paintGame counts an escape when
     * its clip height reaches 0 with this still set.
     */
    public int[] moleMoving = new int[9];
    /**
     * Latch per hole so a held key starts only one swing; cleared when the key is released.
     */
    public int[] moleReady = new int[9];
    /**
     * Left edge of the bulb row, set while loading to center ten bulbs with 2 px gaps.
     */
    public int bulbX = 0;
    /**
     * Game clock: ms since lastTickTime, scaled by runFrame's speed factor.
     */
    public long nowTicks = 0;
    public long lastTickTime = 0;
    /**
     * Wall-clock base for the speech timers, advanced only in whole 5 ms steps.
     */
    public long lastFrameTime = 0;
    /**
     * Display names of the visible highscore rows, built when the highscore page opens.
     */
    public String[] scoreNames = new String[20];

    /**
     * Restarts the game clock at zero and returns to the intro; startGame, the instruction pages
     * and the end of loading use it.
     */
    public final void resetTiming() {
        lastFrameTime = lastTickTime = System.currentTimeMillis();
        nowTicks = 0;
        startTicks = nowTicks;
        gamePhase = 0;
    }

    // //////////////////////////////////
    // Custom Functions
    // //////////////////////////////////
    public final boolean speak(String speech, int durationFactor,
            boolean disregardSpeaking) {
        // Speech is off when offscreenEnabled is false; paintGame likewise only draws the talking
        // mole and bubble when it is true.
        if (offscreenEnabled == false) {
            return false;
        }
        // Don't speak if the mole spoke within the idle timeout
        if (System.currentTimeMillis() - lastSpeechTime < idleTimeoutMs) {
            return false;
        }
        // Refuses the line last accepted; the test compares references, which matches when the
        // same literal is passed again.
        if (speech == currentSpeech) {
            return false;
        }
        // Don't speak if already busy speaking
        if (bubbleTimer > 0) {
            return false;
        }
        currentSpeech = speech;
        speaking = true;
        // The speech sound is only played if audio is enabled
        if (disregardSpeaking == false && speech != "") {
            if (saveData[0] == 1) {
                queueSound(sfxSpeech, 1);
            }
        }
        activeLine = speech;
        // The bubble stays durationFactor * 4 steps of 5 ms; the factor 100 used by the taunts
        // gives 400 steps, which is 2000 ms.
        bubbleTimer = durationFactor * 4;
        // The talking animation lasts two thirds of the text width
        speechRemaining = measureText(speech) / 3 * 2;
        // Lays the text out for the width from bubbleX to the right edge of the screen.
        drawWrappedPopup(screenWidth - bubbleX, speech);
        return true;
    }

    // Loads the strings used as the dialogue line
    public final void loadDialog() {
        // Reads text.dat: an int line count, then for each line an int duration followed by bytes
        // up to a 0 byte, each byte turned into one char. Any failure, including a missing
        // resource, ends reading silently, and whatever was read stays in place.
        InputStream oStream = null;
        try {
            oStream = getClass()
                    .getResourceAsStream("text.dat");
            if (oStream == null) {
                // A missing resource goes straight to the empty catch, leaving dialogCount as it
                // was.
                throw new Exception();
            }
            DataInputStream dsInStream = new DataInputStream(oStream);
            dialogCount = dsInStream.readInt();
            dialogLines = new String[dialogCount];
            dialogDurations = new int[dialogCount];
            for (int i = 0; i < dialogCount; i++) {
                dialogDurations[i] = dsInStream.readInt();
                dialogLines[i] = "";
                while (true) {
                    byte currentByte = dsInStream.readByte();
                    if (currentByte == 0) {
                        break;
                    }
                    dialogLines[i] = (new StringBuffer())
                            .append(dialogLines[i]).append((char) currentByte)
                            .toString();
                }
                // The first line becomes the active bubble at once, with its stored duration used
                // directly as bubbleTimer rather than going through speak.
                if (i == 0) {
                    activeLine = dialogLines[0];
                    bubbleTimer = dialogDurations[0];
                    speechRemaining = measureText(dialogLines[0]) / 3 * 2;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                oStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a table with the start indexes of each positional data set
     */
    public final void buildSequenceIndex() {
        // The first pass counts 254 markers as sequences and every other value as part of a
        // keyframe triple; the second pass records where each marker is. Both passes stop only at
        // the 255 end marker.
        int pos = 0;
        // 254 starts a sequence, 255 ends the script
        while (animationScript[pos] != 255) {
            if (animationScript[pos] == 254) {
                sequenceCount++;
            } else {
                keyframeCount++;
            }
            pos++;
        }
        // Take the count of keyframe values and get the amount of keyframes
        keyframeCount = keyframeCount / 3;
        pos = 0;
        int slot = 0;
        // For the shown script this gives twelve entries, the first at index 0.
        sequenceStarts = new int[sequenceCount];
        while (animationScript[pos] != 255) {
            if (animationScript[pos] == 254) {
                sequenceStarts[slot] = pos;
                slot++;
            }
            pos++;
        }
    }

    /**
     * Schedules the next appearance of the mole in the given slot from the
     * current keyframe sequence
     */
    public final void setMoleBounds(int slot, int startTime) {
        // Find the right keyframe sequence
        int pos = sequenceStarts[sequenceIndex] + 1, used = 0;
        // The hole starts closed. If no keyframe is found, the pair stays 0, 0 and spawnPending
        // stays set, which marks the hole as done for this sequence. During game over the hole is
        // always left closed.
        spawnPending = true;
        moleBounds[slotTable[sequenceOffset + slot] * 2] = moleBounds[slotTable[sequenceOffset
                + slot] * 2 + 1] = 0;
        if (gameOver) {
            return;
        }
        // Find the right keyframe for this slot
        while (animationScript[pos] != 255 && animationScript[pos] != 254) {
            // Only every third value is tested, the slot field of a triple, and slotUses[slot]
            // says how many earlier matches to skip. In the sequence 254, 0, 0, 100, 1, 10, 100,
            // 7, 100, 100, 7, 110, 100, slot 7 first takes (7, 100, 100). Once that window ends
            // and slotUses[7] becomes 1, it takes (7, 110, 100).
            if (animationScript[pos] == slot) {
                if (slotUses[slot] != used) {
                    used++;
                } else {
                    // Set mole time window
                    moleBounds[slotTable[sequenceOffset + slot] * 2] = (int) sequencePos
                            + ((animationScript[pos + 1] + startTime)
                                    * keyframeTimeScale >> 8);
                    // The start is the sequencePos of this call plus the scaled keyframe start and
                    // startTime; start and duration are both multiplied by keyframeTimeScale /
                    // 256, so a scale of 512 doubles them.
                    moleBounds[slotTable[sequenceOffset + slot] * 2 + 1] = animationScript[pos + 2]
                            * keyframeTimeScale >> 8;
                    // Each new appearance is a standard mole; resetBoard may turn one into a
                    // special mole afterwards.
                    moleType[slotTable[sequenceOffset + slot]] = 1;
                    spawnPending = false;
                    return;
                }
            }
            pos += 3;
        }
    }

    /**
     * Starts a new mole sequence and turns one random mole into a special one.
     */
    public final void resetBoard() {
        int raw, pos2 = 0;
        // During game over this call marks the end of play, since every window is already closed:
        // it switches to the game-over screen (state 8) with a full redraw instead of starting a
        // sequence.
        if (gameOver) {
            menuPhase = 0;
            redrawState = 2;
            screenState = 8;
            return;
        }
        // Init vars
        sequencePos = 0;
        // Picks one of the five slotTable blocks: the magnitude modulo 5, times 9, gives 0, 9, 18,
        // 27 or 36.
        sequenceOffset = random.nextInt();
        sequenceOffset = ((sequenceOffset < 0) ? (-sequenceOffset)
                : sequenceOffset) % 5 * 9;
        // Every hole is reset to an unhit standard mole and each slot's use count to 0, so
        // setMoleBounds takes the first keyframe of each slot.
        for (pos2 = 0; pos2 < 9; pos2++) {
            moleType[pos2] = 1;
            moleActive[pos2] = 1;
            moleHit[pos2] = 0;
            moleDrawY[pos2] = 0;
            slotUses[pos2] = 0;
        }
        // Slots with no keyframe in this sequence get a closed 0, 0 window.
        for (pos2 = 0; pos2 < 9; pos2++) {
            setMoleBounds(pos2, 0);
        }
        // Turn a random mole into a dynamite, fast or bonus mole
        raw = random.nextInt();
        if (raw < 0) {
            // Normalize
            raw = -raw;
        }
        int pos = raw;
        raw = random.nextInt();
        if (raw < 0) {
            // Normalize
            raw = -raw;
        }
        // Type 2, 3 or 4 (dynamite, fast or bonus) for hole pos % 9.
        pos2 = (raw) % 3 + 2;
        pos = pos % 9;
        moleType[pos] = pos2;
        // Example: a window length of 100 becomes 100 / 3 * 2 = 66.
        if (moleType[pos] == 3) {
            // Fast moles stay up for a shorter time
            moleBounds[pos * 2 + 1] = moleBounds[pos * 2 + 1] / 3 * 2;
        }
        // Starts updateGame's tick bookkeeping from now, so the first update does not add time
        // from before the reset.
        lastUpdateTicks = nowTicks;
    }

    /**
     * Advances the timers, evaluates the hammer hits and schedules the moles.
     */
    public final void updateGame() {
        int pos = 0;
        int ret = 0;
        int raw;
        // Increase sequence position
        sequencePos = (sequencePos + (nowTicks - lastUpdateTicks) / 10);
        if (flashTimer > 0) {
            // flashTimer uses the same 10-tick units and is clamped at 0 just below.
            flashTimer -= (int) ((nowTicks - lastUpdateTicks) / 10);
        }
        if (flashTimer < 0) {
            flashTimer = 0;
        }
        if (bubbleTimer > 0) {
            // Speech timers run on wall-clock time in 5 ms steps, unaffected by the game clock
            // speed-up.
            bubbleTimer -= (int) ((
                    System.currentTimeMillis() - lastFrameTime) / 5);
        }
        if (speechRemaining > 0) {
            speechRemaining -= (int) ((
                    System.currentTimeMillis() - lastFrameTime) / 5);
        }
        if (bubbleTimer < 0) {
            bubbleTimer = 0;
        }
        if (speechRemaining < 0) {
            speechRemaining = 0;
        }
        // Moves lastFrameTime by whole 5 ms steps only, so partial steps carry over to the next
        // frame.
        lastFrameTime += (System.currentTimeMillis() - lastFrameTime) / 5 * 5;
        // The end of a bubble starts the quiet period that speak and the idle nag measure from
        // lastSpeechTime.
        if (bubbleTimer == 0 && speaking == true) {
            lastSpeechTime = System.currentTimeMillis();
            speaking = false;
        }
        for (pos = 0; pos < 9; pos++) {
            // Count down the display of the hit result
            if (moleCooldown[pos] > 0) {
                moleCooldown[pos] -= (nowTicks - lastUpdateTicks) / 10;
            }
            // Start the hammer animation on a fresh key press
            if (keyStates[pos + 1] != 1) {
                // keyStates[pos + 1] belongs to hole pos, matching the numbers 1 to 9 the intro
                // puts on the holes; releasing the key re-arms moleReady.
                moleReady[pos] = 0;
            } else if (keyStates[pos + 1] == 1 && hammerTimer[pos] == 0
                    && moleReady[pos] == 0) {
                // A fresh press starts a swing only when this hole's hammer is idle. It stops the
                // swing at every other hole, since only one hammer is shown, and clears this
                // hole's result display so a new judgement is allowed.
                ret = pos;
                moleReady[ret] = 1;
                for (int i = 0; i < 9; i++) {
                    hammerTimer[i] = 0;
                }
                hammerTimer[ret] = 1;
                hammerStartTime = System.currentTimeMillis();
                moleCooldown[pos] = 0;
            }
            if (hammerTimer[pos] > 0) {
                // If the hammer animation has already finished, reset it
                if (hammerTimer[pos] >= hammerDuration) {
                    hammerTimer[pos] = 0;
                }
                // The hammer reached the hole: evaluate the hit
                if (moleActive[pos] == 1) {
                    // Marks this swing as judged; moleActive only returns to 0 after the hammer
                    // has gone idle.
                    moleActive[pos] = 2;
                    ret = 0;
                    // No judgement is made while a previous result is still shown at this hole.
                    if (moleCooldown[pos] <= 0) {
                        // Hit detection
                        raw = random.nextInt();
                        if (raw < 0) {
                            // Normalize
                            raw = -raw;
                        }
                        // A number from 0 to 999 that decides whether the mole taunts: above 500
                        // after a hit, above 400 after an empty hole.
                        int hitOdds = (raw) % 1000;
                        moleCooldown[pos] = resultShowTime;
                        // Same window test as drawMole: the mole is up when sequencePos lies
                        // strictly inside its window and it has not been hit. After any hit, the
                        // swing start moves back by hammerDuration / 12 * 3 * 9 ms. Since the
                        // timer counts ms / 9, that skips three of the twelve hammer steps.
                        if (moleBounds[pos * 2] < (int) sequencePos
                                && moleBounds[pos * 2]
                                        + moleBounds[pos * 2 + 1] > (int) sequencePos
                                && moleHit[pos] == 0) {
                            // Store result depending on mole's type
                            moleMoving[pos] = 0;
                            int line;
                            switch (moleType[pos]) {
                            // Standard mole: one point.
                            case 1:
                                if (hitOdds > 500) {
                                    // Taunt the player
                                    raw = random.nextInt();
                                    if (raw < 0) {
                                        // Normalize
                                        raw = -raw;
                                    }
                                    line = (raw) % 3;
                                    switch (line) {
                                    case 0:
                                        speak("Beginners luck! ", 100, true);
                                        break;
                                    case 1:
                                        speak("That one's on me. ", 100, true);
                                        break;
                                    case 2:
                                        speak("Whipe that smile off your face! ",
                                                100, true);
                                        break;
                                    default:
                                        break;
                                    }
                                }
                                score++;
                                scoreChanged = true;
                                moleResult[pos] = 2;
                                moleHit[pos] = 1;
                                if (saveData[0] == 1) {
                                    queueSound(sfxHit, 1);
                                }
                                break;
                            // Dynamite mole: costs a life and a point (score never goes below 0)
                            // and vibrates when saveData[1] is 1.
                            case 2:
                                if (saveData[1] == 1) {
                                    vibrate(10, 200L);
                                }
                                if (hitOdds > 500) {
                                    // Taunt the player
                                    raw = random.nextInt();
                                    if (raw < 0) {
                                        // Normalize
                                        raw = -raw;
                                    }
                                    line = (raw) % 3;
                                    speak("Gotcha ! ", 100, true);
                                    switch (line) {
                                    case 0:
                                        speak("That was a BAD mole, idiot! ",
                                                100, true);
                                        break;
                                    case 1:
                                        speak("Ha! Fooled ya. ", 100, true);
                                        break;
                                    case 2:
                                        speak("Better get your glasses checked... ",
                                                100, true);
                                        break;
                                    default:
                                        break;
                                    }
                                }
                                lives--;
                                hudDirty = true;
                                flashTimer = flashDuration;
                                if (score > 0) {
                                    score--;
                                }
                                moleResult[pos] = 5;
                                moleHit[pos] = 1;
                                if (saveData[0] == 1) {
                                    queueSound(sfxMiss, 1);
                                }
                                break;
                            // Fast mole: five points.
                            case 3:
                                score += 5;
                                scoreChanged = true;
                                moleResult[pos] = 3;
                                moleHit[pos] = 1;
                                if (saveData[0] == 1) {
                                    queueSound(sfxHit, 1);
                                }
                                break;
                            // Bonus mole: one point and two lives back, capped at 10. Example: 9
                            // lives become 10, not 11.
                            case 4:
                                score++;
                                lives += 2;
                                scoreChanged = true;
                                hudDirty = true;
                                lives = (lives > 10) ? 10 : lives;
                                moleResult[pos] = 4;
                                moleHit[pos] = 1;
                                if (saveData[0] == 1) {
                                    queueSound(sfxBonus, 1);
                                }
                                break;
                            default:
                                break;
                            }
                            // Speed up the rest of the hammer animation
                            hammerStartTime -= hammerDuration / 12 * 3
                                    * 9;
                        } else {
                            // Hit an empty hole
                            if (saveData[1] == 1) {
                                vibrate(10, 200L);
                            }
                            if (hitOdds > 400) {
                                raw = random.nextInt();
                                if (raw < 0) {
                                    // Normalize
                                    raw = -raw;
                                }
                                int line = (raw) % 5;
                                switch (line) {
                                case 0:
                                    speak("I'm in another hole, stupid! ", 100,
                                            true);
                                    break;
                                case 1:
                                    speak("Ain't no mole there. ", 100, true);
                                    break;
                                case 2:
                                    speak("You're way off! ", 100, true);
                                    break;
                                case 3:
                                    speak("A hole is not a mole. ", 100, true);
                                    break;
                                case 4:
                                    speak("Oldest trick in the book... ", 100,
                                            true);
                                    break;
                                default:
                                    break;
                                }
                            }
                            // Missed mole
                            lives--;
                            flashTimer = flashDuration;
                            moleResult[pos] = 1;
                            hudDirty = true;
                            if (saveData[0] == 1) {
                                queueSound(sfxWrongHole, 1);
                            }
                        }
                    }
                }
                // Advance the hammer animation
                if (hammerTimer[pos] > 0) {
                    // Wall time since hammerStartTime divided by 9, held at 1 or more so a running
                    // swing never reads as idle; a timer that reaches hammerDuration is set back
                    // to 0 on a later update.
                    hammerTimer[pos] = (System.currentTimeMillis() - hammerStartTime)
                            / 9;
                    if (hammerTimer[pos] <= 0) {
                        hammerTimer[pos] = 1;
                    }
                }
            }
            // The mole's time window has passed: schedule its next appearance
            if (moleBounds[pos * 2] + moleBounds[pos * 2 + 1] < (int) sequencePos) {
                // Finds the slot that the current slotTable block maps to this hole, counts one
                // more use of it and asks for its next keyframe. A hole with no further keyframe
                // gets 0, 0 again and repeats this on every update, since 0 + 0 stays below
                // sequencePos.
                ret = 0;
                for (int i = sequenceOffset; i < sequenceOffset + 9; i++) {
                    if (slotTable[i] == pos) {
                        ret = i - sequenceOffset;
                    }
                }
                slotUses[ret]++;
                setMoleBounds(ret, 0);
            }
        }
        if (lives < 0) {
            // Cap
            lives = 0;
        }
        // Keeps the remainder below 10 ticks for the next update, matching the sequencePos step
        // above.
        lastUpdateTicks += (nowTicks - lastUpdateTicks) / 10 * 10;
        // Attempt to spawn a new sequence when all the holes are closed
        if (spawnPending) {
            int count = 0;
            // A new sequence, with sequenceIndex wrapping to 0 after the last, starts only once
            // all nine holes are closed, so moles still up finish first; during game over,
            // resetBoard opens the game-over screen instead.
            for (int i = 0; i < 9; i++) {
                if (moleBounds[i * 2] == 0 && moleBounds[i * 2 + 1] == 0) {
                    count++;
                }
            }
            if (count == 9) {
                sequenceIndex = (sequenceIndex + 1) % sequenceCount;
                resetBoard();
            }
        }
    }

    /**
     * Draws the light bulbs showing how many misses are left.
     */
    public final void drawBulbs() {
        // Skipped unless a full repaint is running or hudDirty is set; while a bulb blinks,
        // hudDirty is set again each frame so the blink keeps being drawn.
        if (refreshCountdown <= 0 && !hudDirty) {
            return;
        }
        hudDirty = false;
        if (lives < 0) {
            lives = 0; // Cap
        }
        int width = getImageWidth(bulbImages[0]);
        // Ten bulbs, one per life: bulbs below lives use bulbImages[0] and the rest bulbImages[1].
        // While flashTimer runs, the bulb at index lives, the one just lost, blinks.
        for (int i = 0; i < 10; i++) {
            if (i == lives && flashTimer > 0) {
                // Draw blinking bulb
                int blinkFrame = flashTimer * flashSteps / flashDuration % 2;
                drawImage(bulbX + (width + 2) * i, 1, bulbImages[blinkFrame]);
                hudDirty = true;
            } else if (i < lives) {
                // Draw active bulb
                drawImage(bulbX + (width + 2) * i, 1, bulbImages[0]);
            } else {
                // Draw broken bulb
                drawImage(bulbX + (width + 2) * i, 1, bulbImages[1]);
            }
        }
    }

    /**
     * Draws the mole of one hole and stores its sprite, position and clip in the per-hole arrays.
     * While the window is open it animates rising, the up time and sinking. After a hit it slides
     * the sprite down. Otherwise it sets the clip to 0, which paintGame reads as the mole being
     * gone.
     */
    public final void drawMole(int pos) {
        int yOffset = 0;
        int offset = 0;
        int mole = 0, phase, xOffset;
        // Type 0, set by startGame before the intro's first sequence, draws nothing.
        if (moleType[pos] == 0) {
            moleClipH[pos] = 0;
            return;
        }
        // Draw the mole while it is within its time window
        if (moleBounds[pos * 2] < (int) sequencePos && moleBounds[pos * 2]
                + moleBounds[pos * 2 + 1] > (int) sequencePos
                && moleHit[pos] == 0) {
            // Get mole phase: 2 = rising, 1 = up, 0 = sinking
            mole = moleBounds[pos * 2] + moleBounds[pos * 2 + 1]
                    - (int) sequencePos;
            // The window is cut into three equal parts counted from its end, so the remaining time
            // gives phase 2 first, then 1, then 0, and offset is the time left in the current
            // part. Example: length 99, start 0 and sequencePos 10 leave 89, so phaseLength is 33,
            // phase 2 and offset 23.
            int phaseLength = moleBounds[pos * 2 + 1] / 3;
            phase = mole / phaseLength;
            offset = mole - phase * phaseLength;
            int frame;
            // For every type the sprite is centered on the hole with its bottom at moleY +
            // holeHeight; rising and sinking move the drawn top and the clip height together, so
            // only the part above the hole shows.
            if (moleType[pos] == 1) {
                xOffset = (holeWidth - smallMoleWidth) / 2;
                switch (phase) {
                case 0:
                    // Sinking
                    yOffset = offset * smallMoleHeight / phaseLength;
                    // The visible height shrinks with offset and reaches 0 at the end of the
                    // window.
                    moleClipH[pos] = yOffset;
                    moleDrawX[pos] = moleX[pos] + xOffset;
                    moleDrawY[pos] = moleY[pos] - yOffset + holeHeight;
                    moleImage[pos] = smallMoleImages[0];
                    break;
                case 1:
                    moleMoving[pos] = 1;
                    // Show a mole animation
                    frame = offset * maxStep / phaseLength;
                    if (frame > maxStep) {
                        frame = maxStep;
                    }
                    moleClipH[pos] = smallMoleHeight;
                    moleDrawX[pos] = moleX[pos] + xOffset;
                    moleDrawY[pos] = moleY[pos] - smallMoleHeight + holeHeight;
                    moleImage[pos] = smallMoleImages[phaseTable[frame]];
                    break;
                case 2:
                    // Rising
                    moleMoving[pos] = 1;
                    // Example: phaseLength 33 and offset 23 on a 30 px mole give yOffset 23 * 30 /
                    // 33 = 20, so 10 px show.
                    yOffset = offset * smallMoleHeight / phaseLength;
                    moleClipH[pos] = smallMoleHeight - yOffset;
                    moleDrawX[pos] = moleX[pos] + xOffset;
                    moleDrawY[pos] = moleY[pos] - smallMoleHeight + yOffset
                            + holeHeight;
                    moleImage[pos] = smallMoleImages[0];
                    break;
                default:
                    break;
                }
            } else if (moleType[pos] == 2) {
                // Dynamite never sets moleMoving, so letting it go down costs nothing; its frame
                // runs through indexTable across the whole window.
                moleMoving[pos] = 0;
                frame = offset * maxIndex / phaseLength;
                if (frame > maxIndex) {
                    frame = maxIndex;
                }
                xOffset = (holeWidth - dynamiteWidth) / 2;
                switch (phase) {
                case 0:
                    // Sinking
                    yOffset = offset * dynamiteHeight / phaseLength;
                    moleClipH[pos] = yOffset;
                    moleDrawX[pos] = moleX[pos] + xOffset;
                    moleDrawY[pos] = moleY[pos] - yOffset + holeHeight;
                    moleImage[pos] = dynamiteImages[indexTable[frame]];
                    break;
                case 1:
                    // Up
                    moleClipH[pos] = dynamiteHeight;
                    moleDrawX[pos] = moleX[pos] + xOffset;
                    moleDrawY[pos] = moleY[pos] - dynamiteHeight + holeHeight;
                    moleImage[pos] = dynamiteImages[indexTable[frame]];
                    break;
                case 2:
                    // Rising
                    yOffset = offset * dynamiteHeight / phaseLength;
                    moleClipH[pos] = dynamiteHeight - yOffset;
                    moleDrawX[pos] = moleX[pos] + xOffset;
                    moleDrawY[pos] = moleY[pos] - dynamiteHeight + yOffset
                            + holeHeight;
                    moleImage[pos] = dynamiteImages[indexTable[frame]];
                    break;
                default:
                    break;
                }
            } else if (moleType[pos] == 3) {
                // The fast mole has a single sprite and counts as escaping just like the standard
                // mole.
                xOffset = (holeWidth - fastMoleWidth) / 2;
                switch (phase) {
                case 0:
                    // Sinking
                    yOffset = offset * fastMoleHeight / phaseLength;
                    moleClipH[pos] = yOffset;
                    moleDrawX[pos] = moleX[pos] + xOffset;
                    moleDrawY[pos] = moleY[pos] - yOffset + holeHeight;
                    moleImage[pos] = fastMoleImage;
                    break;
                case 1:
                    // Up
                    moleMoving[pos] = 1;
                    moleClipH[pos] = fastMoleHeight;
                    moleDrawX[pos] = moleX[pos] + xOffset;
                    moleDrawY[pos] = moleY[pos] - fastMoleHeight + holeHeight;
                    moleImage[pos] = fastMoleImage;
                    break;
                case 2:
                    // Rising
                    moleMoving[pos] = 1;
                    yOffset = offset * fastMoleHeight / phaseLength;
                    moleClipH[pos] = fastMoleHeight - yOffset;
                    moleDrawX[pos] = moleX[pos] + xOffset;
                    moleDrawY[pos] = moleY[pos] - fastMoleHeight + yOffset
                            + holeHeight;
                    moleImage[pos] = fastMoleImage;
                    break;
                default:
                    break;
                }
            } else if (moleType[pos] == 4) {
                // Bonus frames use offset across five steps in every phase; since offset is below
                // phaseLength the frame stays between 0 and 4.
                frame = offset * 5 / phaseLength;
                // Draw mole/dirt, depending on the current animation phase
                xOffset = (holeWidth - bonusMoleWidth) / 2;
                switch (phase) {
                case 0:
                    // Sinking
                    yOffset = offset * bonusMoleHeight / phaseLength;
                    moleClipH[pos] = yOffset;
                    moleDrawX[pos] = moleX[pos] + xOffset;
                    moleDrawY[pos] = moleY[pos] - yOffset + holeHeight;
                    moleImage[pos] = bonusMoleImages[frame];
                    break;
                case 1:
                    // Up
                    moleMoving[pos] = 1;
                    if (frame > maxStep) {
                        // Cap
                        frame = maxStep;
                    }
                    moleClipH[pos] = bonusMoleHeight;
                    moleDrawX[pos] = moleX[pos] + xOffset;
                    moleDrawY[pos] = moleY[pos] - bonusMoleHeight + holeHeight;
                    moleImage[pos] = bonusMoleImages[frame];
                    break;
                case 2:
                    // Rising
                    moleMoving[pos] = 1;
                    yOffset = offset * bonusMoleHeight / phaseLength;
                    moleClipH[pos] = bonusMoleHeight - yOffset;
                    moleDrawX[pos] = moleX[pos] + xOffset;
                    moleDrawY[pos] = moleY[pos] - bonusMoleHeight + yOffset
                            + holeHeight;
                    moleImage[pos] = bonusMoleImages[frame];
                    break;
                default:
                    break;
                }
            }
            // Any part drawn above y = 20 would survive paintGame's partial background repaint, so
            // a full repaint is requested for the next frames.
            if (moleDrawY[pos] < 20) {
                refreshCountdown = 2;
            }
            drawImageClipped(moleDrawX[pos], moleDrawY[pos], screenWidth,
                    moleClipH[pos], moleImage[pos]);
        } else {
            // See if the mole was hit, in which case the animation needs
            // to finish
            if (moleHit[pos] == 1) {
                // Once the slide has finished, the hole's next appearance is requested with
                // startTime set to what was left of the hit window. With a scale of 256, the next
                // start is the old window end plus the keyframe start.
                if (moleClipH[pos] <= 0) {
                    // Schedule the next appearance of the hit mole
                    int slot = 0;
                    for (int i = sequenceOffset; i < sequenceOffset + 9; i++) {
                        if (slotTable[i] == pos) {
                            slot = i - sequenceOffset;
                        }
                    }
                    moleHit[pos] = 0;
                    slotUses[slot]++;
                    setMoleBounds(slot, moleBounds[pos * 2]
                            + moleBounds[pos * 2 + 1] - (int) sequencePos);
                    return;
                }
                // Animate by sliding the hit mole image downwards
                int slide = (int) ((nowTicks - hitStartTicks[pos])
                        * moleClipH[pos] / moleDownMs);
                // slide grows from 0 to the clip height over moleDownMs game ticks from
                // hitStartTicks; the sprite moves down by slide and loses as much at the bottom.
                // Example: clip 30 with half of moleDownMs gone gives a 15 px slide.
                if (slide < moleClipH[pos]) {
                    if (moleDrawY[pos] + slide < 20) {
                        refreshCountdown = 2;
                    }
                    drawImageClipped(moleDrawX[pos], moleDrawY[pos] + slide,
                            screenWidth, moleClipH[pos] - slide,
                            moleImage[pos]);
                } else {
                    // Ending the slide with clip 0 triggers the rescheduling above on the next
                    // frame.
                    moleClipH[pos] = 0;
                }
            } else {
                // A closed or expired window hides the mole; if moleMoving is still set, paintGame
                // counts this as an escape.
                moleClipH[pos] = 0;
            }
        }
    }

    /**
     * Loads over several frames, driven by loadStep. The first call shows the logo on white, then
     * calls wait 2000 ms. The splash is then shown and released. The last step loads the game
     * images, builds the mole schedule, loads settings and sounds and lays out the board.
     * loadDialog runs at the start of every call.
     */
    public final void loadGameAssets() {
        // Load dialog strings
        loadDialog();
        if (loadStep == 0) {
            pauseImage = loadImage("/pause.png");
            // Show logo
            splashImage = loadImage("/splash.png");
            daydreamImage = loadImage("/daydream.png");
            setColor(255, 255, 255);
            fillRect(0, 0, screenWidth, screenHeight);
            drawImage((screenWidth - getImageWidth(daydreamImage)) / 2,
                    (screenHeight - getImageHeight(daydreamImage)) / 2,
                    daydreamImage);
            releaseImage(daydreamImage);
            // The logo image is freed right after drawing and a collection is requested.
            runtime.gc();
            loadStep++;
            // The logo stays for 2000 ms; runFrame stamps logoEndTime with the current time only
            // while loadStep is 0.
            logoEndTime = System.currentTimeMillis() + 2000;
            return;
        } else if (loadStep == 1) {
            if (System.currentTimeMillis() < logoEndTime) {
                return;
            }
            drawImage(0, 0, splashImage);
            loadStep++;
        }
        // Reached in the same call that drew the splash; the splash is drawn again and then freed.
        if (loadStep == 2) {
            // Unload the splash image
            drawImage(0, 0, splashImage);
            releaseImage(splashImage);
            runtime.gc();
            selectFont(0);
            loadStep++;
            return;
        }

        /////////////////////////////////////////////////
        // Prepare graphics
        /////////////////////////////////////////////////
        menuBackground = loadImage("/m_back.png");
        backgroundImage = loadImage("/back.png");
        // A negative handle is treated as a missing menu background, and the game background is
        // used instead.
        if (menuBackground < 0) {
            menuBackground = backgroundImage;
        }
        holeImages[0] = loadImage("/hb.png");
        holeImages[1] = loadImage("/hf.png");
        // Hole and sprite sizes come from the first image of each set, so every frame of a set is
        // placed using the first frame's size.
        holeWidth = getImageWidth(holeImages[0]);
        holeHeight = getImageHeight(holeImages[0]);
        fastMoleImage = loadImage("/f_m.png");
        fastMoleHeight = getImageHeight(fastMoleImage);
        fastMoleWidth = getImageWidth(fastMoleImage);
        dynamiteImages[0] = loadImage("/d_m0.png");
        dynamiteImages[1] = loadImage("/d_m1.png");
        dynamiteImages[2] = loadImage("/d_m2.png");
        dynamiteHeight = getImageHeight(dynamiteImages[0]);
        dynamiteWidth = getImageWidth(dynamiteImages[0]);
        bulbImages[0] = loadImage("/bulb_on.png");
        bulbImages[1] = loadImage("/bulb_off.png");
        // Example: 14 px bulbs on a 176 px screen give (176 - 160) / 2 = 8.
        bulbX = (screenWidth - (getImageWidth(bulbImages[0]) + 2) * 10) / 2;
        smallMoleImages[0] = loadImage("/sm_0.png");
        smallMoleImages[1] = loadImage("/sm_1.png");
        smallMoleImages[2] = loadImage("/sm_2.png");
        smallMoleHeight = getImageHeight(smallMoleImages[0]);
        smallMoleWidth = getImageWidth(smallMoleImages[0]);
        hitFeedbackImages[0] = loadImage("/h_miss.png");
        hitFeedbackImages[1] = loadImage("/h_p1.png");
        hitFeedbackImages[2] = loadImage("/h_p5.png");
        hitFeedbackImages[3] = loadImage("/h_bonus.png");
        // Feedback images 4 to 6 are the frames bb_0 to bb_2, shown one after another for dynamite
        // hits.
        for (int i = 0; i < 3; i++) {
            hitFeedbackImages[4 + i] = loadImage(
                    (new StringBuffer()).append("/bb_").append(i).append(".png")
                            .toString());
        }
        for (int i = 0; i < 4; i++) {
            hitImages[i] = loadImage(
                    (new StringBuffer()).append("/h_").append(i).append(".png")
                            .toString());
        }
        for (int i = 0; i < 6; i++) {
            bonusMoleImages[i] = loadImage((new StringBuffer())
                    .append("/bm_").append(i).append(".png").toString());
        }
        bonusMoleHeight = getImageHeight(bonusMoleImages[0]);
        bonusMoleWidth = getImageWidth(bonusMoleImages[0]);
        for (int i = 0; i < 3; i++) {
            talkingMoleImages[i] = loadImage(
                    (new StringBuffer())
                            .append("/tm_").append(i).append(".png").toString());
        }
        talkingMoleHeight = getImageHeight(talkingMoleImages[0]);
        buttonImage = loadImage("/button.png");
        buttonWidth = getImageWidth(buttonImage);
        buttonHeight = getImageHeight(buttonImage);

        /////////////////////////////////////////////////
        // Determine how many score are displayed in the
        // highscores screen
        /////////////////////////////////////////////////
        maxScores = (screenHeight - 35 - 0 - 30 - 10)
                / (lineHeight + lineHeight / 2) - 1;

        /////////////////////////////////////////////////
        // Initialize the random mole generator
        /////////////////////////////////////////////////
        buildSequenceIndex();
        // resetBoard reads sequenceStarts, so buildSequenceIndex must run first; startGame later
        // clears this board until the intro ends.
        resetBoard();

        /////////////////////////////////////////////
        // Load setting data (highscores included)
        /////////////////////////////////////////////
        loadScores();

        /////////////////////////////////////////////////
        // Load sounds
        /////////////////////////////////////////////////
        loadSounds();

        /////////////////////////////////////////////////
        // Start menu music if audio enabled
        /////////////////////////////////////////////////
        if (saveData[0] == 1) {
            // saveData[0] comes from loadScores just above, so the loaded sound setting decides
            // whether music starts.
            queueSound(musicTrack, 0);
        }
        layoutBoard();
        // Time bases start at the end of loading, so the load time is not counted by the speech
        // and game clocks.
        lastFrameTime = lastTickTime = System.currentTimeMillis();
        // Reaching 4 ends loading; runFrame then resets timing and runs the current screen,
        // initially the any-key prompt.
        loadStep++;
    }

    // //////////////////////////////////
    // Paint the game
    // //////////////////////////////////
    public final void paintGame() {
        // Draws one frame of play and runs updateGame first, so drawing uses this frame's timers
        // and judgements. For each hole it checks for an escape, then draws the back hole, mole,
        // front hole, hammer and result image. After that come the bulbs, speech and score.
        int idx;
        /////////////////////////////////////////////
        // Draw background
        /////////////////////////////////////////////
        if (refreshCountdown > 0) {
            // A full repaint clears everything; otherwise only the area from y = 20 down is
            // restored, and the bulbs and score at the top are redrawn only when they change.
            drawImageClipped(0, 0, screenWidth, screenHeight, backgroundImage);
        } else {
            drawSprite(0, 20, 0, 20, screenWidth, screenHeight - 20,
                    backgroundImage);
        }
        setColor(0, 0, 0);
        updateGame();
        int state;
        for (int p = 0; p < 9; p++) {
            // A mole that sank back without being hit has escaped
            if (moleMoving[p] == 1) {
                // Uses the clip from the previous frame, so an escape is counted the frame after
                // the mole vanished; it costs a life and shows the miss image like an empty-hole
                // strike.
                if (moleClipH[p] <= 0) {
                    moleMoving[p] = 0;
                    lives--;
                    flashTimer = flashDuration;
                    hudDirty = true;
                    moleResult[p] = 1;
                    moleCooldown[p] = resultShowTime;
                    if (saveData[0] == 1) {
                        queueSound(sfxEscape, 1);
                    }
                }
            }
            // Draw background hole
            drawImage(moleX[p], moleY[p], holeImages[0]);

            // Draw mole
            drawMole(p);

            // Draw foreground hole
            drawImage(moleX[p], moleY[p], holeImages[1]);

            // Draw the hammer animation
            if (hammerTimer[p] > 0) {
                // The swing is split into 12 steps over hammerDuration. Step 3 is where the hammer
                // reaches the hole: it records hitStartTicks and sets moleActive to 1, so the next
                // updateGame judges the hit once.
                idx = (int) (hammerTimer[p] * 12 / hammerDuration);
                if (idx >= 3 && moleActive[p] == 0) {
                    // Set the start time of the hit animation
                    hitStartTicks[p] = nowTicks;
                    moleActive[p] = 1;
                }
                // Steps past 11 hold the last frame until updateGame ends the swing.
                if (idx > 11) {
                    idx = 11;
                }
                idx = hitFrameTable[idx];
                // Hammer frames reaching above y = 20 also need the full repaint.
                if (moleY[p] - hitImageOffsetY[idx] - hitImageBaseY < 20) {
                    refreshCountdown = 2;
                }
                drawImage(moleX[p] - hitImageOffsetX[idx] - hitImageBaseX,
                        moleY[p] - hitImageOffsetY[idx] - hitImageBaseY, hitImages[idx]);
            } else {
                // An idle hammer re-arms the hole for the next swing's judgement.
                moleActive[p] = 0;
            }

            // Draw the result of the mole hit
            if (moleCooldown[p] > 0) {
                switch (moleResult[p]) {
                case 1:
                    drawImage(
                            moleX[p]
                                    + (holeWidth
                                            - getImageWidth(
                                                    hitFeedbackImages[0]))
                                            / 2,
                            moleY[p]
                                    - getImageHeight(
                                            hitFeedbackImages[0]),
                            hitFeedbackImages[0]);
                    break;

                case 2:
                    drawImage(
                            moleX[p]
                                    + (holeWidth
                                            - getImageWidth(
                                                    hitFeedbackImages[1]))
                                            / 2,
                            moleY[p]
                                    - getImageHeight(
                                            hitFeedbackImages[1]),
                            hitFeedbackImages[1]);
                    break;

                case 3:
                    drawImage(
                            moleX[p]
                                    + (holeWidth
                                            - getImageWidth(
                                                    hitFeedbackImages[2]))
                                            / 2,
                            moleY[p]
                                    - getImageHeight(
                                            hitFeedbackImages[2]),
                            hitFeedbackImages[2]);
                    break;

                case 4:
                    drawImage(
                            moleX[p]
                                    + (holeWidth
                                            - getImageWidth(
                                                    hitFeedbackImages[3]))
                                            / 2,
                            moleY[p]
                                    - getImageHeight(
                                            hitFeedbackImages[3]),
                            hitFeedbackImages[3]);
                    break;

                case 5:
                    // Explosion animation
                    state = (int) (moleCooldown[p]
                            + resultShowTime / 6) * 2 / (int) resultShowTime;
                    if (state > 2) {
                        // Cap
                        state = 2;
                    }
                    // state runs from 0 to 2 as moleCooldown counts down. Example with
                    // resultShowTime 600: cooldown 600 gives (600 + 100) * 2 / 600 = 2 and so
                    // frame 4; cooldown 250 gives 1 and frame 5; cooldown 50 gives 0 and frame 6.
                    state = 2 - state;
                    drawImage(
                            moleX[p]
                                    + (holeWidth
                                            - getImageWidth(
                                                    hitFeedbackImages[4
                                                            + state]))
                                            / 2,
                            moleY[p]
                                    - getImageHeight(
                                            hitFeedbackImages[4]),
                            hitFeedbackImages[4 + state]);
                    break;

                default:
                    break;
                }
            }
        }
        drawBulbs();

        int raw = random.nextInt();
        if (raw < 0) {
            // Normalize
            raw = -raw;
        }
        // One random draw per frame, from 0 to 999, chooses the nag line and gates the dialog
        // lines.
        int pos = (raw) % 1000;
        // Nag the player when no mole is up
        if (bubbleTimer <= 0
                && System.currentTimeMillis() - lastSpeechTime > idleTimeoutMs
                        / 2) {
            // Any mole up stops the scan and restamps lastNagTime, so the nag only speaks 2000 ms
            // after a mole was last seen up.
            int idle = 1;
            for (state = 0; state < 9 && idle == 1; state++) {
                if (moleBounds[state * 2] < (int) sequencePos
                        && moleBounds[state * 2]
                                + moleBounds[state * 2 + 1] > (int) sequencePos
                        && moleHit[state] == 0) {
                    idle = 0;
                    lastNagTime = System.currentTimeMillis();
                }
            }
            if (idle != 0) {
                if (System.currentTimeMillis() - lastNagTime >= 2000) {
                    if (pos > 500) {
                        speak("Are you nervous ? ", 200, false);
                    } else {
                        speak("Wait for it... ", 200, false);
                    }
                }
            }
        }
        // About one frame in ten (draw above 900), once twice the idle timeout has passed since
        // the last speech, the next dialog line is tried. dialogIndex wraps at dialogCount and is
        // set back when speak refuses, so the same line is tried again later.
        if (bubbleTimer <= 0 && pos > 900 && System.currentTimeMillis()
                - lastSpeechTime > idleTimeoutMs * 2) {
            pos = dialogIndex;
            dialogIndex++;
            dialogIndex %= dialogCount;
            if (!speak(dialogLines[dialogIndex],
                    dialogDurations[dialogIndex], false)) {
                dialogIndex = pos;
            }
        }
        // If speech is available
        if (offscreenEnabled == true) {
            if (speechRemaining <= 0) {
                drawImage(0, screenHeight - talkingMoleHeight, talkingMoleImages[0]);
            } else {
                // While speechRemaining runs, the talking frame changes every 100 ms across the
                // three sprites.
                talkingMoleFrame = (int) (System.currentTimeMillis() / 100);
                if (talkingMoleFrame < 0) {
                    talkingMoleFrame = -talkingMoleFrame;
                }
                talkingMoleFrame %= 3;
                drawImage(0, screenHeight - talkingMoleHeight,
                        talkingMoleImages[talkingMoleFrame]);
            }
        }
        if (activeLine != "" && bubbleTimer > 0 && offscreenEnabled == true) {
            // Center speech
            drawTextPopup(bubbleX, screenHeight - bubbleOffsetY,
                    activeLine);
        }
        if (refreshCountdown > 0 || scoreChanged) {
            // The score sits one pixel below the bulb row, centered. Without a full repaint, a 12
            // px strip of background is restored there first so old digits do not show through.
            idx = getImageHeight(bulbImages[0]) + 1;
            if (refreshCountdown <= 0) {
                drawSprite(0, idx, 0, idx, screenWidth, 12, backgroundImage);
            }
            drawNumber((screenWidth - measureNumber(score)) / 2, idx,
                    score);
            scoreChanged = false;
        }
        refreshCountdown--;
        if (refreshCountdown < 0) {
            refreshCountdown = 0;
        }
    }

    // //////////////////////////////////
    // Draw the mole board and explain the player what to do
    // //////////////////////////////////

    public final int paintStartSequence() {
        // Returns 1 once the intro is over, which lets runFrame call paintGame; this check keeps
        // later frames from drawing the intro again.
        if (gamePhase == 1) {
            return 1;
        }
        // Get delta in start sequence
        elapsedTicks = (nowTicks - startTicks) / 10;
        // Determine in which state the board is
        int state = (int) (elapsedTicks / (introLength / 3));

        // Draw holes on their final position
        drawImageClipped(0, 0, screenWidth, screenHeight, backgroundImage);
        // The full background and all holes are repainted on every intro frame.
        for (int i = 0; i < 9; i++) {
            drawImage(moleX[i], moleY[i], holeImages[0]);
            drawImage(moleX[i], moleY[i], holeImages[1]);
        }

        // Draw animation depending on the board's current state
        setColor(0, 0, 0);
        // state is elapsed ticks / 10 divided by a third of introLength: 0 to 2 are the three
        // intro parts, and anything higher ends the intro.
        if (state > 2) {
            // Start game with random mole
            if (gamePhase == 0) {
                // Runs once: gamePhase 1 both starts the first mole sequence and makes later calls
                // return 1 at the top.
                gamePhase = 1;
                resetBoard();
            }
            // Draw buttons without animation
            for (int j = 0; j < 9; j++) {
                int xPos = moleX[j]
                        + (getImageWidth(holeImages[1]) - buttonWidth) / 2;
                int yPos = moleY[j]
                        + (getImageHeight(holeImages[1]) - buttonHeight) / 2;
                drawImage(xPos, yPos, buttonImage);
                // Each button shows j + 1, the number of the key that strikes that hole.
                drawNumber(
                        xPos
                                + (buttonWidth - measureNumber(j + 1) + 1) / 2,
                        yPos + buttonNumberOffsetY, j + 1);
            }
            return 1;
        }
        int xPos, yPos;
        switch (state) {
        case 0:
            // Blink the buttons in a grid at the center
            if (nowTicks % buttonBlinkPeriod > (buttonBlinkPeriod / 2)) {
                // Top-left of a 3 by 3 button grid centered on the screen; button m sits in column
                // m % 3 and row m / 3.
                xPos = (screenWidth - (buttonWidth * 3)) / 2;
                yPos = (screenHeight - (buttonHeight * 3)) / 2;
                for (int m = 0; m < 9; m++) {
                    int buttonX = xPos
                            + (m % 3) * buttonWidth;
                    int buttonY = yPos
                            + (m / 3) * buttonHeight;
                    // Draw button
                    drawImage(buttonX, buttonY, buttonImage);

                    // Draw button number
                    drawNumber(
                            buttonX
                                    + (buttonWidth - measureNumber(m + 1) + 1) / 2,
                            buttonY + buttonNumberOffsetY,
                            m + 1);
                }
            }
            break;

        case 1: {
            // Move the buttons from the grid onto the holes
            int cycle = (int) (introLength / 3);
            int delta = (int) (elapsedTicks - introLength / 3);
            xPos = (screenWidth - (buttonWidth * 3)) / 2;
            yPos = (screenHeight - (buttonHeight * 3)) / 2;
            for (int k = 0; k < 9; k++) {
                int holeX = moleX[k]
                        + (getImageWidth(holeImages[1]) - buttonWidth) / 2;
                int holeY = moleY[k] + (getImageHeight(holeImages[1])
                        - buttonHeight) / 2;
                int gridX = xPos + (k % 3) * buttonWidth;
                int gridY = yPos + (k / 3) * buttonHeight;
                // Linear move from grid to hole as delta goes from 0 to cycle. Example: when delta
                // is cycle / 2, the button is halfway.
                int buttonX = gridX + delta * (holeX - gridX) / cycle;
                int buttonY = gridY + delta * (holeY - gridY) / cycle;

                // Draw button
                drawImage(buttonX, buttonY, buttonImage);

                // Draw button number
                drawNumber(buttonX + (buttonWidth - measureNumber(k + 1) + 1) / 2,
                        buttonY + buttonNumberOffsetY, k + 1);
            }
            break;
        }
        case 2:
            // Draw buttons stationary, blinking
            if (nowTicks % buttonBlinkPeriod > (buttonBlinkPeriod / 2)) {
                for (int pos = 0; pos < 9; pos++) {
                    int buttonX = moleX[pos]
                            + (getImageWidth(holeImages[1])
                                    - buttonWidth) / 2;
                    int buttonY = moleY[pos]
                            + (getImageHeight(holeImages[1])
                                    - buttonHeight) / 2;
                    drawImage(buttonX, buttonY, buttonImage);
                    drawNumber(
                            buttonX + (buttonWidth - measureNumber(pos + 1) + 1) / 2,
                            buttonY + buttonNumberOffsetY, pos + 1);
                }
            }
            break;
        default:
            break;
        }
        // Keep the mole quiet during the intro
        bubbleTimer = 400;
        // Restamped on every intro frame, so the speech quiet period counts from the end of the
        // intro.
        lastSpeechTime = System.currentTimeMillis();
        return 0;
    }

    public final void handleAnyKeyPress() {
        // The first call draws the prompt and clears pending keys, so only keys pressed after it
        // count. Later calls wait for anyKeyReleased and then open the main menu with its first
        // entry rising.
        if (menuPhase == 0) {
            selectFont(1);
            drawText((screenWidth - measureText("...Press any key...")) / 2,
                    screenHeight - lineHeight - 2, "...Press any key...");
            menuPhase = 1;
            clearKeys();
            return;
        }
        if (anyKeyReleased()) {
            clearKeys();
            menuPhase = 0;
            subMenu = 0;
            screenState = 1;
            queueMenuSelect(0);
        }
    }

    /**
     * Draws a column of holes with a mole popping out of the selected entry
     */
    public final void drawSelectionRow(int x, int y, int offset,
            int count) {
        // Draws count holes from y downward, offset apart, with the menu mole at the selection. A
        // change plays in two halves from menuChangeTime: the menuPhase mole sinks during the
        // first menuMoleTime ms and the menuIndex mole rises during the second. When fully up,
        // menuPhase takes menuIndex. Once settled and with redrawState below 2, nothing is drawn.
        if (menuPhase == menuIndex) {
            if (redrawState < 2) {
                return;
            }
        }
        int xOffset = (holeWidth - smallMoleWidth) / 2;
        int stepDelta = (int) (System.currentTimeMillis() - menuChangeTime);
        int menuYOffset = (y - smallMoleHeight + holeHeight);
        int height = smallMoleHeight
                + (count * (getImageHeight(holeImages[1]) + offset))
                - ((offset - holeHeight));
        // The column strip is restored from menuBackground first, so earlier mole frames do not
        // remain.
        drawSprite(x, menuYOffset, x, menuYOffset, holeWidth, height,
                menuBackground);
        int i = 0;
        int stepTotal = 0;
        int step = 0;

        while (i < count) {
            drawImage(x, y, holeImages[0]);
            if (menuPhase == i && menuIndex == i) {
                drawImage(x + xOffset, y - smallMoleHeight + holeHeight,
                        smallMoleImages[0]);
            } else if (menuIndex == i && stepDelta >= menuMoleTime) {
                // Mole of the new selection rises
                step = stepDelta - menuMoleTime;
                if (step > menuMoleTime) {
                    step = menuMoleTime;
                }
                // Example: menuMoleTime 300 with 150 ms of the rise gone shows half the mole
                // height.
                stepTotal = step * smallMoleHeight / menuMoleTime;
                drawSprite(x + xOffset, y - stepTotal + holeHeight, 0, 0,
                        screenWidth, stepTotal, smallMoleImages[0]);
                // The rise ends the change when the full height has been drawn.
                if (stepTotal == smallMoleHeight) {
                    menuPhase = menuIndex;
                }
            } else if (menuPhase == i && stepDelta < menuMoleTime) {
                // Mole of the old selection sinks
                step = menuMoleTime - stepDelta;
                stepTotal = step * smallMoleHeight / menuMoleTime;
                drawSprite(x + xOffset, y - stepTotal + holeHeight, 0, 0,
                        screenWidth, stepTotal, smallMoleImages[0]);
            }
            drawImage(x, y, holeImages[1]);
            y += offset;
            i++;
        }
        drawText(2, screenHeight - lineHeight - 2, "Select");
        // A settled row drops redrawState to 0 unless a full redraw is still pending for
        // paintMenu's labels.
        if (menuPhase == menuIndex) {
            if (redrawState < 2) {
                redrawState = 0;
            }
        }
    }

    public final void queueMenuSelect(int index) {
        // Selects index with a rise-only animation: 99 matches no entry so no mole sinks, and
        // dating the change menuMoleTime ms back makes the rise start at once.
        menuPhase = 99;
        menuIndex = index;
        menuChangeTime = System.currentTimeMillis() - menuMoleTime;
    }

    public final void moveMenuSelection(int delta, int count) {
        // delta is the target entry, not a step; -1 wraps to the last entry and count wraps to 0.
        // The timing updates below keep a moving mole at the same height when a move is reversed
        // or chained.
        int max, ret;
        ret = (int) (System.currentTimeMillis() - menuChangeTime);
        // Wrap around
        if (delta < 0) {
            delta = count - 1;
        }
        if (delta >= count) {
            delta = 0;
        }
        // Ignore selecting the current entry once its animation has settled
        if (delta == menuPhase && ret > menuMoleTime * 2) {
            return;
        }
        redrawState = 2;
        // No animation is running: start a full sink-then-rise from now.
        if (menuPhase == menuIndex) {
            menuChangeTime = System.currentTimeMillis();
            menuIndex = delta;
        } else {
            if (menuPhase == delta && ret < menuMoleTime) {
                // Nevermind current move, go back
                menuPhase = menuIndex;
                menuIndex = delta;
                // When going back during the sink, the old mole becomes the one to rise. Dating
                // the change 2 * menuMoleTime - ret ms back makes it rise from the height it had
                // sunk to. Example: menuMoleTime 300 and ret 100 give 2/3 height, and 500 ms
                // elapsed gives a rise of 200 / 300.
                max = (menuMoleTime - ret);
                menuChangeTime = System.currentTimeMillis() - max
                        - menuMoleTime;
            } else if (ret < menuMoleTime) {
                // Continue current move
                menuIndex = delta;
            } else if (ret >= menuMoleTime) {
                // Execute move and add new move
                menuPhase = menuIndex;
                menuIndex = delta;
                // During the rise, the partly risen mole becomes the one to sink, from the same
                // height. Example: menuMoleTime 300 and ret 400 mean one third up; elapsed becomes
                // 200, and the sink shows (300 - 200) / 300 = one third.
                max = (menuMoleTime - (ret - menuMoleTime));
                menuChangeTime = System.currentTimeMillis()
                        - max;
            }
        }
    }

    // //////////////////////////////////
    // Paint menu
    // //////////////////////////////////
    public final void paintMenu() {
        // Draws the page chosen by subMenu and handles its keys; each key test needs keyStates 1
        // and prevKeyStates not 1, so a press acts once.
        int i = 0, pos = 0, j = 0;
        String str;
        int mod = 0;
        if (redrawState == 2) {
            drawImageClipped(0, 0, screenWidth, screenHeight, menuBackground);
            selectFont(0);
        }
        if (subMenu == 0) {
            // Main menu
            String title = "Main menu";
            // Keys 18, 20 and 5 confirm the selected entry: play, highscores, instructions,
            // settings or exit, which goes to screen 4 where the scores are saved.
            if ((keyStates[18] == 1
                    && prevKeyStates[18] != 1)
                    || (keyStates[20] == 1
                            && prevKeyStates[20] != 1)
                    || (keyStates[5] == 1
                            && prevKeyStates[5] != 1)) {
                switch (menuIndex) {
                case 0:
                    stopSound(musicTrack);
                    startGame();
                    return;

                case 1:
                    // Opening highscores with menuPhase 0 makes that page rebuild its table and
                    // check the score for a new entry.
                    subMenu = 1;
                    menuPhase = 0;
                    redrawState = 2;
                    return;

                case 2:
                    instructionTextShown = false;
                    screenState = 3;
                    menuPhase = 0;
                    redrawState = 2;
                    return;

                case 3:
                    queueMenuSelect(0);
                    subMenu = 3;
                    redrawState = 2;
                    return;

                case 4:
                    stopSound(musicTrack);
                    screenState = 4;
                    return;

                default:
                    menuPhase = 0;
                    menuIndex = 0;
                    return;
                }
            }
            int menuCount = 5;
            // Four row steps of 1.5 line heights, centered below a 35 px title band. Example:
            // lineHeight 12 on a 208 px screen gives height 72 and menuY = (208 - 35 - 72) / 2 +
            // 35 = 85.
            int menuHeight = lineHeight * 4 + lineHeight / 2 * 4;
            int menuY = (screenHeight - 0 - 35 - menuHeight) / 2 + 35;
            drawSelectionRow(16, menuY, lineHeight + lineHeight / 2,
                    menuCount);
            drawText((screenWidth - measureText(title)) / 2, 5, title);

            /////////////////////////////////////////////
            // Manage keys
            /////////////////////////////////////////////
            if (keyStates[2] == 1 && prevKeyStates[2] != 1) {
                // Keys 2 and 14 move up and keys 8 and 15 move down; moveMenuSelection wraps at
                // both ends.
                moveMenuSelection(menuIndex - 1, menuCount);
            }
            if (keyStates[14] == 1 && prevKeyStates[14] != 1) {
                moveMenuSelection(menuIndex - 1, menuCount);
            }
            if (keyStates[8] == 1 && prevKeyStates[8] != 1) {
                moveMenuSelection(menuIndex + 1, menuCount);
            }
            if (keyStates[15] == 1 && prevKeyStates[15] != 1) {
                moveMenuSelection(menuIndex + 1, menuCount);
            }

            // Draw everything else
            if (redrawState < 2) {
                return;
            }
            for (i = 0; i < menuCount; i++) {
                switch (i) {
                case 0:
                    str = "Play game";
                    break;
                case 1:
                    str = "Highscores";
                    break;
                case 2:
                    str = "Instructions";
                    break;
                case 3:
                    str = "Settings";
                    break;
                case 4:
                    str = "Exit";
                    break;
                default:
                    str = "";
                    break;
                }
                if (menuIndex == i) {
                    selectFont(1);
                } else {
                    selectFont(0);
                }
                drawText(16 + holeWidth + 4, menuY, str);
                menuY += lineHeight + lineHeight / 2;
            }
            selectFont(0);
            redrawState = 0;
        } else if (subMenu == 3) {
            // Settings menu
            String title = "Settings";
            // pos is the number of settings rows: 2 with vibrationEnabled, otherwise only Sound,
            // and moving between rows is only possible with two.
            if (vibrationEnabled) {
                pos = 2;
            } else {
                pos = 1;
            }
            if (pos > 1) {
                if ((keyStates[14] == 1 && prevKeyStates[14] != 1)
                        || (keyStates[2] == 1
                                && prevKeyStates[2] != 1)) {
                    redrawState = 1;
                    moveMenuSelection(menuIndex - 1, pos);
                }
                if ((keyStates[15] == 1 && prevKeyStates[15] != 1)
                        || (keyStates[8] == 1
                                && prevKeyStates[8] != 1)) {
                    redrawState = 1;
                    moveMenuSelection(menuIndex + 1, pos);
                }
            }
            // Any of these keys toggles the selected row, where row 0 is saveData[0] (sound) and
            // row 1 is saveData[1] (vibration). mod records that sound was off, so music is queued
            // only when sound is switched on. Music is stopped whenever sound ends up off.
            if ((keyStates[18] == 1
                    && prevKeyStates[18] != 1)
                    || (keyStates[20] == 1
                            && prevKeyStates[20] != 1)
                    || (keyStates[4] == 1
                            && prevKeyStates[4] != 1)
                    || (keyStates[5] == 1
                            && prevKeyStates[5] != 1)
                    || (keyStates[6] == 1
                            && prevKeyStates[6] != 1)
                    || (keyStates[13] == 1
                            && prevKeyStates[13] != 1)
                    || (keyStates[12] == 1
                            && prevKeyStates[12] != 1)) {
                // Toggle the selected setting
                mod = 0;
                if (saveData[0] == 0) {
                    mod = 1;
                }
                if (saveData[menuIndex] == 0) {
                    saveData[menuIndex] = 1;
                } else {
                    saveData[menuIndex] = 0;
                }
                if (saveData[0] == 1 && mod != 0) {
                    queueSound(musicTrack, 0);
                }
                if (saveData[0] == 0) {
                    stopSound(musicTrack);
                }
                redrawState = 1;
            }
            // Key 19 returns to the main menu with Settings selected.
            if (keyStates[19] == 1
                    && prevKeyStates[19] != 1) {
                queueMenuSelect(3);
                subMenu = 0;
                redrawState = 2;
                return;
            }
            // Rows use the same spacing and centering as the main menu.
            int menuHeight = lineHeight * pos + lineHeight / 2 * pos;
            i = (screenHeight - 0 - 35 - menuHeight) / 2 + 35;
            drawSelectionRow(16, i, lineHeight + lineHeight / 2, pos);
            if (redrawState < 1) {
                return;
            }
            drawText((screenWidth - measureText(title)) / 2, 5, title);
            for (int entry = 0; entry < pos; entry++) {
                switch (entry) {
                case 0:
                    str = "Sound";
                    break;
                case 1:
                    str = "Vibration";
                    break;
                default:
                    str = "";
                    break;
                }
                if (menuIndex == entry) {
                    selectFont(1);
                } else {
                    selectFont(0);
                }
                // Each row's text area is restored from menuBackground before drawing, since
                // redrawState 1 skips the full background.
                drawSprite(16 + holeWidth + 4, i,
                        16 + holeWidth + 4, i,
                        screenWidth - (16 + holeWidth + 4),
                        lineHeight, menuBackground);
                drawText(16 + holeWidth + 4, i, str);
                switch (saveData[entry]) {
                case 0:
                    str = "OFF";
                    break;
                default:
                    str = "ON";
                    break;
                }

                drawText(screenWidth - 16 - measureText(str), i,
                        str);
                i += lineHeight + lineHeight / 2;
            }
            selectFont(0);
            drawText(screenWidth - measureText("Main") - 2,
                    screenHeight - lineHeight - 2, "Main");
            redrawState = 0;
        } else if (subMenu == 1) {
            String head = "HighScores";
            int rowY = 70;
            // First frame of the page: checks whether score earns a place, opens that record if so
            // and builds the name strings; menuPhase 1 keeps this from running again.
            if (menuPhase == 0) {
                // Check if current score is highscore
                if (score > 0) {
                    // Finds the first rank whose stored score is lower, so ties stay ahead of the
                    // new score. Example: stored 50, 30, 30, 10 and a score of 30 give rank 3.
                    highscoreSlot = 0;
                    while (highscoreSlot < 20
                            && score <= saveData[10 + highscoreSlot * 20 + 19]) {
                        highscoreSlot++;
                    }
                    // Only ranks shown on screen are used; records from the rank down move one
                    // place and the last of the 20 is dropped.
                    if (highscoreSlot < maxScores) {
                        // Offset scores
                        for (int rank = 19; rank > highscoreSlot; rank--) {
                            int scoreStart = 10 + rank * 20;
                            for (int shift = 0; shift < 20; shift++) {
                                saveData[scoreStart + shift] = saveData[scoreStart
                                        + shift - 20];
                            }
                        }
                        // Set current entry to empty
                        int slotStart = 10 + highscoreSlot * 20;
                        for (int c = 0; c < 20; c++) {
                            saveData[slotStart + c] = 0;
                        }
                        // Set score
                        saveData[slotStart + 19] = score;
                        // Name entry starts empty with no pending letter.
                        nameLength = 0;
                        letterIndex = 0;
                        nameCursor = 0;
                        letterTime = 0;
                    } else {
                        highscoreSlot = -1;
                    }
                } else {
                    highscoreSlot = -1;
                }
                // Create a string for each score
                for (i = 0; i < maxScores; i++) {
                    int slot = 10 + i * 20;
                    // A record whose first character is 0 has no name and shows as four dots;
                    // names show at most 12 characters.
                    if (saveData[slot] == 0) {
                        scoreNames[i] = "....";
                    } else {
                        scoreNames[i] = "";
                        for (int c = 0; saveData[slot + c] != 0 && c < 12; c++) {
                            scoreNames[i] = (new StringBuffer())
                                    .append(scoreNames[i])
                                    .append((char) saveData[slot + c]).toString();
                        }
                    }
                }
                menuPhase = 1;
            }
            if (highscoreSlot >= 0) {
                head = "Enter your name";
            }
            if (redrawState > 0) {
                drawText((screenWidth - measureText(head)) / 2, 5, head);
            }
            // Draw scores
            setColor(0, 0, 0);
            for (i = 0; i < maxScores; i++) {
                if (redrawState > 0) {
                    drawText(16, rowY,
                            (new StringBuffer()).append("")
                                    .append(i + 1).append(".").toString());
                }
                if (highscoreSlot == i) {
                    // Draw name with cursor
                    int textX = 32;
                    int slot = highscoreSlot * 20 + 10;
                    str = "";
                    for (int c = 0; saveData[slot + c] != 0; c++) {
                        str = (new StringBuffer()).append(str)
                                .append((char) saveData[slot + c]).toString();
                    }
                    // Display current name with a background
                    drawSprite(32, rowY, 32, rowY,
                            measureText(str) + 18 + 1,
                            lineHeight, menuBackground);
                    if (str != "") {
                        drawText(32, rowY, str);
                        textX = 32 + measureText(str);
                    }
                    // No pending letter: pressing keyStates[0] to [9] picks nameCursor and starts
                    // a pending letter while the name has fewer than 10 characters; the cursor
                    // block shows for half of each second.
                    if (letterTime == 0) {
                        if (nameLength < 10) {
                            for (j = 0; j < 10; j++) {
                                if (keyStates[j] == 1
                                        && prevKeyStates[j] != 1) {
                                    letterTime = System.currentTimeMillis();
                                    nameCursor = j;
                                    letterIndex = 0;
                                }
                            }
                        }
                        if (System.currentTimeMillis() % 1000 > 500) {
                            fillRect(textX, rowY, 6, lineHeight);
                        }
                    } else {
                        // Pressing another key commits the pending letter while the name has fewer
                        // than 9 characters, then starts one on the new key. The same key steps
                        // through up to five keyMap letters, returning to the first after the
                        // fifth or at a 0 entry. Example: 2, 2, 3 commits keyMap[11] and leaves
                        // keyMap[15] pending.
                        for (j = 0; j < 10; j++) {
                            if (keyStates[j] == 1 && prevKeyStates[j] != 1) {
                                if (j != nameCursor) {
                                    if (letterTime > 0 && nameLength < 9) {
                                        // Add letter to name
                                        saveData[slot + nameLength] = keyMap[nameCursor * 5
                                                + letterIndex];
                                        nameLength++;
                                        str = (new StringBuffer()).append("")
                                                .append((char) keyMap[nameCursor * 5
                                                        + letterIndex])
                                                .toString();
                                        drawText(textX, rowY, str);
                                        textX += measureText(str);
                                    }
                                    nameCursor = j;
                                    letterIndex = 0;
                                } else {
                                    // Switch letter
                                    letterIndex++;
                                    letterIndex = (letterIndex > 4)
                                            ? 0
                                            : letterIndex;
                                    if (keyMap[nameCursor * 5 + letterIndex] == 0) {
                                        letterIndex = 0;
                                    }
                                }
                                letterTime = System.currentTimeMillis();
                            }
                        }

                        // Draw the letter being selected
                        str = (new StringBuffer())
                                .append("")
                                .append((char) keyMap[nameCursor * 5
                                        + letterIndex])
                                .toString();

                        drawText(textX, rowY, str);
                        // A pending letter left unchanged for 1000 ms is committed.
                        if (System.currentTimeMillis()
                                - letterTime > 1000) {
                            // Accept the letter after a second
                            saveData[slot + nameLength] = keyMap[nameCursor * 5
                                    + letterIndex];
                            letterTime = 0;
                            letterIndex = 0;
                            nameCursor = 0;
                            nameLength++;
                        }
                    }
                } else if (redrawState > 0) {
                    drawText(32, rowY, scoreNames[i]);
                }
                if (redrawState > 0) {
                    str = new StringBuffer().append("")
                            .append(saveData[10 + i * 20 + 19]).toString();
                    drawText(screenWidth - 16 - measureText(str), rowY,
                            str);
                }
                rowY += lineHeight + lineHeight / 2;
            }
            // Not naming: key 19 returns to the main menu with Highscores selected, and after a
            // game over keys 18 and 5 also start a new game.
            if (highscoreSlot < 0) {
                if (redrawState > 0) {
                    drawText(screenWidth - measureText("Main") - 2,
                            screenHeight - lineHeight - 2, "Main");
                }
                if (keyStates[19] == 1
                        && prevKeyStates[19] != 1) {
                    queueMenuSelect(1);
                    subMenu = 0;
                    redrawState = 2;
                    gameOver = false;
                    return;
                }
                if (gameOver) {
                    if (redrawState > 0) {
                        drawText(2,
                                screenHeight - lineHeight - 2, "Retry");
                    }
                    if ((keyStates[18] == 1
                            && prevKeyStates[18] != 1)
                            || (keyStates[5] == 1
                                    && prevKeyStates[5] != 1)) {
                        menuPhase = 1;
                        subMenu = 0;
                        startGame();
                        return;
                    }
                }
            } else {
                if (redrawState > 0) {
                    drawText(screenWidth - measureText("Delete") - 2,
                            screenHeight - lineHeight - 2, "Delete");
                    drawText(2,
                            screenHeight - lineHeight - 2, "Select");
                }
                // Key 18 finishes the name, keeping any pending letter; score 0 and menuPhase 0
                // make the next frame rebuild the table without a new entry.
                if (keyStates[18] == 1
                        && prevKeyStates[18] != 1) {
                    // Keep the letter that was still being selected
                    int slot = highscoreSlot * 20 + 10;
                    if (System.currentTimeMillis() - letterTime < 1000
                            && letterTime > 0) {
                        saveData[slot + nameLength] = keyMap[nameCursor * 5
                                + letterIndex];
                        letterTime = 0;
                        letterIndex = 0;
                        nameCursor = 0;
                        nameLength++;
                    }
                    redrawState = 2;
                    menuPhase = 0;
                    score = 0;
                    return;
                }
                // Key 19, once a name has begun, drops the pending letter if there is one,
                // otherwise removes the last committed character.
                if (keyStates[19] == 1
                        && prevKeyStates[19] != 1
                        && nameLength > 0) {
                    // Cancel the letter being selected, or delete the
                    // previous letter
                    if (System.currentTimeMillis()
                            - letterTime < 1000 && letterTime > 0) {
                        letterTime = 0;
                        letterIndex = 0;
                        nameCursor = 0;
                    } else {
                        letterTime = 0;
                        letterIndex = 0;
                        nameCursor = 0;
                        nameLength--;
                        saveData[10 + highscoreSlot * 20 + nameLength] = 0;
                    }
                }
            }
            redrawState = 0;
        }
    }

    public final void startGame() {
        // Starts play through the intro (screen 2 with gamePhase 0) with full lives, zero score,
        // the first sequence and all per-hole state cleared; moleType 0 keeps the holes empty
        // until the intro's resetBoard.
        stopSound(musicTrack);
        lastFrameTime = lastTickTime = System.currentTimeMillis();
        nowTicks = 0;
        resetTiming();
        gameOver = false;
        screenState = 2;
        lives = 10;
        score = 0;
        sequenceIndex = 0;
        refreshCountdown = 2;
        for (int i = 0; i < 9; i++) {
            moleDrawY[i] = moleClipH[i] = moleType[i] = moleHit[i] = moleActive[i] = moleResult[i] = 0;
            hammerTimer[i] = moleCooldown[i] = 0;
            moleMoving[i] = 0;
        }
    }

    // //////////////////////////////////
    // Paint game over screen
    // //////////////////////////////////
    public final void paintGameOver() {
        // On its first frame it starts the menu music and picks the page: 1 for a new highscore,
        // which leads to name entry, or 2 with Main and Retry.
        String str;
        if (redrawState > 0) {
            // Draw menu background
            drawImageClipped(0, 0, screenWidth, screenHeight, menuBackground);
        }
        selectFont(0);
        if (menuPhase == 0) {
            // Start menu music
            if (saveData[0] == 1) {
                queueSound(musicTrack, 0);
            }
            menuPhase = 2;
            // Check if score is highscore
            if (score > 0) {
                // Same rank search as the highscore page, so page 1 appears exactly when that page
                // will open an entry.
                highscoreSlot = 0;
                while (highscoreSlot < 20
                        && score <= saveData[10 + highscoreSlot * 20 + 19]) {
                    highscoreSlot++;
                }
                if (highscoreSlot < maxScores) {
                    menuPhase = 1;
                }
            }
        }
        if (menuPhase == 1) {
            // Draw new highscore screen
            if (redrawState > 0) {
                drawText((screenWidth - measureText("Game over")) / 2, 5,
                        "Game over");
                // Centers the text block below the title band. Example: a 208 px screen with
                // lineHeight 12 gives 35 + (208 - 35 - 36) / 2 = 103.
                int yOffset = 35 +
                        (((screenHeight - 35 - 0
                                - (lineHeight * 5) + (lineHeight * 2))
                                / 2));
                drawText((screenWidth - measureText("You got a")) / 2, yOffset,
                        "You got a");
                yOffset += lineHeight + 2;
                drawText((screenWidth - measureText("New highscore !")) / 2,
                        yOffset, "New highscore !");
                yOffset += lineHeight * 2;
                str = new StringBuffer()
                        .append("")
                        .append(score).append(" Points").toString();
                drawText((screenWidth - measureText(str)) / 2, yOffset, str);
                drawText(2,
                        screenHeight - lineHeight - 2, "Continue");
            }
            // Continue keeps score and opens the highscore page with menuPhase 0, which inserts
            // the entry.
            if ((keyStates[18] == 1 && prevKeyStates[18] != 1)
                    || (keyStates[5] == 1
                            && prevKeyStates[5] != 1)) {
                redrawState = 2;
                screenState = 1;
                subMenu = 1;
                menuPhase = 0;
                return;
            }
        } else if (menuPhase == 2) {
            // Draw game over screen
            if (redrawState > 0) {
                drawText((screenWidth - measureText("Game over")) / 2, 5,
                        "Game over");
                int yOffset = 35 +
                        (((screenHeight - 35 - 0
                                - (lineHeight * 5) + (lineHeight * 2))
                                / 2));
                drawText((screenWidth - measureText("You got")) / 2, yOffset,
                        "You got");
                yOffset += lineHeight * 2;
                str = new StringBuffer().append("")
                        .append(score)
                        .append(" Points").toString();
                drawText((screenWidth - measureText(str)) / 2, yOffset, str);
                drawText(screenWidth - measureText("Main") - 2,
                        screenHeight - lineHeight - 2, "Main");
                drawText(2,
                        screenHeight - lineHeight - 2, "Retry");
            }
            if (keyStates[19] == 1
                    && prevKeyStates[19] != 1) {
                redrawState = 2;
                menuPhase = 0;
                subMenu = 0;
                screenState = 1;
                gameOver = false;
                return;
            }
            if ((keyStates[18] == 1
                    && prevKeyStates[18] != 1)
                    || (keyStates[5] == 1
                            && prevKeyStates[5] != 1)) {
                redrawState = 2;
                menuPhase = 1;
                subMenu = 0;
                startGame();
                return;
            }
        }
        redrawState = 0;
    }

    // //////////////////////////////////
    // Paint the instruction text page
    // //////////////////////////////////
    public final void paintInstructionText() {
        // Draws the six instruction lines centered, once per visit; later frames leave them on
        // screen.
        if (instructionTextShown) {
            return;
        }
        instructionTextShown = true;
        drawImageClipped(0, 0, screenWidth, screenHeight, menuBackground);
        int yOffset = 35 + (((screenHeight - 20 - 35
                - 0 - 5 - ((lineHeight + 2) * 6)) / 2)) + 5 + 20;
        drawText((screenWidth - measureText(instructionLine1)) / 2, yOffset,
                instructionLine1);
        yOffset += lineHeight + 2;
        drawText((screenWidth - measureText(instructionLine2)) / 2, yOffset,
                instructionLine2);
        yOffset += lineHeight + 2;
        drawText((screenWidth - measureText(instructionLine3)) / 2, yOffset,
                instructionLine3);
        yOffset += lineHeight + 2;
        drawText((screenWidth - measureText(instructionLine4)) / 2, yOffset,
                instructionLine4);
        yOffset += lineHeight + 2;
        drawText((screenWidth - measureText(instructionLine5)) / 2, yOffset,
                instructionLine5);
        yOffset += lineHeight + 2;
        drawText((screenWidth - measureText(instructionLine6)) / 2, yOffset,
                instructionLine6);
    }

    // //////////////////////////////////
    // Paint instructions
    // //////////////////////////////////
    public final void paintInstructions() {
        // menuPhase is the page: 0 text, 1 the intro animation as a key guide, 2 standard and fast
        // moles, 3 dynamite and bonus moles, which animate and so are redrawn every frame.
        switch (menuPhase) {
        case 0:
            if (redrawState > 0) {
                paintInstructionText();
            }
            redrawState = 0;
            break;
        case 1:
            paintStartSequence();
            break;
        case 2:
            int yOffset;
            if (redrawState > 0) {
                drawImageClipped(0, 0, screenWidth, screenHeight, menuBackground);
                yOffset = 35 + (((screenHeight - 35 - 0
                        - 5 - 20 - ((lineHeight) * 4))
                        / 2)) + 5 + 20;
                drawImage(16, yOffset, holeImages[0]);
                drawImage(16 + (holeWidth - smallMoleWidth) / 2,
                        yOffset - smallMoleHeight + holeHeight,
                        smallMoleImages[0]);
                drawImage(16, yOffset, holeImages[1]);
                drawText(16 + holeWidth + 4, yOffset - lineHeight - 2, "Standard mole");
                drawText(16 + holeWidth + 4, yOffset, "+1 point");
                yOffset += smallMoleHeight + getImageHeight(holeImages[1]);
                drawImage(16, yOffset, holeImages[0]);
                drawImage(16 + (holeWidth - fastMoleWidth) / 2,
                        yOffset - fastMoleHeight + holeHeight,
                        fastMoleImage);
                drawImage(16, yOffset, holeImages[1]);
                drawText(16 + holeWidth + 4, yOffset - lineHeight - 2, "Fast mole");
                drawText(16 + holeWidth + 4, yOffset, "+5 points");
                redrawState = 0;
            }
            break;
        case 3:
            drawImageClipped(0, 0, screenWidth, screenHeight, menuBackground);
            yOffset = 35 + (
                    ((screenHeight - 35 - 20
                            - 0 - 5 - ((lineHeight) * 4))
                            / 2))
                    + 5 + 20;

            int l;
            l = (int) System.currentTimeMillis();
            if (l < 0) {
                l = -l;
            }
            // Dynamite frames change every 150 ms over 3 sprites and bonus frames over 6, both
            // from the low 32 bits of the clock made non-negative.
            int frameIndex = l / 150 % 3;
            l = (int) System.currentTimeMillis();
            if (l < 0) {
                l = -l;
            }
            int frameIndex2 = l / 150 % 6;
            drawImage(16, yOffset, holeImages[0]);
            drawImage(16 + (holeWidth - dynamiteWidth) / 2,
                    yOffset - dynamiteHeight + holeHeight,
                    dynamiteImages[frameIndex]);
            drawImage(16, yOffset, holeImages[1]);
            drawText(16 + holeWidth + 4, yOffset - lineHeight - 2, "Dynamite mole");
            drawText(16 + holeWidth + 4, yOffset, "+1 miss");
            yOffset += smallMoleHeight + getImageHeight(holeImages[1]);
            drawImage(16, yOffset, holeImages[0]);
            drawImage(16 + (holeWidth - bonusMoleWidth) / 2,
                    yOffset - bonusMoleHeight + holeHeight,
                    bonusMoleImages[frameIndex2]);
            drawImage(16, yOffset, holeImages[1]);
            drawText(16 + holeWidth + 4, yOffset - lineHeight - 2, "Bonus mole");
            drawText(16 + holeWidth + 4, yOffset, "-2 misses");
            break;
        default:
            break;
        }
        selectFont(0);
        drawText((screenWidth - measureText("Instructions")) / 2, 5,
                "Instructions");

        // Handle key action
        if (menuPhase < 3) {
            drawText(2,
                    screenHeight - lineHeight - 2, "Next");
            if ((keyStates[18] == 1
                    && prevKeyStates[18] != 1) || (keyStates[20] == 1
                    && prevKeyStates[20] != 1)
                    || (keyStates[5] == 1
                            && prevKeyStates[5] != 1)) {
                menuPhase++;
                resetTiming();
                redrawState = 2;
            }
        }
        drawText(screenWidth - measureText("Main") - 2,
                screenHeight - lineHeight - 2, "Main");
        // Key 19 returns to the main menu with Instructions selected.
        if (keyStates[19] == 1
                && prevKeyStates[19] != 1) {
            queueMenuSelect(2);
            redrawState = 2;
            subMenu = 0;
            screenState = 1;
            return;
        }

    }

    public final void writeInt(byte buffer[], int i, int i2) {
        // Stores i at buffer[i2] to buffer[i2 + 3], lowest byte first. Example: 0x01020304 becomes
        // 04 03 02 01.
        buffer[i2] = (byte) (i & 0xff);
        buffer[i2 + 1] = (byte) ((i & 0xff00) >> 8);
        buffer[i2 + 2] = (byte) ((i & 0xff0000) >> 16);
        buffer[i2 + 3] = (byte) ((i & ~0xffffff) >> 24);
    }

    public final int readInt(byte buffer[], int i) {
        // Reverses writeInt; masking each shifted byte drops the sign extension of Java bytes, so
        // a stored 0xFF adds 255, not -1.
        return (buffer[i] & 0xff)
                | ((buffer[i + 1] << 8) & 0xff00)
                | ((buffer[i + 2] << 16) & 0xff0000)
                | ((buffer[i + 3] << 24) & 0xff000000);
    }

    public final void saveScores() {
        // Replaces the store with one record holding all 410 saveData ints at 4 bytes each;
        // deleting first keeps a single record, the one loadScores reads. Any failure is ignored.
        byte buffer[] = new byte[1640];
        try {
            RecordStore.deleteRecordStore("E_WAM_SV");
        } catch (Exception exception) {
        }/* Error is thrown when no save exists */
        try {
            RecordStore recordstore = RecordStore.openRecordStore("E_WAM_SV",
                    true);
            for (int i = 0; i < 410; i++) {
                writeInt(buffer, saveData[i], i * 4);
            }
            recordstore.addRecord(buffer, 0, 1640);
            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    public final void loadScores() {
        byte[] buffer;
        int i, i2;
        // Defaults are set first, a cleared table with sound on; opening with create set to false
        // throws when no store exists, and the catch keeps those defaults.
        for (i = 0; i < 210; i++) {
            saveData[i] = 0;
        }
        // Sound is on by default
        saveData[0] = 1;
        buffer = new byte[1640];

        for (i = 0; i < 1640; i++) {
            buffer[i] = 0;
        }

        try {
            RecordStore recordstore = RecordStore.openRecordStore("E_WAM_SV",
                    false);
            if (recordstore.getName().compareTo("E_WAM_SV") == 0
                    && recordstore != null) {
                // save exists
                RecordEnumeration enumeration = recordstore.enumerateRecords(
                        null, null, true);
                enumeration.reset();
                // Takes the first record the enumeration returns, the single record saveScores
                // writes.
                i2 = enumeration.nextRecordId();
                enumeration.destroy();
                buffer = recordstore.getRecord(i2);

                for (i = 0; i < 410; i++) {
                    saveData[i] = readInt(buffer, i * 4);
                }
                recordstore.closeRecordStore();
            } else {
                // no save found
                recordstore.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    public final void runFrame() {
        // Per-frame entry point: computes the game clock, finishes loading, then runs the screen
        // selected by screenState.
        runtime = Runtime.getRuntime();
        frameCount++;
        if (loadStep == 0) {
            // Init time
            lastTickTime = lastFrameTime = logoEndTime = System.currentTimeMillis();
        }
        nowTicks = (System.currentTimeMillis() - lastTickTime);
        // The game clock speeds up as time goes on
        nowTicks = nowTicks * (clockSpeed + nowTicks * clockSpeedUp / clockSpeedUpTime) >> 10;
        if (loadStep < 4) {
            loadGameAssets();
            // On the frame loading completes, the clock restarts and the frame goes on to the
            // current screen.
            if (loadStep != 4) {
                return;
            } else {
                resetTiming();
            }
        }
        switch (screenState) {
        case 0:
            handleAnyKeyPress();
            break;
        case 1:
            paintMenu();
            break;
        case 2:
            // The intro draws until it ends; from then on paintGame runs every frame.
            if (paintStartSequence() == 1) {
                paintGame();
            }
            // With no lives left, gameOver makes setMoleBounds close holes instead of scheduling
            // them, and holes whose window is not open now are closed here. Moles already up
            // finish, after which updateGame's resetBoard opens the game-over screen.
            if (lives == 0) {
                // Close every hole whose mole is not up
                gameOver = true;
                spawnPending = true;
                for (int k = 0; k < 9; k++) {
                    if (moleBounds[k * 2] > (int) sequencePos || moleBounds[k * 2]
                            + moleBounds[k * 2 + 1] < (int) sequencePos) {
                        moleBounds[k * 2 + 1] = moleBounds[k * 2] = 0;
                    }
                }
            }
            // Key 19 leaves play for the main menu without a game-over screen, discarding the
            // score.
            if (keyStates[19] == 1
                    && prevKeyStates[19] != 1) {
                // Return to menu
                score = 0;
                if (saveData[0] == 1) {
                    queueSound(musicTrack, 0);
                }
                redrawState = 2;
                queueMenuSelect(0);
                subMenu = 0;
                gameOver = false;
                screenState = 1;
            }
            break;
        case 3:
            paintInstructions();
            break;
        case 4:
            // Save settings and scores once on exit
            if (!scoresSaved) {
                saveScores();
            }
            scoresSaved = true;
            break;
        case 7:
            setColor(0, 0, 0);
            fillRect(0, 0, screenWidth, screenHeight);
            drawImage((screenWidth - getImageWidth(pauseImage)) / 2,
                    (screenHeight - getImageHeight(pauseImage)) / 2, pauseImage);
            // Key 18 resumes: every wall-clock base moves forward by the pause length so no timer
            // counts the pause, and the screen is fully repainted for three frames.
            if (keyStates[18] == 1
                    && prevKeyStates[18] != 1) {
                // Make up for the pause
                pauseDuration = System.currentTimeMillis() - pauseStartTime;
                screenState = nextScreen;
                lastTickTime += pauseDuration;
                lastFrameTime += pauseDuration;
                hammerStartTime += pauseDuration;
                lastSpeechTime += pauseDuration;
                redrawState = 2;
                refreshCountdown = 3;
                hudDirty = true;
                // Let the first two instruction pages draw themselves again
                instructionTextShown = false;
                // The instruction key guide restarts its intro.
                if (screenState == 3) {
                    gamePhase = 0;
                }
                // Play keeps its music off.
                if (screenState != 2) {
                    // Resume music
                    if (saveData[0] == 1) {
                        queueSound(musicTrack, 0);
                    }
                }
            }
            break;
        case 8:
            paintGameOver();
            break;
        default:
            break;
        }
    }
}

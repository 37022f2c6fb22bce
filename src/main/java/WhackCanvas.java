/*
 * Provides the drawing, sound, text and input layer beneath the game, and casts the instance to
 * MoleGame throughout, so it works only as part of that subclass. The game thread calls
 * flushFrame, which requests a repaint and waits for it. paint then loads assets once, runs one
 * MoleGame frame, saves scores on a menu transition, and turns the raw key events from keyPressed
 * and keyReleased into per-slot states before clearing repaintPending for the next frame. Images
 * and sounds live in fixed-size slot tables addressed by integer ids, and text is drawn glyph by
 * glyph from font sheets through offset and width tables. Popups take two steps: drawWrappedPopup
 * lays text into an offscreen image and sizes the frame, then drawPopup draws the frame and copies
 * that image.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

    public class WhackCanvas extends GameCanvas {

        /**
         * Armed when the menu is in high-score entry or submenu 3, and cleared once the scores are
         * saved on return to submenu 0.
         */
        private boolean pendingUpdate = false;
        
        public WhackCanvas() {
            super(true);
            repaintPending = false;
            soundPlaying = false;
            soundId = -1;
            needFirstPaint = true;
            imageCount = 0;
            // Up to 64 image ids and 16 sound ids. Ids are indexes into these arrays, and the
            // counts only grow, so an id is never handed out twice.
            imageSlots = new Image[64];
            soundCount = 0;
            soundSlots = new String[16];
            screenWidth = 0;
            screenHeight = 0;
            drawOffsetX = 0;
            drawOffsetY = 0;
            // Key slots 0 to 9 are the digit keys, 10 is '#', 11 is '*', and 18 to 20 are three
            // negative device key codes. The arrow game actions share slots 2, 4, 6 and 8.
            keyStates = new int[21];
            keyEvt = new int[21];
            prevKeyStates = new int[21];
            // With the trailing 0, this holds 43 offset and width pairs, one for each glyphIndex
            // result from 0 to 42. Each glyph's offset is the previous offset plus its width plus
            // one pixel.
            glyphInfo = new int[]{0, 4, 5, 2, 8, 4, 13, 4, 18, 4, 23, 4, 28, 4, 33, 4, 38, 4, 43, 4, 48, 4, 53, 4, 58, 4, 63, 4, 68, 4, 73, 4, 78, 4, 83, 4, 88, 1, 90, 4, 95, 4, 100, 4, 105, 4, 110, 4, 115, 4, 120, 4, 125, 4, 130, 4, 135, 4, 140, 3, 144, 4, 149, 4, 154, 5, 160, 4, 165, 4, 170, 4, 175, 1, 177, 4, 182, 1, 184, 2, 187, 1, 189, 5, 195, 5, 0};
            digitInfo = new int[]{0, 6, 7, 3, 11, 6, 18, 6, 25, 6, 32, 6, 39, 6, 46, 6, 53, 6, 60, 6, 0};
            lineHeight = 0;
            frameSpanHeight = 0;
            frameSpanWidth = 0;
            keyMap = new int[]{32, 48, 0, 0, 0, 33, 63, 46, 44, 49, 65, 66, 67, 50, 0, 68, 69, 70, 51, 0, 71, 72, 73, 52, 0, 74, 75, 76, 53, 0, 77, 78, 79, 54, 0, 80, 81, 82, 83, 55, 84, 85, 86, 56, 0, 87, 88, 89, 90, 57, 0};
            pendingSound = -1;
            pendingLoops = 0;
            vibrationEnabled = true;
            boardTopY = 17;
            keyframeTimeScale = 768;
            hammerDuration = 80L;
            hitImageBaseX = 16;
            hitImageBaseY = 8;
            resultShowTime = 100L;
            flashDuration = 100;
            flashSteps = 4;
            buttonNumberOffsetY = 3;
            buttonBlinkPeriod = 600;
            introLength = 500L;
            moleDownMs = 200L;
            bubbleX = 21;
            bubbleOffsetY = 0;
            clockSpeed = 1024L;
            clockSpeedUp = 1024L;
            clockSpeedUpTime = 600000L;
            menuMoleTime = 400;
            idleTimeoutMs = 4000L;
            hitImageOffsetX = new int[]{6, 1, 1, 1};
            hitImageOffsetY = new int[]{37, 33, 25, 13};
            offscreenEnabled = true;
            logoEndTime = 0L;
            instructionLine1 = "Use your mallet to";
            instructionLine2 = "whack the moles back";
            instructionLine3 = "into their holes. Speed";
            instructionLine4 = "will increase gradually.";
            instructionLine5 = "After 10 misses, the";
            instructionLine6 = "game is over.";
            setFullScreenMode(true);
        }

        /**
         * The first argument is not read. The duration is narrowed to int for Display.vibrate, and
         * any failure, including display not yet being set, is ignored.
         */
        public final void vibrate(int i, long l) {
            if (!vibrationEnabled)
                return;
            try {
                display.vibrate((int) l);
                return;
            }
            catch (Exception exception) {
                return;
            }
        }

        /**
         * Only two tracks are registered: the theme, and one hit sound shared by sfxHit and
         * sfxBonus. The other effects get -1, which the range checks in playSound, playSoundLoop
         * and stopSound reject.
         */
        public final void loadSounds() {
            ((MoleGame) this).musicTrack = addSound("/wam_theme.mid");
            ((MoleGame) this).sfxBonus = ((MoleGame) this).sfxHit = addSound("/wam_hit.mid");
            ((MoleGame) this).sfxMiss = -1;
            ((MoleGame) this).sfxEscape = -1;
            ((MoleGame) this).sfxWrongHole = -1;
            ((MoleGame) this).sfxSpeech = -1;
        }

        /**
         * Only the path is stored; playSound opens the resource later. Returns the new slot, or -1
         * once all 16 are taken.
         */
        public final int addSound(String path) {
            if (soundCount >= 16)
                return -1;
            soundSlots[soundCount] = path;
            soundCount++;
            return soundCount - 1;
        }

        /**
         * Prepares, but does not start, a prefetched Player for the slot. Any sound that is
         * playing is stopped first, even when the same slot is requested.
         */
        public final void playSound(int slot) {
            if (slot < 0 || slot >= soundCount)
                return;
            if (soundPlaying) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
            }
            // the requested track is already loaded
            if (soundId == slot)
                return;
            // Only one Player exists at a time, so the previous one is released before the new
            // resource is opened. soundId is not updated here; playSoundLoop sets it after a
            // successful start.
            if (player != null) {
                try {
                    player.deallocate();
                } catch (Exception e) {
                }
                try {
                    player.close();
                } catch (Exception e) {
                }
            }
            player = null;
            try {
                // A failed create leaves player null. Later calls on it throw, and their own catch
                // blocks swallow the error.
                player = Manager.createPlayer(getClass().getResourceAsStream(soundSlots[slot]), "audio/x-mid");
                player.realize();
                player.prefetch();
            } catch (Exception e) {
            }
        }

        /**
         * Defers playback to flushFrame, which plays the sound after the current frame is painted.
         * A second call before then replaces the first.
         */
        public final void queueSound(int i, int j) {
            pendingSound = i;
            pendingLoops = j;
        }

        public final void playSoundLoop(int slot, int loops) {
            if (slot < 0 || slot >= soundCount)
                return;
            // zero loops means loop forever
            if (loops == 0)
                loops = -1;
            // The first playSound stops the current sound. The Player is then forced out of
            // STARTED, because setLoopCount is not allowed on a started Player.
            playSound(slot);
            try {
                while (player.getState() == Player.STARTED) {
                    player.stop();
                }
            } catch (Exception e) {
            }
            try {
                // If the Player never reached PREFETCHED, for example after a failed load, soundId
                // is cleared so that the second playSound builds a fresh Player instead of
                // returning early.
                if (player.getState() != Player.PREFETCHED) {
                    soundId = -1;
                }
            } catch (Exception e) {
            }
            // When soundId already equals slot, this returns early and the existing Player is
            // reused.
            playSound(slot);
            try {
                player.setLoopCount(loops);
            } catch (Exception e) {
            }
            try {
                // soundPlaying and soundId are recorded only when start does not throw.
                player.start();
                soundPlaying = true;
                soundId = slot;
            } catch (Exception e) {
            }
        }

        /**
         * The slot only gates the call: the single shared Player is stopped whatever track it
         * holds. soundId is kept, so playing the same slot again reuses the loaded Player.
         */
        public final void stopSound(int i) {
            if (i < 0 || i >= soundCount)
                return;
            if (!soundPlaying)
                return;
            try {
                player.stop();
                soundPlaying = false;
            } catch (Exception e) {
            }
        }

        /**
         * Returns the new slot, -1 when all 64 are used, or -10 minus the slot it tried when
         * loading fails; for example, a failure at slot 3 returns -13. A failed load does not use
         * up the slot.
         */
        public final int loadImage(String path) {
            if (imageCount >= 64) {
                return -1;
            }
            try {
                imageSlots[imageCount] = Image.createImage(path);
            } catch (Exception e) {
                return (-10 - imageCount);
            }
            imageCount++;
            return imageCount - 1;
        }

        /**
         * Drops the Image but keeps the id counted, so imageCount does not shrink. Later draws of
         * that id fail quietly inside drawImage's catch.
         */
        public final void releaseImage(int slot) {
            if (slot < 0 || slot >= imageCount)
                return;
            imageSlots[slot] = null;
        }

        public final int getImageWidth(int slot) {
            if (slot < 0 || slot >= imageCount)
                return 0;
            // 2 is returned when the slot holds no image, as after releaseImage; out-of-range ids
            // give 0.
            int width = 2;
            try {
                width = imageSlots[slot].getWidth();
            } catch (Exception e) {
            }
            return width;
        }

        public final int getImageHeight(int slot) {
            if (slot < 0 || slot >= imageCount)
                return 0;
            int height = 2;
            try {
                height = imageSlots[slot].getHeight();
            } catch (Exception e) {
            }
            return height;
        }

        /**
         * drawOffsetX and drawOffsetY shift every image drawn through here, including sprites and
         * glyphs. An invalid id draws a red error label carrying the id at that point instead, and
         * leaves the colour set to red.
         */
        public final void drawImage(int x, int y, int slot) {
            int ox = x + drawOffsetX;
            int oy = y + drawOffsetY;
            if (slot >= 0 && slot < imageCount) {
                try {
                    graphics.drawImage(imageSlots[slot], ox, oy, Graphics.TOP | Graphics.LEFT);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            setColor(255, 0, 0);
            StringBuffer sb = new StringBuffer();
            sb.append("ERR=ILR:H:");
            sb.append(slot);
            graphics.drawString(sb.toString(), ox, oy, Graphics.TOP | Graphics.LEFT);
            return;
        }

        /**
         * Graphics.setClip replaces the clip rather than intersecting it, so the caller's clip is
         * saved and restored around the draw.
         */
        public final void drawImageClipped(int i, int j, int k, int l, int slot) {
            int i1 = graphics.getClipX();
            int j1 = graphics.getClipY();
            int k1 = graphics.getClipWidth();
            int l1 = graphics.getClipHeight();
            graphics.setClip(i + drawOffsetX, j + drawOffsetY, k, l);
            drawImage(i, j, slot);
            graphics.setClip(i1, j1, k1, l1);
        }

        /**
         * Blits a width by height cell of an image sheet by drawing the whole image shifted by
         * (srcX, srcY) and clipping to the destination cell. For example, a glyph at sheet x 48
         * that is 4 wide, drawn at (10, 20), places the sheet at x -38 and shows only x 10 to 13.
         */
        public final void drawSprite(int destX, int destY, int srcX, int srcY, int width, int height, int imageSlot) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            graphics.setClip(destX + drawOffsetX, destY + drawOffsetY, width, height);
            drawImage(destX - srcX, destY - srcY, imageSlot);
            graphics.setClip(clipX, clipY, clipW, clipH);
        }

        public final void setColor(int r, int g, int b) {
            graphics.setColor(r, g, b);
        }

        /**
         * Unlike the image methods, fillRect and setColor use raw coordinates, without drawOffsetX
         * or drawOffsetY.
         */
        public final void fillRect(int x, int y, int w, int h) {
            graphics.fillRect(x, y, w, h);
        }

        // maps a character to its position in the bitmap font
        public final int glyphIndex(char c) {
            // 40 is the fallback for any unsupported character, including space, though the text
            // methods handle space themselves.
            int index = 40;
            if (c >= '0' && c <= '9') {
                index = (c - '0') % 10;
            } else if (c >= 'A' && c <= 'Z') {
                index = (c - 'A') % 26 + 10;
            } else if (c >= 'a' && c <= 'z') {
                // Lowercase letters share the uppercase glyphs.
                index = (c - 'a') % 26 + 10;
            } else if (c == '!') {
                index = 36;
            } else if (c == '?') {
                index = 37;
            } else if (c == '.') {
                index = 38;
            } else if (c == ',') {
                index = 39;
            } else if (c == '+') {
                index = 41;
            } else if (c == '-') {
                index = 42;
            } else if (c == '`') {
                index = 40;
            }
            return index;
        }

        /**
         * Each glyph adds its width plus a 1-pixel gap and each space adds 4, so the result
         * includes a trailing gap. For example, "HI" measures (4+1)+(1+1) = 7.
         */
        public final int measureText(String s) {
            int j = 0;
            int l = s.length();
            for (int k = 0; k < l; k++)
                if (s.charAt(k) == ' ') {
                    j += 4;
                } else {
                    j += glyphInfo[glyphIndex(s.charAt(k)) * 2 + 1] + 1;
                }
            return j;
        }

        /**
         * Glyphs are cut 10 pixels tall from whichever font image selectFont last chose. The
         * returned width excludes the 1-pixel gap that drawText adds.
         */
        public final int drawChar(int x, int y, char c) {
            int i = glyphIndex(c);
            drawSprite(x, y, glyphInfo[i * 2], 0, glyphInfo[i * 2 + 1], 10, currentFont);
            return glyphInfo[i * 2 + 1];
        }

        public final void drawText(int x, int y, String s) {
            int len = s.length();
            for (int i = 0; i < len; i++)
                if (s.charAt(i) == ' ') {
                    x += 4;
                } else {
                    x += drawChar(x, y, s.charAt(i)) + 1;
                }
        }

        /**
         * Matches drawNumber's advance: each decimal digit counts its digitInfo width plus one, so
         * 10 measures (3+1)+(6+1) = 11.
         */
        public final int measureNumber(int score) {
            int w = 0;
            String digits = new StringBuffer().append("").append(score).toString();
            for (int i1 = 0; i1 < digits.length(); i1++) {
                int i = (digits.charAt(i1) - 48) % 10;
                w += digitInfo[i * 2 + 1] + 1;
            }
            return w;
        }

        public final void drawNumber(int x, int y, int score) {
            String digits = new StringBuffer().append("").append(score).toString();
            for (int i1 = 0; i1 < digits.length(); i1++) {
                int i2 = (digits.charAt(i1) - 48) % 10;
                // Each digit is clipped to screenHeight rows, so the full column height of the
                // digits image is shown.
                drawSprite(x, y, digitInfo[i2 * 2], 0, digitInfo[i2 * 2 + 1], screenHeight, digitsImageId);
                x += digitInfo[i2 * 2 + 1] + 1;
            }
        }

        // draws the frame around the popup and copies the prepared text from the offscreen image
        public final void drawPopup(int i, int j, int k) {
            // Size and text come from frameSpanWidth, frameSpanHeight and offscreenImage, so
            // drawWrappedPopup must run first. This piece is the left 9 columns of the sheet's
            // bottom 6 rows, drawn from y-6 downward.
            drawSprite(i, j - 6, 0, getImageHeight(speechBubbleImage) - 6, 9, getImageHeight(speechBubbleImage) - 6, speechBubbleImage);
            // Top-left corner: a 5 by 5 cell from sheet x 4, placed 5 pixels above the text area.
            drawSprite(i + 4, j - 6 - frameSpanHeight - 5, 4, 0, 5, 5, speechBubbleImage);
            int l = i + 4 + 5;
            int endX = l + frameSpanWidth - 5 - 5;
            int topY = j - 6 - frameSpanHeight - 5;
            // The top and bottom edges are tiled from sheet x 9 in chunks of at most 26 pixels.
            // For example, frameSpanWidth 60 gives an edge from x+9 to x+59, drawn as 26 + 24.
            for (; l < endX; l += 26) {
                int remaining = endX - l;
                int j1 = remaining > 26 ? 26 : remaining;
                drawSprite(l, topY, 9, 0, j1, 5, speechBubbleImage);
                drawSprite(l, j - 6, 9, getImageHeight(speechBubbleImage) - 6, j1, 6, speechBubbleImage);
            }
            // The right corners start where the edges end and use the sheet's right-most 5
            // columns.
            int rightX = i + 4 + 5 + frameSpanWidth - 5 - 5;
            drawSprite(rightX, topY, getImageWidth(speechBubbleImage) - 5, 0, 5, 5, speechBubbleImage);
            drawSprite(rightX, j - 6, getImageWidth(speechBubbleImage) - 5, getImageHeight(speechBubbleImage) - 6, 5, 6, speechBubbleImage);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            // The text is copied from offscreenImage and clipped to the inner box. This copy goes
            // straight to graphics, so drawOffsetX and drawOffsetY do not shift it as they shift
            // the frame pieces.
            graphics.setClip(i + 4, j - 6 - frameSpanHeight, frameSpanWidth, frameSpanHeight);
            graphics.drawImage(offscreenImage, i + 4, j - 6 - frameSpanHeight, 0);
            graphics.setClip(clipX, clipY, clipW, clipH);
        }

        // lays the text out word by word into the offscreen image and sets the popup size
        public final void drawWrappedPopup(int width, String s) {
            // The trailing space sends the final word through the same end-of-word handling as the
            // others.
            if (!s.endsWith(" "))
                s += " ";
            int slen = s.length();
            int wordStart = 0;
            int i5 = 0;
            int wrapWp = 0;
            int lineY = 0;
            int lineCount = 1;
            int rowY = 0;
            int charIdx = 0;
            // 16 pixels are reserved for the frame and side borders, so lines wrap at width-16.
            width -= 16;
            // The first pass only measures. It counts lines and tracks in charIdx the widest line
            // seen plus padding.
            for (int ci = 0; ci < slen; ci++) {
                char wc = s.charAt(ci);
                int wi = glyphIndex(wc);
                // At each space, the width including the word just ended, plus 4, is tested; on
                // overflow that word starts a new line.
                if (wc == ' ') {
                    wrapWp += 4;
                    if (wrapWp >= width) {
                        lineCount++;
                        wrapWp = 0;
                        i5 = 0;
                    } else {
                        wrapWp += 4;
                    }
                    if (charIdx < wrapWp)
                        charIdx = wrapWp;
                    // The line width is rebuilt from i5, the width before this word, by measuring
                    // the word again. Its leading space counts only when the line already has
                    // content, so a wrapped word starts flush left.
                    wrapWp = i5;
                    for (int k5 = wordStart; k5 < wordStart + (ci - wordStart); k5++) {
                        char wc2 = s.charAt(k5);
                        int wj = glyphIndex(wc2);
                        if (wc2 != ' ') {
                            wrapWp += glyphInfo[wj * 2 + 1] + 1;
                        } else if (wrapWp > 0) {
                            wrapWp += 4;
                        }
                    }
                    i5 = wrapWp;
                    wordStart = ci;
                } else {
                    wrapWp += glyphInfo[wi * 2 + 1] + 1;
                }
            }

            // Worked case, with "HI" on one line: at the space wrapWp reaches 7+4+4 = 15, which
            // goes into charIdx, then it is measured again as 7. So textWidth is 7, frameSpanWidth
            // is 15 and frameSpanHeight is 9.
            if (charIdx < wrapWp)
                charIdx = wrapWp + 4;
            int textWidth;
            // With several lines, the widest line less its padding is used; a single line uses its
            // own measured width.
            if (lineCount > 1)
                textWidth = charIdx - 4;
            else
                textWidth = wrapWp;
            // The 8 covers the 4-pixel side border on each side, and each line is lineHeight-1
            // pixels tall.
            frameSpanWidth = textWidth + 8;
            frameSpanHeight = lineCount * (lineHeight - 1);
            // Drawing is redirected into offscreenImage by swapping the shared graphics field. It
            // is restored at the end so that later drawing reaches the screen again.
            Graphics prevGraphics = graphics;
            graphics = offscreenImage.getGraphics();
            setColor(255, 255, 255);
            // Clears the whole offscreen image. With lineHeight 10 it is 27 pixels tall, room for
            // three 9-pixel rows.
            fillRect(0, 0, screenWidth, (lineHeight - 1) * 3);
            // Left and right border strips, 4 by 10 cells taken from the sheet's edges 5 rows
            // down, are stacked every 10 pixels to cover all text rows.
            for (; rowY < lineCount * 9; rowY += 10) {
                drawSprite(0, rowY, 4, 5, 4, 10, speechBubbleImage);
                drawSprite(frameSpanWidth - 4, rowY, getImageWidth(speechBubbleImage) - 4, 5, 4, 10, speechBubbleImage);
            }

            int drawWordStart = 0;
            int lineCursor = 0;
            int l3 = 0;
            // The second pass repeats the same wrap test, so lines break where the first pass
            // counted them. It draws each finished word 4 pixels in from the left border and moves
            // down 9 pixels for each new line.
            for (int i1 = 0; i1 < slen; i1++) {
                char wc = s.charAt(i1);
                int wi = glyphIndex(wc);
                if (wc == ' ') {
                    l3 += 4;
                    if (l3 >= width) {
                        lineY += 9;
                        lineCursor = 0;
                    }
                    l3 = lineCursor;
                    for (int j4 = drawWordStart; j4 < drawWordStart + (i1 - drawWordStart); j4++) {
                        char wc2 = s.charAt(j4);
                        int wj = glyphIndex(wc2);
                        if (wc2 != ' ') {
                            drawChar(l3 + 4, lineY, s.charAt(j4));
                            l3 += glyphInfo[wj * 2 + 1] + 1;
                        } else if (l3 > 0) {
                            l3 += 4;
                        }
                    }
                    lineCursor = l3;
                    drawWordStart = i1;
                } else {
                    l3 += glyphInfo[wi * 2 + 1] + 1;
                }
            }

            graphics = prevGraphics;
        }

        /**
         * The bubble is sized and filled by the most recent drawWrappedPopup call.
         */
        public final void drawTextPopup(int x, int y, String s) {
            drawPopup(x, y, measureText(s));
        }

        /**
         * Even values pick the default font and odd values the white one; the sign is ignored.
         */
        public final void selectFont(int i) {
            switch ((i < 0 ? -i : i) % 2) {
            case 0:
                currentFont = defaultFont;
                return;

            case 1:
                currentFont = whiteFont;
                break;

            default:
                break;
            }
        }

        /**
         * The screen size is fixed at 132 by 176 here rather than read from the canvas. This runs
         * once, from the first paint. The speech bubble and the offscreen popup image are set up
         * only while offscreenEnabled holds.
         */
        public final void loadAssets() {
            screenWidth = 132;
            screenHeight = 176;
            if (offscreenEnabled)
                speechBubbleImage = loadImage("/spb.png");
            if (screenHeight <= 110)
                offscreenEnabled = false;
            lineHeight = 10;
            digitsImageId = loadImage("/digits.png");
            whiteFont = loadImage("/font_white.png");
            currentFont = defaultFont = loadImage("/font.png");
            if (offscreenEnabled)
                offscreenImage = Image.createImage(screenWidth, (lineHeight - 1) * 3);
            needFirstPaint = false;
        }

        /**
         * Makes the same state switch as pauseApp: the current screen is kept in nextScreen and
         * state 7 is entered, unless already in 7. Music and repaintPending are left alone here.
         */
        public final void hideNotify() {
            if (((MoleGame) this).screenState == 7)
                return;
            ((MoleGame) this).nextScreen = ((MoleGame) this).screenState;
            ((MoleGame) this).screenState = 7;
            ((MoleGame) this).pauseStartTime = System.currentTimeMillis();
        }

        public final void paint(Graphics g) {
            graphics = g;
            // The clip is forced to the fixed 132 by 176 area and any translation is undone, so
            // each frame draws from the screen origin.
            graphics.setClip(0, 0, 132, 176);
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            if (needFirstPaint)
                loadAssets();
            ((MoleGame) this).runFrame();
            // Scores are saved once per visit. Being in high-score entry (submenu 1 with a slot)
            // or in submenu 3 arms pendingUpdate, and the next paint in submenu 0 saves and
            // disarms it.
            if (((MoleGame) this).screenState == 1 && ((MoleGame) this).subMenu == 1 && ((MoleGame) this).highscoreSlot >= 0) {
                pendingUpdate = true;
            }
            if (((MoleGame) this).screenState == 1 && ((MoleGame) this).subMenu == 3) {
                pendingUpdate = true;
            }
            if (((MoleGame) this).screenState == 1 && ((MoleGame) this).subMenu == 0 && pendingUpdate) {
                ((MoleGame) this).saveScores();
                pendingUpdate = false;
            }
            // prevKeyStates keeps the previous frame's states, so a change between frames can be
            // detected.
            for (int i = 0; i < 21; i++)
                prevKeyStates[i] = keyStates[i];

            // key states: 1 = held, 3 = released
            for (int j = 0; j < 21; j++) {
                // A press marks the slot held. A release of a held key becomes 3 and consumes the
                // event; 3 then persists until a new press or clearKeys.
                if (keyEvt[j] == 1 && keyStates[j] != 1) {
                    keyStates[j] = 1;
                    continue;
                }
                if (keyEvt[j] == 3 && keyStates[j] == 1) {
                    keyStates[j] = 3;
                    keyEvt[j] = 0;
                    continue;
                }
                // A press and release that both arrive before one paint still show as held for a
                // frame. The state becomes 1 now, and the kept event turns it to 3 on the next
                // paint.
                if (keyEvt[j] == 3 && keyStates[j] != 1)
                    keyStates[j] = 1;
            }

            // Clearing this lets the game thread's next flushFrame request another repaint.
            repaintPending = false;
        }

        /**
         * Called by the game thread. It returns at once while a repaint is outstanding or the app
         * is paused with repaintPending set. serviceRepaints blocks until paint has run, so the
         * queued sound starts after that frame is drawn.
         */
        public final void flushFrame() {
            if (repaintPending)
                return;
            repaintPending = true;
            repaint();
            serviceRepaints();
            if (pendingSound != -1) {
                playSoundLoop(pendingSound, pendingLoops);
                pendingSound = -1;
                pendingLoops = 0;
            }
        }

        /**
         * Only keyStates is reset. keyEvt is kept, so a key still held is marked held again on the
         * next paint.
         */
        public final void clearKeys() {
            for (int i = 0; i < 21; i++)
                keyStates[i] = 0;

        }

        /**
         * True while any slot is in the released state, which lasts until clearKeys or a new press
         * of that key.
         */
        public final boolean anyKeyReleased() {
            for (int i = 0; i < 21; i++) {
                if (keyStates[i] == 3) {
                    return true;
                }
            }
            return false;
        }

        // computes the screen positions of the 3x3 grid of holes
        public final void layoutBoard() {
            // A row's pitch is the hole height plus 2, and rowsHeight is three such rows.
            int rowsHeight = (getImageHeight(((MoleGame) this).holeImages[1]) + 2) * 3;
            // spriteH spreads what is left of half the screen height as an extra gap after each
            // row.
            int spriteH = (screenHeight / 4 * 2 - rowsHeight) / 3;
            int[] xOffsetTable = {-1, 0, 1};
            // fillW is the x of the centre column, which centres one hole. units is half the width
            // left beside three holes, and a quarter of it, never negative, widens each row's
            // spacing.
            int fillW = (screenWidth - (getImageWidth(((MoleGame) this).holeImages[0]) + 1)) / 2;
            int units = (screenWidth - (getImageWidth(((MoleGame) this).holeImages[0]) + 1) * 3) / 2;
            int quarter = units / 4;
            int stepW = quarter < 0 ? 0 : quarter;
            // Clears moleMoving for all nine holes before the positions are set.
            for (int idx = 0; idx < 9; idx++)
                ((MoleGame) this).moleMoving[idx] = 0;

            // Column spacing grows with the row, so lower rows spread wider. For example, with a
            // 30 by 20 hole: fillW is 50 and stepW is 4, so row 0 has x = 15, 50, 85 and row 2 has
            // x = 7, 50, 93. spriteH is (88-66)/3 = 7, giving y = 75, 104, 133.
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    int posX = fillW + (getImageWidth(((MoleGame) this).holeImages[0]) + 1 + stepW * (row + 1)) * xOffsetTable[col];
                    ((MoleGame) this).moleX[row * 3 + col] = posX;
                    ((MoleGame) this).moleY[row * 3 + col] = boardTopY + screenHeight / 3 + (getImageHeight(((MoleGame) this).holeImages[1]) + 2) * row + spriteH * row;
                }
            }
        }

        /**
         * Writes release events (3) into keyEvt. The same key is then checked as a game action, so
         * arrow keys release slots 2, 4, 6 and 8 like the matching number keys.
         */
        public final void keyReleased(int keyCode) {
            switch (keyCode) {
            case -26:
                keyEvt[20] = 3;
                break;

            case -4:
                keyEvt[19] = 3;
                break;

            case -1:
                keyEvt[18] = 3;
                break;

            case 35: // '#'
                keyEvt[10] = 3;
                break;

            case 42: // '*'
                keyEvt[11] = 3;
                break;

            case 48: // '0'
                keyEvt[0] = 3;
                break;

            case 49: // '1'
                keyEvt[1] = 3;
                break;

            case 50: // '2'
                keyEvt[2] = 3;
                break;

            case 51: // '3'
                keyEvt[3] = 3;
                break;

            case 52: // '4'
                keyEvt[4] = 3;
                break;

            case 53: // '5'
                keyEvt[5] = 3;
                break;

            case 54: // '6'
                keyEvt[6] = 3;
                break;

            case 55: // '7'
                keyEvt[7] = 3;
                break;

            case 56: // '8'
                keyEvt[8] = 3;
                break;

            case 57: // '9'
                keyEvt[9] = 3;
                break;

            default:
                break;
            }
            switch (getGameAction(keyCode)) {
            case UP:
                keyEvt[2] = 3;
                return;

            case LEFT:
                keyEvt[4] = 3;
                return;

            case RIGHT:
                keyEvt[6] = 3;
                return;

            case DOWN:
                keyEvt[8] = 3;
                break;

            default:
                break;
            }
        }

        /**
         * Press events (1) use the same slot mapping as keyReleased, and paint turns them into
         * keyStates.
         */
        public final void keyPressed(int key) {
            switch (key) {
            case -26:
                keyEvt[20] = 1;
                break;

            case -4:
                keyEvt[19] = 1;
                break;

            case -1:
                keyEvt[18] = 1;
                break;

            case 35: // '#'
                keyEvt[10] = 1;
                break;

            case 42: // '*'
                keyEvt[11] = 1;
                break;

            case 48: // '0'
                keyEvt[0] = 1;
                break;

            case 49: // '1'
                keyEvt[1] = 1;
                break;

            case 50: // '2'
                keyEvt[2] = 1;
                break;

            case 51: // '3'
                keyEvt[3] = 1;
                break;

            case 52: // '4'
                keyEvt[4] = 1;
                break;

            case 53: // '5'
                keyEvt[5] = 1;
                break;

            case 54: // '6'
                keyEvt[6] = 1;
                break;

            case 55: // '7'
                keyEvt[7] = 1;
                break;

            case 56: // '8'
                keyEvt[8] = 1;
                break;

            case 57: // '9'
                keyEvt[9] = 1;
                break;

            default:
                break;
            }
            switch (getGameAction(key)) {
            case UP:
                keyEvt[2] = 1;
                return;

            case LEFT:
                keyEvt[4] = 1;
                return;

            case RIGHT:
                keyEvt[6] = 1;
                return;

            case DOWN:
                keyEvt[8] = 1;
                break;

            default:
                break;
            }
        }

        public Display display;
        /**
         * volatile because the game thread reads it in flushFrame while paint and the MIDlet
         * lifecycle methods change it.
         */
        public volatile boolean repaintPending;
        public boolean soundPlaying;
        /**
         * The slot whose track the shared Player holds, or -1. playSound reuses the Player when
         * asked for this slot.
         */
        public int soundId;
        public boolean needFirstPaint;
        public Graphics graphics;
        public int imageCount;
        public Image[] imageSlots;
        private Player player;
        public int soundCount;
        public String[] soundSlots;
        public int screenWidth;
        public int screenHeight;
        /**
         * Shift added only by the image-drawing methods.
         */
        public int drawOffsetX;
        public int drawOffsetY;
        /**
         * keyEvt holds the latest raw event per slot from the key callbacks. keyStates is derived
         * from it once per paint, and prevKeyStates holds its value before that update.
         */
        public int[] keyStates;
        public int[] keyEvt;
        public int[] prevKeyStates;

        // x offset and width pairs of the glyphs in the font images
        public final int[] glyphInfo;

        // x offset and width pairs of the glyphs in the digits image
        public final int[] digitInfo;

        public int lineHeight;
        /**
         * Image ids. currentFont is the sheet drawChar cuts glyphs from, switched by selectFont.
         */
        public int currentFont;
        public int defaultFont;
        public int whiteFont;
        public int speechBubbleImage;
        public int digitsImageId;
        /**
         * Holds up to three popup text rows laid out by drawWrappedPopup.
         */
        public Image offscreenImage;
        /**
         * The inner popup box size in pixels, set by drawWrappedPopup and read by drawPopup.
         */
        public int frameSpanHeight;
        public int frameSpanWidth;
        public int[] keyMap;
        /**
         * -1 means no sound is queued.
         */
        public int pendingSound;
        public int pendingLoops;
        public boolean vibrationEnabled;
        public int boardTopY;
        public int keyframeTimeScale;
        public long hammerDuration;
        public int hitImageBaseX;
        public int hitImageBaseY;
        public long resultShowTime;
        public int flashDuration;
        public int flashSteps;
        public int buttonNumberOffsetY;
        public int buttonBlinkPeriod;
        public long introLength;
        public long moleDownMs;
        public int bubbleX;
        public int bubbleOffsetY;
        public long clockSpeed;
        public long clockSpeedUp;
        public long clockSpeedUpTime;
        public int menuMoleTime;
        public long idleTimeoutMs;
        public final int[] hitImageOffsetX;
        public final int[] hitImageOffsetY;
        /**
         * Gates loading of the speech bubble and creation of offscreenImage in loadAssets.
         */
        public boolean offscreenEnabled;
        public long logoEndTime;
        public String instructionLine1;
        public String instructionLine2;
        public String instructionLine3;
        public String instructionLine4;
        public String instructionLine5;
        public String instructionLine6;
    }

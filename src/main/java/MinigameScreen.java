/*
 * Runs a menu-driven game front end. A host calls tick and then paintState each frame with the
 * current state number, sends key and pointer events to onInput, and reports transitions, commands
 * and menu construction through the on*, add* and set* callbacks. The constructor loads fonts, the
 * saved progress record and the settings record, and it must run before anything else. The state
 * number chooses the part that is updated and drawn: the splash animations, the high-score store,
 * the info screen, the settings store or the running game Stage. Progress in unlockedLevel and
 * bonusUnlocked is static, is saved as a small binary record, and can be raised to the maximum for
 * the session by typing a key sequence.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Minigame screen: menu flow, high scores, and minigame creation.
 */
public final class MinigameScreen
{
    /**
     * Wall-clock times in milliseconds that tick uses to work out the frame delta; they are
     * static, so every instance shares one clock.
     */
    public static long lastFrameTime;
    public static long lastUpdateTime;

    /**
     * The game Stage used in state 35. Commands 6 and -258 replace it, and command 17 sets it to
     * null after a result is recorded.
     */
    private Stage  currentScreen;
    /**
     * Splash shown in state 27, created by onMenuAction(4, 0) and released by onMenuEvent(4); tick
     * and paintState use it without a null check in that state.
     */
    private Animation splash;
    /**
     * Language-specific animation shown in state 28, built by loadLocalizedSplash.
     */
    private Animation localizedSplash;
    /**
     * Set by a confirming key in state 27 or 28 so that the next tick ends the splash early.
     */
    private boolean exitPending;
    /**
     * The Menu passed with the latest state change; onCommand and queryFlag read selected indexes
     * and option values from it.
     */
    private Menu eventData;
    /**
     * The state being left at the latest change; paintLoading checks it to choose a caption.
     */
    private int lastEventType;
    /**
     * Set by markRedraw; the first tick after that returns 7 if it runs in state 35.
     */
    private boolean justEntered;
    /**
     * While true, onStateLeft(35) does not call update on the current screen. Tick sets it when
     * the game reports action 1, and command 20 clears it.
     */
    private boolean pendingRedraw;
    /**
     * Id of the track last started by updateSoundState, or -1 when none is playing; -1 makes the
     * next request play even an unchanged track.
     */
    private int lastSoundMode;
    /**
     * True after the info screen closes with result 1; it holds the current sound while state 31
     * is involved.
     */
    private boolean helpShown;
    /**
     * Stored in byte 3 of the settings record; when hasAltItem is set it decides whether menu 0
     * offers item 1 or item 7.
     */
    private boolean soundEnabled;

    /**
     * Newest state from onStateChanged; updateSoundState compares it with 31.
     */
    private int currentEventType;

    // A secret code for opening all the content of the game.
    private static final int[] SECRET_CODE = new int[] { 55, 51, 54, 52, 56, 52, 54 };
    // Set to true if the secret code is entered.
    private boolean gameDataLocked;
    // Used to keep track of the buttons pressed by the user.
    private int[] codeHistory;
    /**
     * Number of keys recorded so far; its value modulo the code length is the ring-buffer slot for
     * the next key.
     */
    private int codeHistoryIndex;

    /**
     * Popup shown after the unlock sequence; the timer below holds its remaining milliseconds and
     * is counted down in tick.
     */
    private Menu cheatMessage;
    private int cheatMessageTimer;
    
    /**
     * Set when resource properties 23 and 5 exist; they enable menu item 10 and the choice between
     * items 1 and 7.
     */
    private boolean hasExtraItem;
    private boolean hasAltItem;
    
    /**
     * True when the settings mode is 4, or after the settings screen closes with result 4. It
     * moves the highlight in menu 0 and swaps the text of menu 3 field 0.
     */
    private boolean  isSmallScreen;

    // Stores the high scores.
    private HighScores progressStore;
    
    // Handles the game settings.
    private Settings settingsStore;

    /**
     * While true, tick skips its unconditional repaint request. Leaving state 35 sets it, and
     * leaving state 0, 4 or 10 clears it.
     */
    private boolean inputBlocked;

    /**
     * Read from settings option 2 and high-score option 2. They gate onMenuAction(3, 0) and (3, 1)
     * and answer queries 46 and 48.
     */
    private boolean  hasBonusMenu;
    private boolean  hasSpecialMode;

    // If true, the next tick returns at once.
    private boolean skipNextTick;

    // Fonts.
    private GameContext smallFont;
    /**
     * mainFont and defaultFont come from the constructor; defaultFont draws the loading captions
     * and is passed to the scenes. headerFont is loaded by applyTheme(0), cleared by clearMenu and
     * given to highlighted items.
     */
    private GameContext mainFont;
    private GameContext headerFont;
    private GameContext defaultFont;
    
    /**
     * Static bitmap font built in the constructor from image 65541 and data 65542, or from a
     * system font when that image is missing; it is null if building throws.
     */
    private static GameContext largeFont; 

    /**
     * switchScreen sets it to null; tick and paintLoading compare currentScreen against it.
     */
    private BonusMinigame activeMinigame;

    /**
     * Selected game type, used as the index for getLabels and createScreen. The stage is derived
     * from the level by TimeDisplay.difficultyClass.
     */
    private int selectedGameType;
    private int selectedStage;
    private int selectedLevel;

    /**
     * Index of the newest exercise reached, clamped to 0..9. Command 18 advances it only when it
     * equals unlockedLevel - 1.
     */
    private int currentProgress;

    /**
     * True when the game type is 4; during play it picks track 65548 instead of 65547.
     */
    private static boolean showResultsFlag = false;
    /**
     * Set when the unlock count would pass 10, and saved with the progress record.
     */
    private static boolean bonusUnlocked = false;
    /**
     * First boolean of the gamedata record; initProgress sets it to true.
     */
    private boolean progressSaved;

    public Animation localizedMenu;
    /**
     * Number of playable levels, kept in 1..10. Query 56 passes while the selected level index is
     * below it.
     */
    private static int unlockedLevel;
    /**
     * Set to 3 by addOptionItem when it trims the labels of menu 65536.
     */
    private int labelCount;
    /**
     * Running total of the elapsedMs values passed to tick.
     */
    private int elapsedTicks;

    public MinigameScreen(GameContext font, GameContext altFont)
    {
        // -1 means no track has started, so the first updateSoundState call always plays.
        this.lastSoundMode = -1;
        this.isSmallScreen = false;
        // Default before loadGameData; a readable saved record replaces it.
        MinigameScreen.unlockedLevel = 1;

        this.defaultFont = altFont;
        this.mainFont = font;
        this.hasAltItem = Res.getProperty(5) != null;
        this.hasExtraItem = Res.getProperty(23) != null;
        this.progressStore = Res.getHighScores();
        this.hasSpecialMode = this.progressStore.checkOption(2);
        this.settingsStore = Res.getSettings();
        this.isSmallScreen = (this.settingsStore.getMode() == 4);
        this.hasBonusMenu = this.settingsStore.checkOption(2);

        // Wraps a small monospace system font with no image or glyph data. If an IOException is
        // thrown, smallFont stays null and onSoftKey passes null as the title font.
        try
        {
            this.smallFont = new GameContext(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        }
        catch (IOException ex)
        {
        }

        // Registers the default Menu fonts, with defaultFont filling the last two slots.
        Menu.setDefaultFonts(this.mainFont, this.defaultFont, this.defaultFont);
        
        // With no saved record, this also seeds the default high scores and writes a new record.
        loadGameData();
        // Cleared again after loading so that no sound state survives construction.
        this.lastSoundMode = -1;
        loadSettings();

        // Prepares MathUtil, which paintLoading uses to interpolate the progress clip.
        MathUtil.init();

        Image fontImage;
        Font fontResource = null;  
        // If image 65541 is missing, a system font is used instead; otherwise fontResource stays
        // null and the image font is built.
        if ((fontImage = Res.loadImage(65541)) == null)
        {
            fontResource = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        
        // Any exception, not only IOException, leaves largeFont null.
        try
        {
            largeFont = new GameContext(fontImage, Res.loadFontData(65542), fontResource, 0, -1);
        }
        catch (Exception ex)
        {
            largeFont = null;
        }
    }
    
    /**
     * Does nothing when no popup exists, so tick can call it once the timer runs out.
     */
    private void clearCheatMessage()
    {
        if (this.cheatMessage != null)
        {
            this.cheatMessage.dispose();
            this.cheatMessage = null;
        }
    }

    /**
     * Builds a centred popup three quarters of the screen in size. For a 240x320 screen with 20 px
     * soft keys: width 240-60 = 180, height 320-80-20 = 220, x = (240-180)/2 = 30, y = (320-220)/2
     * = 50. It shows string 21 for 2000 ms, counted down in tick.
     */
    private void showCheatMessage()
    {
        int width = Res.getWidth() - (Res.getWidth() >> 2);
        int height = Res.getHeight() - (Res.getHeight() >> 2) - Res.softKeyHeight();

        int x = (Res.getWidth() - width) >> 1;
        int y = (Res.getHeight() - height) >> 1;

        this.cheatMessageTimer = 2000;
        this.cheatMessage = new Menu();
        
        this.cheatMessage.setLayout(1, 1, 3);
        this.cheatMessage.addItem(0, 1, Res.getString(21), null, -1);
        this.cheatMessage.setAnchor(1, 0);
        this.cheatMessage.setMode(4);

        this.cheatMessage.setBounds(x, y, width, height);
    }

    /**
     * Makes the next tick in state 35 return 7, and resets lastSoundMode so the next sound request
     * replays even the same track.
     */
    public final void markRedraw()
    {
        this.justEntered = true;
        this.pendingRedraw = true;
        this.lastSoundMode = -1;
    }

    /**
     * Advances the part of the program chosen by the state number and returns a transition code:
     * -1 to stay, -2 or -3 when that part reports it is done, 7 from a game that ended or on the
     * first game tick after markRedraw, 2 for state 44, and 0 when the tick is skipped. The caller
     * must pass the state the screen is in.
     */
    public final int tick(int command, int elapsedMs)
    {
        this.elapsedTicks += elapsedMs;

        if (!this.inputBlocked)
        {
            MainCanvas.requestRepaint();
        }

        // Returns before the clock is read, so lastUpdateTime keeps its old value. The next tick's
        // delta then includes the skipped time, still capped at 200.
        if (this.skipNextTick)
        {
            this.skipNextTick = false;
            return 0;
        }

        MinigameScreen.lastFrameTime = System.currentTimeMillis();
        // The delta is clamped to 1..200 ms. A 3000 ms stall becomes 200, and two ticks in the
        // same millisecond give 1, so animations never take a large jump or a zero step.
        int timeDelta = (int)(MinigameScreen.lastFrameTime - MinigameScreen.lastUpdateTime);
        if (timeDelta >= 200)
        {
            timeDelta = 200;
        }
        if (timeDelta < 1)
        {
            timeDelta = 1;
        }
        MinigameScreen.lastUpdateTime = MinigameScreen.lastFrameTime;
        // A tick after markRedraw in the game state ends the game at once with 7; other states
        // only clear the flag.
        if (this.justEntered)
        {
            this.justEntered = false;
            if (command == 35)
            {
                return 7;
            }
        }
        
        switch (command)
        {
            case 0:
                MainCanvas.requestRepaint();
                break;

            // Menu states need only a repaint here.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 65536:
                MainCanvas.requestRepaint();
                break;

            // The splash plays until it ends or a confirming key sets exitPending. In both cases
            // the flag is cleared and -2 is returned.
            case 27:
                if (!this.exitPending && !this.splash.isFinished())
                {
                    this.splash.update(timeDelta);
                    break;
                }
                this.exitPending = false;
                return -2;
                
            // Returns -2 on a key press or when the localized animation ends; otherwise the
            // animation advances and the screen repaints.
            case 28:
                if (this.exitPending)
                {
                    return -2;
                }
                if (this.localizedSplash.isFinished())
                {
                    return -2;
                }
                this.localizedSplash.update(timeDelta);
                MainCanvas.requestRepaint();
                break;
                
            case 29:
                // Any nonzero result from the high-score store closes it with -3.
                if (this.progressStore.update(timeDelta) != 0)
                {
                    return -3;
                }
                break;

            case 30:
            case 31:
                {
                    int subscreenAction;
                    // A nonzero result closes the info screen. Result 1 sets helpShown, which
                    // keeps updateSoundState from changing the sound around state 31.
                    if ((subscreenAction = InfoScreen.update(timeDelta)) != 0)
                    {
                        this.helpShown = (subscreenAction == 1);
                        return -3;
                    }
                }
                break;
                
            case 32:
            case 33:
            case 34:
            case 37:
            case 38:
                {
                    int settingsAction;
                    // A nonzero result closes the settings screen. Result 4 sets isSmallScreen and
                    // any other result clears it. State 34 returns -3 and the other settings
                    // states return -2.
                    if ((settingsAction = this.settingsStore.update(timeDelta)) != 0)
                    {
                        this.isSmallScreen = (settingsAction == 4);
                        if (command == 34)
                        {
                            return -3;
                        }
                        return -2;
                    }
                }
                break;
                
            case 35:
                {
                    // On the first tick after GameState.finished is raised, the game track
                    // restarts and the flag is lowered.
                    if (GameState.finished)
                    {
                        updateSoundState(35, true);
                        GameState.finished = false;
                    }
                    
                    int gameAction = this.currentScreen.tick(timeDelta);
                    int targetState = ((GameState)this.currentScreen).targetState;
                    // When the stage has moved away from target state 1, the value switchScreen
                    // sets, and it is the active minigame, a repaint is requested only while that
                    // minigame is not running.
                    if (targetState != 1 && this.currentScreen == this.activeMinigame)
                    {
                        if (this.activeMinigame != null && !this.activeMinigame.isRunning())
                        {
                            MainCanvas.requestRepaint();
                        }
                    }
                    else
                    {
                        int minigameState;
                        // Stage states 99, 100 and 101 request a repaint every tick;
                        // updateSoundState plays no track in states 99 and 100.
                        if ((minigameState = this.currentScreen.getState()) == 99 ||
                            minigameState == 100 ||
                            minigameState == 101)
                        {
                            MainCanvas.requestRepaint();
                        }
                    }
                    
                    // Action 1 becomes 7 and sets pendingRedraw. Every other action is returned
                    // unchanged, so this case never reaches the popup countdown below.
                    if (gameAction == 1)
                    {
                        this.pendingRedraw = true;
                        return 7;
                    }
                    return gameAction;
                }
                    
            case 36:
            // Same handling as state 29, but a finished store returns -2 instead of -3.
            case 39:
                if (this.progressStore.update(timeDelta) != 0)
                {
                    return -2;
                }
                break;

            case 44:
                return 2;

            default:
                break;
        }

        // The countdown runs only when the switch breaks, so skipped ticks and every tick in state
        // 35 leave the popup timer unchanged.
        if (this.cheatMessageTimer > 0)
        {
            this.cheatMessageTimer -= timeDelta;
            if (this.cheatMessageTimer <= 0)
            {
                clearCheatMessage();
            }
        }

        return -1;
    }
    
    /**
     * Clears to white and centres the localized splash; localizedSplash must be non-null.
     */
    private void drawBackdrop(Graphics graphics)
    {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, Res.getWidth(), Res.getHeight());
        this.localizedSplash.draw(graphics, Res.getWidth() >> 1, Res.getHeight() >> 1);
    }

    /**
     * Paints the part that tick updates for the same state number. States 40 to 43 show plain
     * black, and 44 shows the loading bar at 100.
     */
    public final void paintState(int command, Graphics graphics)
    {
        switch (command)
        {
            case 27:
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, Res.getWidth(), Res.getHeight());
                this.splash.draw(graphics, Res.getWidth() >> 1, Res.getHeight() >> 1);
                break;
                
            case 28:
                drawBackdrop(graphics);
                break;
                
            case 29:
            // High-score states draw the blue background first, and the store paints over it.
            case 36:
            case 39:
                drawBackground(graphics);
                this.progressStore.paint(graphics);
                break;
                
            case 30:
            case 31:
                drawBackground(graphics);
                InfoScreen.paint(graphics);
                break;
                
            case 32:
            case 33:
            case 34:
            case 37:
            case 38:
                drawBackground(graphics);
                this.settingsStore.paint(graphics);
                break;
            
            case 35:
                // currentScreen can be null after command 17, so painting is skipped.
                if (this.currentScreen != null)
                {
                    this.currentScreen.render(graphics);
                }
                break;
            
            case 40:
            case 41:
            case 42:
            case 43:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Res.getWidth(), Res.getHeight());
                break;
                
            case 44:
                paintLoading(graphics, 100);
                break;

            default:
                break;
        }
    }

    /**
     * Called at each transition. The switch acts on the state being left, settings are saved on
     * entering state 4, and updateSoundState receives the state being left. currentEventType is
     * updated before the sound call, so updateSoundState sees the new state there.
     */
    public final void onStateChanged(int newState, int oldState, Menu source)
    {
        switch (oldState)
        {
            case 0:
                this.inputBlocked = false;
                // Going from state 0 to 31 moves focus to item 7 of the incoming menu.
                if (newState == 31)
                {
                    source.setFocus(7);
                }
                break;
                
            case 4:
            case 10:
                this.inputBlocked = false;
                break;
                
            case 35:
                this.inputBlocked = true;
                break;
                
            case 43:
                // Leaving state 43 tells MainCanvas that a resume is pending.
                MainCanvas.getInstance().resumePending = true;
                break;
                
            case 65536:
                // Going from state 65536 into the game frees the resources loaded for the menu.
                if (newState == 35)
                {
                    ResourceManager.getInstance().release();
                }
                break;

            default:
                break;
        }
    
        if (newState == 4)
        {
            saveSettings();
        }

        this.currentEventType = newState;
        // With helpShown set, entering state 31 keeps the current sound. Entering the game from
        // any state but 10 forces the track to restart.
        if (!this.helpShown || newState != 31)
        {
            if (newState == 35 && oldState != 10)
            {
                updateSoundState(oldState, true);
            }
            else
            {
                updateSoundState(oldState, false);
            }
        }

        this.eventData = source;
        this.lastEventType = oldState;
    }

    /**
     * Background 0 loads a bitmap header font from image 65543 and data 65544, with a bold small
     * system font as backup, keeping defaultFont if that throws. It then loads a fixed sprite
     * list. Any other id loads the resource group with that number.
     */
    private void applyTheme(int backgroundId)
    {
        if (backgroundId == 0)
        {
            this.headerFont = this.defaultFont;
            Font menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

            try
            {
                this.headerFont = new GameContext(Res.loadImage(65543), Res.loadFontData(65544), menuFont, 0xFF0000, 0);
            }
            catch (IOException ex)
            {
            }
            
            // A 30-entry table where -1 leaves a slot unset and only slots 6 to 13 hold sprite
            // ids; setRequired takes the list and loadRequired loads it.
            int[] spriteOverrides = new int[] {
                -1, -1, -1, -1, -1, -1, 65697, 65695, 65696, 65694, 65699, 65690, 65691, 65698, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
            };
            ResourceManager.getInstance().setRequired(spriteOverrides);
            ResourceManager.getInstance().loadRequired();
            return;
        } 
        ResourceManager.getInstance().loadGroup(backgroundId);
    }
    
    /**
     * Called on menu event 0; drops the header font and frees the loaded resources.
     */
    private void clearMenu()
    {
        this.headerFont = null;
        ResourceManager.getInstance().release();
    }

    /**
     * Sends an event to the part of the program for eventType. isUp is true for mapped key 53 with
     * modifiers 0, or for pointer zone 0 with modifiers 3.
     */
    public final void onInput(int eventType, int event, int modifiers)
    {
        int key = Res.mapKey(event);
        boolean isUp = ((modifiers == 0 && key == 53) || (modifiers == 3 && Res.pointerZone(event) == 0));

        switch (eventType)
        {
            case 0:
                // In state 0, plain key presses are also recorded for the unlock sequence, but
                // only when resource property 16 exists.
                if (modifiers == 0 && Res.getProperty(16) != null)
                {
                    if (this.codeHistory == null)
                    {
                        this.codeHistory = new int[SECRET_CODE.length];
                    }
                    // The buffer is a ring: key n goes to slot n mod 7, overwriting the oldest
                    // key.
                    this.codeHistory[this.codeHistoryIndex % SECRET_CODE.length] = key;

                    // Compare the last key presses with the secret code.
                    boolean mismatch = false;
                    // After writing slot i, the oldest key is at slot i+1, so reading forward from
                    // there compares keys in typing order. For the seventh key (index 6), slots
                    // 0..6 are read. Unfilled slots hold 0, which matches no code entry, so a
                    // match needs seven real presses.
                    for (int i = 0; i < SECRET_CODE.length && !mismatch; i++)
                    {
                        if (this.codeHistory[(this.codeHistoryIndex + i + 1) % SECRET_CODE.length] != SECRET_CODE[i])
                        {
                            mismatch = true;
                        }
                    }

                    // A match sets gameDataLocked, so saveGameData skips writing for the rest of
                    // the session and the level-10 unlock is never saved. The popup appears each
                    // time the sequence is completed.
                    if (!mismatch)
                    {
                        this.gameDataLocked = true;
                        MinigameScreen.unlockedLevel = 10;
                        showCheatMessage();
                    }
                    this.codeHistoryIndex++;
                }
                break;

            case 8:
            // Settings states, including state 8, take all keys; nothing falls through.
            case 32:
            case 33:
            case 34:
            case 37:
            case 38:
                this.settingsStore.keyPressed(event, modifiers);
                return;

            case 27:
            // A confirming key during either splash sets exitPending, and the next tick ends the
            // splash.
            case 28:
                if (isUp)
                {
                    this.exitPending = true;
                    return;
                }
                break;

            case 29:
            case 36:
            case 39:
                this.progressStore.keyPressed(event, modifiers);
                return;

            case 30:
            case 31:
                InfoScreen.keyPressed(event, modifiers);
                return;

            case 35:
            // The game and states 40 to 42 pass keys to the current screen; with no screen, the
            // event is dropped.
            case 40:
            case 41:
            case 42:
                if (this.currentScreen != null)
                {
                    this.currentScreen.handleKey(event, modifiers);
                    return;
                }
                break;

            default:
                break;
        }
    }


    /**
     * Answers yes/no feature questions from the menu host by query id. Several ids always give the
     * same answer.
     */
    public final boolean queryFlag(int mode)
    {
        switch (mode)
        {
            case 45:
                return false;
            case 46:
                return this.hasBonusMenu;
            case 47:
                return true;
            case 48:
                return this.hasSpecialMode;
            case 49:
                return this.settingsStore.checkOption(3);
            case 50:
                return this.settingsStore.checkOption(5);
            case 51:
                return false;
            case 52:
                return false;
            case 53:
                return true;
            case 54:
                return hasPendingAction();
            case 55:
                // True when a stored record named BGD exists.
                return Res.loadRecord("BGD") != null;
            case 56:
                // True while the level in option 1 is below unlockedLevel. With unlockedLevel 3,
                // levels 0 to 2 pass and level 3 fails. eventData must be set.
                return this.eventData.getOptionValue(1) < MinigameScreen.unlockedLevel;
            case 57:
                return false;
            default:
                return false;
        }
    }

    public final void paintScreen(int mode, Graphics g, Menu menu)
    {
        // Menus in state 4 or 5 are drawn on white and the others on the blue background. The
        // unlock popup is drawn over mode 0 only.
        if (isFullScreen(menu))
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, Res.getWidth(), Res.getHeight());
        }
        else
        {
            drawBackground(g);
        }
        menu.draw(g);
        
        if (mode == 0 && this.cheatMessage != null)
        {
            this.cheatMessage.draw(g);
        }
    }

    /**
     * The colour that remains is the later fill, RGB 0, 130, 216, the same colour paintLoading
     * uses.
     */
    private static void drawBackground(Graphics g)
    {
        int width = Res.getWidth();
        int height = Res.getHeight();

        g.setColor(478840);
        g.fillRect(0, 0, width, height);

        g.setColor(0, 130, 216);
        g.fillRect(0, 0, width, height);
    }

    /**
     * Handles a menu command id, mostly by reading the user's choices from eventData, which must
     * be the menu of the latest state change.
     */
    public final void onCommand(int action)
    {
        switch (action)
        {            
            case -259:
                return;
                
            // Starts a game from the option values: the level comes from option 1 and the stage
            // from difficultyClass. createScreen gives null for types other than 0 to 2, and
            // switchScreen then only clears activeMinigame, leaving currentScreen null.
            case -258:
                TimeDisplay.menu = null;
                this.selectedLevel = this.eventData.getOptionValue(1);
                this.selectedStage = TimeDisplay.difficultyClass(this.selectedLevel);
                switchScreen(this.currentScreen = createScreen(this.selectedGameType));
                return;
                
            case -256:
                // Takes the game type from option 0 and adds option 1 with the five level labels
                // for that type.
                this.selectedGameType = this.eventData.getOptionValue(0);
                MinigameScreen.showResultsFlag = (this.selectedGameType == 4);
                this.eventData.addOption(1, "", null, getLabels(), null, -257);
                return;
                
            case 3:
                // The flag is only written to storage by a later saveSettings call.
                this.soundEnabled = true;
                return;

            case 5:
                this.selectedGameType = this.eventData.selectedIndex;
                MinigameScreen.showResultsFlag = (this.selectedGameType == 4);
                return;

            case 6:
                // Same as command -258, but the level comes from the selected list index and the
                // switch breaks instead of returning.
                this.selectedLevel = this.eventData.selectedIndex;
                TimeDisplay.menu = null;
                this.selectedStage = TimeDisplay.difficultyClass(this.selectedLevel);
                switchScreen(this.currentScreen = createScreen(this.selectedGameType));
                break;

            case 9:
                // Commands 9, 10 and 11 clear TimeDisplay.menu and the results flag, free loaded
                // resources, then construct a ClassicScene, RunnerScene or GameScene with
                // defaultFont.
                TimeDisplay.menu = null;
                showResultsFlag = false;
                ResourceManager.getInstance().release();
                new ClassicScene(this.defaultFont);
                return;

            case 10:
                TimeDisplay.menu = null;
                showResultsFlag = false;
                ResourceManager.getInstance().release();
                new RunnerScene(this.defaultFont);
                return;

            case 11:
                TimeDisplay.menu = null;
                showResultsFlag = false;
                ResourceManager.getInstance().release();
                new GameScene(this.defaultFont);
                return;
                
            case 12:
                TimeDisplay.menu = null;
                return;
                
            case 13:
                TimeDisplay.menu = null;
                return;

            case 14:
                TimeDisplay.menu = null;
                return;

            case 15:
                return;
                
            case 16:
                // Resets the record attached to the running stage.
                this.currentScreen.getScreen().reset();
                return;
                
            case 17:
                {
                    // Saves the result if the score is positive and there is either no stored
                    // record (-1) or a higher stored score, so a lower score counts as better.
                    // Stored 900 with new 750 is saved; stored 600 with new 750 is kept. Game type
                    // 5 is filed under type 3 in the high-score store.
                    Screen gameScreen = this.currentScreen.getScreen();
                    Screen record = TimeDisplay.loadRecord(gameScreen.gameType, gameScreen.level, gameScreen.stage);
                    if ((gameScreen.score > 0 && record.score == -1) || 
                        (gameScreen.score > 0 && record.score > gameScreen.score))
                    {
                        TimeDisplay.saveRecord(gameScreen);
                        
                        int eventType;
                        if ((eventType = gameScreen.gameType) == 5)
                        {
                            eventType = 3;
                        }
                        int slot = TimeDisplay.indexOf(eventType, gameScreen.level, gameScreen.stage);
                        this.progressStore.setScores(slot, new int[] { gameScreen.score });
                    }
                    // Drops the finished stage and asks for garbage collection.
                    TimeDisplay.menu = null;
                    this.currentScreen = null;
                    Runtime.getRuntime().gc();
                    return;
                }
                
            case 18:
                // Advances only when the exercise just finished is the newest unlocked one. With
                // unlockedLevel 4 and currentProgress 3, they become 5 and 4. From currentProgress
                // 9, unlockedLevel would be 11, so it is capped at 10 and bonusUnlocked is set.
                if (this.currentProgress == MinigameScreen.unlockedLevel - 1)
                {
                    // Unlock a new exercise
                    MinigameScreen.unlockedLevel = this.currentProgress + 2;
                    this.currentProgress++;
                    if (this.currentProgress > 9)
                    {
                        this.currentProgress = 9;
                    }
                    if (MinigameScreen.unlockedLevel > 10)
                    {
                        MinigameScreen.bonusUnlocked = true;
                        MinigameScreen.unlockedLevel = 10;
                    }
                    saveGameData();
                }
                // The best-time cache is cleared whether or not progress advanced.
                TimeDisplay.clearBest();
                return;
                
            case 19:
                return;
                
            case 20:
                // Clearing pendingRedraw first lets onStateLeft(35) update the screen after
                // finish.
                this.pendingRedraw = false;
                this.currentScreen.finish();
                return;

            case 21:
            case 41:
                {
                    // Command 41 reads option 0 and command 21 reads option 1. Nonzero sets
                    // vibration level 3 and zero sets 0; then sound 65546 plays once and the
                    // settings record is rewritten.
                    int sidx = (action == 41) ? 0 : 1;
                    int value = this.eventData.getOptionValue(sidx);

                    setSound(value != 0);
                    
                    Res.playSound(65546, 1);
                    saveSettings();
                    return;
                }
                
            case 22:
            case 23:
            case 24:
            case 42:
            case 43:
            case 44:
                return;
                
            case 25:
                return;
                
            case 26:
                this.selectedLevel = this.eventData.selectedIndex;
                return;

            case 27:
                this.selectedGameType = this.eventData.selectedIndex;
                return;

            case 28:
                return;

            case 29:
                System.out.println(NullValues.getEmpty());
                return;
                
            case 30:
                // Stores option 1 as currentProgress. A pending overlay is only dismissed;
                // otherwise the switch breaks.
                this.currentProgress = this.eventData.getOptionValue(1);
                if (TimeDisplay.overlay != null)
                {
                    TimeDisplay.overlay = null;
                    return;
                }
                break;
                
            case 31:
                // Commands 31 to 34 reset option slots 0 to 3 to getDefaultValue.
                this.eventData.setOptionValue(0, getDefaultValue());
                return;
                
            case 32:
                this.eventData.setOptionValue(1, getDefaultValue());
                return;
                
            case 33:
                this.eventData.setOptionValue(2, getDefaultValue());
                return;
                
            case 34:
                this.eventData.setOptionValue(3, getDefaultValue());
                return;

            case 35:
                return;

            case 38:
                return;

            case 39:
                return;
                
            case 40:
                TimeDisplay.clearBest();
                return;
                
            case 45:
            // Commands 45, 46 and 48 turn vibration on and 47 turns it off.
            case 46:
            case 48:
                setSound(true);
                return;
                
            case 47:
                setSound(false);
                return;

            default:
                break;
        }
    }

    /**
     * Returns five localized strings for each game type, using consecutive ids starting at 119 + 5
     * × type; type 2 gives ids 129 to 133. Types outside 0..5 return null.
     */
    private String[] getLabels()
    {
        switch (this.selectedGameType)
        {
            case 0:
                return new String[] {
                    Res.getString(119),
                    Res.getString(120),
                    Res.getString(121),
                    Res.getString(122),
                    Res.getString(123)
                };

            case 1:
                return new String[] {
                    Res.getString(124),
                    Res.getString(125),
                    Res.getString(126),
                    Res.getString(127),
                    Res.getString(128)
                };

            case 2:
                return new String[] {
                    Res.getString(129),
                    Res.getString(130),
                    Res.getString(131),
                    Res.getString(132),
                    Res.getString(133)
                };
                
            case 3:
                return new String[] {
                    Res.getString(134),
                    Res.getString(135),
                    Res.getString(136),
                    Res.getString(137),
                    Res.getString(138)
                };
                
            case 4:
                return new String[] {
                    Res.getString(139),
                    Res.getString(140),
                    Res.getString(141),
                    Res.getString(142),
                    Res.getString(143)
                };
                
            case 5:
                return new String[] {
                    Res.getString(144),
                    Res.getString(145),
                    Res.getString(146),
                    Res.getString(147),
                    Res.getString(148)
                };
                
            default:
                return null;
        }
    }

    
    /**
     * The value commands 31 to 34 write into option slots.
     */
    private static int getDefaultValue()
    {
        return 0;
    }

    /**
     * Answers query 54; it returns false whether or not eventData is set.
     */
    private boolean hasPendingAction()
    {
        if (this.eventData == null)
        {
            return false;
        }
        return false;
    }
    
    /**
     * Maps game types 0, 1 and 2 to ClassicScene, RunnerScene and GameScene; any other type gives
     * null.
     */
    private Stage createScreen(int gameType)
    {
        Stage screen = null;
        switch (gameType)
        {
            case 0:
                screen = new ClassicScene(this.defaultFont);
                break;
                
            case 1:
                screen = new RunnerScene(this.defaultFont);
                break;
                
            case 2:
                screen = new GameScene(this.defaultFont);
                break;

            default:
                break;
        }
        return screen;
    }
    
    /**
     * Places the new stage full screen and sets target state 1, the value tick checks. It attaches
     * the stored record for the selected type, level and stage with a random variant from 0 to 3,
     * then initialises the stage with the level and 17.
     */
    private void switchScreen(Stage screen)
    {
        // Cleared before the null check, so even a null screen resets it.
        this.activeMinigame = null;

        if (screen != null)
        {
            this.currentScreen = screen;
            this.currentScreen.setPosition(0, 0, Res.getWidth(), Res.getHeight());
            this.currentScreen.setTargetState(1);
            
            Screen minigame;
            (minigame = TimeDisplay.loadRecord(this.selectedGameType,
                                               this.selectedLevel,
                                               this.selectedStage)).variant = new Random().nextInt(4);
            this.currentScreen.setScreen(minigame);

            this.currentScreen.init(this.selectedLevel, 17);
        }
    }


    /**
     * Returns the display string for a menu item, switching the string id for some menu and field
     * pairs. An empty string is returned as null, and a null from Res.getString stays null.
     */
    public final String getText(int menuId, int item, int field)
    {
        if (menuId == 3)
        {
            // On a small screen, field 0 of menu 3 uses string 20.
            if (field == 0 && this.isSmallScreen)
            {
                item = 20;
            }
        }
        else if (menuId == 0)
        {
            if (field == 0)
            {
                // Fields 0 and 4 of menu 0 take their labels from the settings and high-score
                // stores; field 2 uses string 25.
                return this.settingsStore.getLabel();
            }
            if (field != 12)
            {
                if (field == 4)
                {
                    return HighScores.getMenuLabel();
                }
                if (field != 5 && field == 2)
                {
                    item = 25;
                }
            }
        }
        else if (menuId != 65536)
        {
            if (menuId == 2)
            {
                if (field == 1)
                {
                    // Field 1 of menu 2 uses string 35.
                    item = 35;
                }
            }
            else if ((item != -2 || (menuId != 4 || field != 3) && (menuId != 10 || field != 3))
                    && item == 60 && this.hasExtraItem)
            {
                // Reached only for item 60 when property 23 exists, in menus other than 0, 2, 3
                // and 65536. For item 60 the first half of the test is always true, since item is
                // not -2. The string is formatted with Res.getLinkText().
                return Res.format(Res.getString(item), new String[] { Res.getLinkText() });
            }
        }
        String text;
        // Non-empty text and null pass through; an empty string becomes null.
        if ((text = Res.getString(item)) == null || text.length() != 0)
        {
            return text;
        }
        return null;
    }

    /**
     * flags 0 returns at once. flags 1 sets the small title font on menus 7 and 8. flags 2 fills
     * in the contents of particular menus.
     */
    public final void onSoftKey(int softKey, Menu menu, int flags)
    {
        if (flags == 0)
        {
            return;
        }

        if (flags == 1)
        {
            switch (softKey)
            {
                case 7:
                case 8:
                    menu.setTitleFonts(null, this.smallFont, this.smallFont);
                    break;

                default:
                    break;
            }
            return;
        }
        
        if (flags == 2)
        {
            // audioOn is 0 only in audio mode 0, and 1 otherwise; it preselects options in menus 4
            // and 10.
            int mode = Res.getAudioMode();
            int audioOn;
            if (mode == 0)
            {
                audioOn = 0;
            }
            else
            {
                audioOn = 1;
            }
            
            switch (softKey)
            {
                case 0:
                    // A title animation with no frames is rebuilt and reattached before it is
                    // rewound to frame 0.
                    if (this.localizedMenu != null)
                    {
                        if (this.localizedMenu.getFrameCount() == 0)
                        {
                            this.localizedMenu = createLocalizedText();
                            menu.setTitle(null, this.localizedMenu, 1);
                        }
                        this.localizedMenu.setFrame(0);
                        return;
                    }
                    break;
                    
                case 1:
                    // Adds item 2 with string -2 formatted with the number 20, then stretches the
                    // menu over the whole screen.
                    String skipLabel = Res.format(Res.getString(-2), new String[] { Integer.toString(20) });
                    menu.addAnimatedItem(2, 1, skipLabel, null, -1);
                    menu.setBounds(0, 0, Res.getWidth(), Res.getHeight());
                    break;
                    
                case 4:
                    menu.setOptionValue(0, audioOn);
                    return;
                case 10:
                    menu.setOptionValue(1, audioOn);
                    return;
                case 15:
                    return;
                case 19:
                    return;
                case 65536:
                    // Rebuilds the level option for the remembered game type and restores both
                    // selections, so the menu reopens on the last choice.
                    MinigameScreen.showResultsFlag = (this.selectedGameType == 4);
                    menu.addOption(1, "", null, getLabels(), null, -257);
                    menu.setOptionValue(0, this.selectedGameType);
                    menu.setOptionValue(1, this.selectedLevel);
                    return;

                default:
                    break;
            }
        }
    }
    
    /**
     * False only for event 9.
     */
    public static boolean isSpecialEvent(int eventType)
    {
        if (eventType == 9)
        {
            return false;
        }
        return true;        
    }
    
    /**
     * True when either the new or the old state is 1.
     */
    public static boolean isPaused(int newState, int oldState)
    {
        return (oldState == 1 || newState == 1);
    }
    
    /**
     * Maps restriction 0, 2, 3 and 4 to 100, 1, 3 and 20; every other value gives 0.
     */
    public static int getLevelLimit(int restriction)
    {
        switch (restriction)
        {
            case 0:
                return 100;
                
            case 2:
                return 1;
                
            case 3:
                return 3;
                
            case 4:
                return 20;
                
            default:
                return 0;
        }
    }
    
    /**
     * Event 0 loads a theme, event 3 opens the settings or high-score store when its flag allows,
     * and event 4 loads one of the splash animations.
     */
    public final void onMenuAction(int eventId, int subEventId)
    {
        switch (eventId)
        {
            case 0:
                // Set theme (menu sprites and header font)
                applyTheme(subEventId);
                break;
                
            case 3:
                // subEventId 0 matches none of the later checks, so it ends at the break.
                if (subEventId == 0 && this.hasBonusMenu)
                {
                    this.settingsStore.open();
                }
                if (subEventId == 1)
                {
                    if (this.hasSpecialMode)
                    {
                        this.progressStore.open();
                        return;
                    }
                    break;
                }
                if (subEventId == 2)
                {
                    return;
                }
                break;
                
            case 4:
                if (subEventId == 0)
                {
                    // The plain splash comes from sprite 65558; subEventId 1 builds the
                    // language-specific one instead.
                    this.splash = new Animation(Sprites.load(65558), false);
                    return;
                }
                if (subEventId == 1)
                {
                    loadLocalizedSplash(false);
                    return;
                }
                if (subEventId == 2)
                {
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Event 0 drops menu resources. Event 2 frees resources and updates the current stage. Event 4
     * releases both splashes, and splash must be non-null then.
     */
    public final void onMenuEvent(int menuEvent)
    {
        switch (menuEvent)
        {
            case 0:
                clearMenu();
                return;
                
            case 2:
                ResourceManager.getInstance().release();
                if (this.currentScreen != null)
                {
                    this.currentScreen.update();
                }
                break;
                
            case 4:
                this.splash.release();
                this.splash = null;
                if (this.localizedSplash != null)
                {
                    this.localizedSplash.release();
                    this.localizedSplash = null;
                    return;
                }
                break;

            default:
                break;
        }
    }
    
    /**
     * Returns 100 for the listed states, the current stage's getProgress() for state 35, and 0 for
     * anything else. State 35 needs currentScreen to be set.
     */
    public final int getItemHeight(int subscreen)
    {
        switch (subscreen)
        {
            case 29:
            case 30:
            case 31:
            case 34:
            case 42:
            case 44:
                return 100;

            case 35:
                return this.currentScreen.getProgress();

            default:
                return 0;
        }
    }

    public static int getMaxHeight()
    {
        return 75;
    }


    /**
     * Suspending stops all sound and resets lastSoundMode so the track replays afterwards;
     * resuming passes control to MainCanvas.
     */
    public final void setSoundSuspended(boolean suspended)
    {
        if (suspended)
        {
            Res.stopAll();
            this.lastSoundMode = -1;
            return;
        }
        MainCanvas.getInstance().resume();
    }

    /**
     * Routes an action by state. In state 29, data 1 opens the high scores. In state 31, data 1
     * resets the info screen and data 2 saves settings. In state 34, data 1 opens settings. State
     * 35 passes the data to the game, and state 44 runs a reset step.
     */
    public final void onAction(int action, int data)
    {
        switch (action)
        {
            case 29:
                if (data == 1)
                {
                    this.progressStore.checkOption(0);
                    this.progressStore.open();
                    return;
                }
                break;
                
            case 30:
                return;
                
            case 31:
                if (data == 1)
                {
                    InfoScreen.reset();
                    return;
                }
                if (data == 2)
                {
                    saveSettings();
                    return;
                }
                break;
                
            case 34:
                if (data == 1)
                {
                    this.settingsStore.checkOption(4);
                    this.settingsStore.open();
                    return;
                }
                break;
                
            case 35:
                try
                {
                    // An exception from the game command is printed and not passed to the caller.
                    this.currentScreen.onCommand(data);
                    return;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return;
                }

            case 42:
                return;

            case 44:
                // data is one reset step: 10, 20 and so on up to 70; see resetSavedData.
                resetSavedData(data);
                break;

            default:
                break;
        }
    }
    
    // Loads the result animation for the current language.
    private void loadLocalizedSplash(boolean skipOptional)
    {
        String languageKey;
        // de, el, es, fr, it and pt each have their own sprite; every other language code,
        // including en, uses 65559. skipOptional is passed to Sprites.loadVariant unchanged.
        if ((languageKey = Res.getLanguage()).equals("de"))
        {
            localizedSplash = new Animation(Sprites.loadVariant(65705, skipOptional), false);
            return;
        } 
        else if (languageKey.equals("el"))
        {
            localizedSplash = new Animation(Sprites.loadVariant(65715, skipOptional), false);
            return;
        } 
        else if (languageKey.equals("es"))
        {
            localizedSplash = new Animation(Sprites.loadVariant(65707, skipOptional), false);
            return;
        } 
        else if (languageKey.equals("fr"))
        {
            localizedSplash = new Animation(Sprites.loadVariant(65708, skipOptional), false);
            return;
        } 
        else if (languageKey.equals("it"))
        {
            localizedSplash = new Animation(Sprites.loadVariant(65714, skipOptional), false);
            return;
        } 
        else if (languageKey.equals("pt"))
        {
            localizedSplash = new Animation(Sprites.loadVariant(65713, skipOptional), false);
            return;
        } 
        else
        {
            localizedSplash = new Animation(Sprites.loadVariant(65559, skipOptional), false);
            return;
        }
    }
        
    /**
     * Leaving the game updates the stage unless pendingRedraw is still set from a game that ended
     * through action 1.
     */
    public final void onStateLeft(int state)
    {
        switch (state)
        {
            case 35:
                if (!this.pendingRedraw && this.currentScreen != null)
                {
                    this.currentScreen.update();
                }
                break;

            default:
                break;
        }
    }
    
    /**
     * Changes only the vibration level, 3 for on and 0 for off, through Res.setVibration.
     */
    private static void setSound(boolean on)
    {
        int level = 0;
        if (on)
        {
            level = 3;
        }
        Res.setVibration(level);
    }
    
    /**
     * Chooses the track for eventType: 65545 for the listed menu states, 65547 or 65548 in state
     * 35 unless the stage is in state 99 or 100, and silence otherwise. A track already playing is
     * left alone unless restart is set.
     */
    private void updateSoundState(int eventType, boolean restart)
    {
        // While helpShown is set, anything involving state 31 leaves both the sound and
        // lastSoundMode unchanged.
        if (this.helpShown && (eventType == 31 || this.currentEventType == 31))
        {
            return;
        }
        int soundId = -1;
        switch (eventType)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 15:
            case 19:
            case 20:
            case 22:
            case 23:
            case 25:
            case 26:
            case 29:
            case 65536:
                soundId = 65545;
                break;
            
            case 35:
                {
                    // Requires a current stage; the results flag picks the second game track.
                    int gameState = this.currentScreen.getState();
                    if (gameState != 100 && gameState != 99)
                    {
                        if (MinigameScreen.showResultsFlag)
                        {
                            soundId = 65548;
                        }
                        else
                        {
                            soundId = 65547;
                        }
                    }
                    else
                    {
                        soundId = -1;
                    }
                }
                break;

            default:
                break;
        }
        
        // Silence stops everything. With lastSoundMode 65545, a new request for 65545 does nothing
        // without restart, and with restart it stops all sound and replays.
        if (soundId == -1)
        {
            Res.stopAll();
        } 
        else if (soundId != this.lastSoundMode || restart)
        {
            if (restart) 
            {
                Res.stopAll();
            }
            Res.playSound(soundId, -1);
        }
        // Recorded even when no track plays, so -1 makes the next real request start playing.
        this.lastSoundMode = soundId;
    }

    /**
     * Writes a 4-byte record with soundEnabled in byte 3 and zeros elsewhere; loadSettings reads
     * the same byte.
     */
    private void saveSettings()
    {
        byte[] settingsData = new byte[4];
        settingsData[3] = this.soundEnabled ? (byte)1 : (byte)0;
        Res.saveRecord("settings", settingsData, 1);
    }

    private void loadSettings()
    {
        byte[] buffer;
        if ((buffer = Res.loadRecord("settings")) == null)
        {
            return;
        }
        // Only a stored 1 turns the flag on. With no record, the flag keeps its current value.
        this.soundEnabled = buffer[3] == 1;
    }
    
    /**
     * Carries out one reset step. loadGameData runs steps 10 to 70 in order after a read failure:
     * clear the record, clear best times, reset records, zero scores, reset progress fields, do
     * nothing, and finally write fresh data.
     */
    private void resetSavedData(int step)
    {
        switch (step)
        {
            case 10:
                Res.saveRecord("gamedata", null, 1);
                return;
            case 20:
                TimeDisplay.clearBest();
                return;
            case 30:
                TimeDisplay.resetRecords();
                return;
            case 40:
                resetProgress();
                return;
            case 50:
                unlockedLevel = 1;
                this.selectedGameType = 0;
                this.selectedStage   = 0;
                this.selectedLevel       = 0;
                this.currentProgress = 0;
                MinigameScreen.bonusUnlocked = false;
                return;
            case 60:
                return;
            case 70:
                saveGameData();
                break;
            default:
                break;
        }
    }
    
    /**
     * Writes progressSaved, unlockedLevel and bonusUnlocked as a boolean, an int and a boolean (6
     * bytes) under the name gamedata. It is skipped when the settings mode is 4 or after the
     * unlock sequence. A write failure is ignored and nothing is saved.
     */
    private void saveGameData()
    {
        if (Res.getSettings().getMode() == 4)
        {
            return;
        }
        
        if (this.gameDataLocked)
        {
            return;
        }
        
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
        try
        {
            dataOutputStream.writeBoolean(this.progressSaved);
            dataOutputStream.writeInt(MinigameScreen.unlockedLevel);
            dataOutputStream.writeBoolean(MinigameScreen.bonusUnlocked);
            dataOutputStream.close();
            Res.saveRecord("gamedata", byteOutputStream.toByteArray(), 0);
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Reads the fields in the order saveGameData writes them. With no record, defaults are seeded
     * and saved. Any read failure, such as a record too short to read, runs every reset step,
     * ending with a fresh save.
     */
    private void loadGameData()
    {
        byte[] buffer;
        if ((buffer = Res.loadRecord("gamedata")) == null)
        {
            initProgress();
            saveGameData();
        }
        else
        {
            try
            {
                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(buffer);
                DataInputStream dataInputStream = new DataInputStream(byteInputStream);
                this.progressSaved = dataInputStream.readBoolean();
                MinigameScreen.unlockedLevel = dataInputStream.readInt();
                MinigameScreen.bonusUnlocked = dataInputStream.readBoolean();
                dataInputStream.close();
            }
            catch (Exception ex)
            {
                for (int i = 10; i <= 70; i += 10)
                {
                    resetSavedData(i);
                }
            }
        }
    }
        
    // Sets the high score values to the default numbers
    // during the first game start and saves them in the store.
    private void initProgress()
    {
        // Visits 6 × 5 × 3 = 90 slots. A slot gets Screen.defaultScore() only when
        // Screen.hasDefault() is true, and the indices go to indexOf in the order difficulty,
        // stage, level.
        for (int difficulty = 0; difficulty < 6; difficulty++)
        {
            for (int stage = 0; stage < 5; stage++)
            {
                for (int level = 0; level < 3; level++)
                {
                    if (Screen.hasDefault())
                    {
                        int score = Screen.defaultScore();
                        int slot = TimeDisplay.indexOf(difficulty, stage, level);
                        this.progressStore.setScores(slot, new int[] { score });
                    }
                }
            }
        }
        // Set even when no slot was given a default.
        this.progressSaved = true;
    }

    /**
     * Zeroes 3 × 5 × 3 = 45 slots, so only the first three values of the first index are covered,
     * not the six initProgress visits.
     */
    private void resetProgress()
    {
        for (int bonusStage = 0; bonusStage < 3; bonusStage++)
        {
            for (int normalStage = 0; normalStage < 5; normalStage++)
            {
                for (int mode = 0; mode < 3; mode++)
                {
                    int slot = TimeDisplay.indexOf(bonusStage, normalStage, mode);
                    this.progressStore.setScores(slot, new int[] { 0 });
                }
            }
        }
    }

    /**
     * The next tick returns 0 without reading the clock.
     */
    public final void skipNextTick()
    {
        this.skipNextTick = true;
    }

    /**
     * Menus in state 4 or 5 are sized to their content and drawn on white.
     */
    private static boolean isFullScreen(Menu menu)
    {
        return (menu.state == 4 ||
                menu.state == 5);
    }

    /**
     * Decides, for each menu and index, whether addItem and addOptionItem add an item; anything
     * not listed is enabled. In menu 0, items 1 and 7 are alternatives chosen by soundEnabled when
     * hasAltItem is set.
     */
    private boolean isItemEnabled(int menuId, int index)
    {
        switch (menuId)
        {          
            case 0:
                if (index == 8) {
                    return false;
                }
                if (index == 1) {
                    return this.hasAltItem && !this.soundEnabled;
                }
                if (index == 7) {
                    return this.hasAltItem && this.soundEnabled;
                }
                if (index == 4) {
                    return HighScores.getMenuLabel() != null;
                }
                if (index == 0) {
                    return this.settingsStore.getLabel() != null;
                }
                if (index == 12) {
                    return false;
                }
                if (index == 5) {
                    return false;
                }
                if (index == 10) {
                    return this.hasExtraItem;
                }
                if (index == 3) {
                    return false;
                }
                if (index == 13) {
                    return false;
                }
                break;
            
            case 2:
                if (index == 2) {
                    return false;
                }
                break;
            
            case 4:
                if (index == 0) {
                    return true;
                }
                if (index == 1) {
                    return false;
                }
                if (index == 2) {
                    return false;
                }
                if (index == 4) {
                    return false;
                }
                if (index == 3) {
                    return false;
                }
                if (index == 5) {
                    return true;
                }
                break;
            
            case 10:
                if (index == 1) {
                    return true;
                }
                if (index == 2) {
                    return false;
                }
                if (index == 4) {
                    return false;
                }
                if (index == 3) {
                    return false;
                }
                break;

            case 15:
                // Every item of menu 15 is hidden.
                return false;
                    
            case 20:
                if (index == 0) {
                    return false;
                }
                break;                
            
            case 25:
                if (index == 0) {
                    return true;
                }
                if (index == 1) {
                    return true;
                }
                if (index == 2) {
                    return true;
                }
                if (index == 3) {
                    return false;
                }
                if (index == 4) {
                    return false;
                }
                if (index == 5) {
                    return false;
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Passes the three layout values to the menu.
     */
    public static void configureMenu(Menu menu, int first, int second, int third)
    {
        menu.setLayout(first, second, third);
    }
    
    /**
     * Id 0 uses the language title animation and falls back to the label only when that animation
     * is null. Other ids show anim, or the label when anim is null.
     */
    public final void setItem(int iconId, Menu menu, String label, Animation anim, int icon)
    {
        if (iconId == 0)
        {
            this.localizedMenu = createLocalizedText();
            this.localizedMenu.play(0, -2, false);
            menu.setTitle((this.localizedMenu == null) ? label : null, this.localizedMenu, icon);
            return;
        }
        menu.setTitle((anim == null) ? label : null, anim, icon);
    }

    /**
     * Ids 65536 and 20 show strings 76 and 35 when there is no image; other ids fall back to the
     * label.
     */
    public static void setImageItem(int iconId, Menu menu, String label, Image image, int icon) 
    {
        if (iconId == 65536) 
        {
            menu.setImageTitle((image == null) ? Res.getString(76) : null, image, icon);
            return;
        }
        if (iconId == 20) 
        {
            menu.setImageTitle((image == null) ? Res.getString(35) : null, image, icon);
            return;
        }
        menu.setImageTitle((image == null) ? label : null, image, icon);
    }

    public static void setOrigin(Menu menu, int x, int y)
    {
        menu.setAnchor(x, y);
    }
    
    /**
     * Adds the item only if enabled, as an animated item when anim is given.
     */
    public final void addItem(int level, Menu menu, int itemId, int icon, String text, Animation anim, Image[] image, int command)
    {
        if (isItemEnabled(level, itemId)) 
        {
            if (anim != null) 
            {
                menu.addAnimatedItem(itemId, icon, text, anim, command);
            } 
            else 
            {
                menu.addItem(itemId, icon, text, image, command);
            }

            if (level == 0) 
            {
                boolean highlight = false;
                // Item 1 has just been found enabled, so the first test is false and item 1 is
                // highlighted when isSmallScreen is false. Item 0 is highlighted when it is true,
                // so one of the two gets the highlight.
                if (itemId == 1) 
                {
                    if (!isItemEnabled(0, 1) || !this.isSmallScreen)
                    {
                        highlight = true;
                    }
                } 
                else if (itemId == 0 && this.isSmallScreen) 
                {
                    highlight = true;
                }
                if (highlight) 
                {
                    // A highlighted item gets six frame timings and the header font, which is null
                    // unless applyTheme(0) has run.
                    menu.setItemTimings(itemId, new int[] { 300, 300, 300, 300, 1000, 300 });
                    menu.setItemFont(itemId, this.headerFont);
                }
            }
        }
    }

    /**
     * Skips disabled entries. Option 0 of menu 65536 shows only the first three labels, so labels
     * must hold at least three there; labelCount records 3.
     */
    public final void addOptionItem(int level, Menu menu, int subMenu, String text, Animation anim, Image[] optimg, String[] labels, Animation anim2, Image[] image, int command)
    {
        if (!isItemEnabled(level, subMenu)) 
        {
            return;
        }
        if (level == 65536 && 0 == subMenu) 
        {
            String[] stringArray = new String[this.labelCount = 3];
            for (int i = 0; i < stringArray.length; i++) 
            {
                stringArray[i] = labels[i];
            }
            if (anim == null && anim2 == null) 
            {
                menu.addOption(subMenu, text, optimg, stringArray, image, command);
            } 
            else 
            {
                menu.addAnimatedOption(subMenu, text, anim, stringArray, anim2, command);
            }
            return;
        }
        if (anim != null || anim2 != null) 
        {
            menu.addAnimatedOption(subMenu, text, anim, labels, anim2, command);
        } 
        else 
        {
            menu.addOption(subMenu, text, optimg, labels, image, command);
        }
    }

    /**
     * Forces mode 8 for id 65536 and mode 9 for id 15; other ids keep the type given.
     */
    public static void setCommand(int commandId, Menu menu, int type)
    {
        if (commandId == 65536) 
        {
            type = 8;
        }
        if (commandId == 15) 
        {
            type = 9;
        }
        menu.setMode(type);
    }

    /**
     * Full-screen-state menus get their preferred size, centred above the soft keys. On 240x320
     * with 20 px soft keys and a preferred size of 200x150, x = 20 and y = (300-150)/2 = 75. Other
     * menus cover the whole screen from 0,0.
     */
    public static void layoutCenter(Menu menu)
    {
        int width = Res.getWidth();
        int height = Res.getHeight();
        int x = 0;
        int y = 0;

        if (isFullScreen(menu)) 
        {
            int availableWidth = Res.getWidth();
            int availableHeight = Res.getHeight() - Res.softKeyHeight();
            int prefWidth = menu.preferredWidth(availableWidth);
            int prefHeight = menu.preferredHeight(prefWidth, availableHeight);
            width = prefWidth;
            height = prefHeight;
            x = (availableWidth - width) >> 1;
            y = (availableHeight - height) >> 1;
        }
        menu.setBounds(x, y, width, height);
    }

    /**
     * Commands 7, 8, 27 and 28 are not selectable; all others are.
     */
    public static boolean isSelectable(int command)
    {
        switch (command) 
        {
            case 7:
            case 8:
            case 27:
            case 28:
                return false;
            default:
                return true;
        }
    }

    /**
     * Draws a caption, the bar outline, a fill clipped to the progress value from 0 to 100, and
     * string 52 under the bar.
     */
    public final void paintLoading(Graphics g, int progress)
    {
        int width = Res.getWidth();
        int height = Res.getHeight();
        String label = "";

        g.setColor(0, 130, 216);
        g.fillRect(0, 0, width, height);

        // A caption appears only after state 65536, using the selected type, or state 35, using
        // the stage's type but only when activeMinigame is set and differs from currentScreen.
        if (this.lastEventType == 65536 || this.lastEventType == 35) 
        {
            int gameType = -1;
            if (this.lastEventType == 65536) 
            {
                gameType = this.selectedGameType;
            } 
            else if (this.currentScreen != this.activeMinigame && this.activeMinigame != null) 
            {
                gameType = this.currentScreen.getScreen().gameType;
            }
            
            switch (gameType) 
            {
                case 0:
                    label = Res.getString(112);
                    break;
                    
                case 1:
                    label = Res.getString(113);
                    break;
                    
                case 2:
                    label = Res.getString(114);
                    break;
                    
                case 3:
                case 4:
                case 5:
                    // Types 3 to 5 share string -2; other types leave the caption empty.
                    label = Res.getString(-2);
                    break;

                default:
                    break;
            }
        }
    
        // The caption's bottom sits at 10% of the height, which is 32 on a 320-pixel screen.
        this.defaultFont.drawString(g, label, width >> 1, height * 10 / 100, Graphics.HCENTER | Graphics.BOTTOM);
        
        Animation stroke = ResourceManager.getInstance().getAnimation(65670);
        Animation fill   = ResourceManager.getInstance().getAnimation(65668);

        // strokeLayout + offsetY + frame height equals half the screen height, the line where
        // string 52 is drawn below.
        int strokeLayout = (height >> 1) - stroke.getFrame(0).offsetY - stroke.getFrame(0).height;

        stroke.draw(g, width >> 1, strokeLayout);
        
        // Clip the fill to the current progress
        g.setClip(0,
                  0, 
                  MathUtil.interpolate((width >> 1) - (fill.getWidth() >> 1), (width >> 1) + (fill.getWidth() >> 1), progress, 0, 100, false),
                  height);
        // The clip's right edge is interpolated by progress between the fill's left edge and its
        // right edge; for a 160-wide fill on a 240-wide screen these are 40 and 200.
        fill.draw(g, width >> 1, strokeLayout);
        // Restores the full clip so that later drawing is not cut off.
        g.setClip(0, 0, width, height);
        this.defaultFont.drawString(g, Res.getString(52), width >> 1, strokeLayout + stroke.getFrame(0).offsetY + stroke.getFrame(0).height, Graphics.HCENTER | Graphics.BASELINE);
    }
    
    /**
     * Null if the constructor could not build the font.
     */
    public static GameContext getLargeFont()
    {
        return largeFont;
    }    
    
    /**
     * Picks the title animation id by language; an unlisted language leaves it at -1. If the
     * manager has no frames for that id, the animation is loaded and fetched again.
     */
    private static Animation createLocalizedText()
    {
        ResourceManager manager = ResourceManager.getInstance();
        Animation menu;
        
        String languageCode;
        int scoreboardImageId = -1;
        
        if ((languageCode = Res.getLanguage()).equals("de"))
        {
            scoreboardImageId = 65711;
        } 
        else if (languageCode.equals("el"))
        {
            scoreboardImageId = 65709;
        } 
        else if (languageCode.equals("es"))
        {
            scoreboardImageId = 65706;
        } 
        else if (languageCode.equals("fr"))
        {
            scoreboardImageId = 65704;
        } 
        else if (languageCode.equals("it"))
        {
            scoreboardImageId = 65710;
        } 
        else if (languageCode.equals("pt"))
        {
            scoreboardImageId = 65712;
        } 
        else if (languageCode.equals("en"))
        {
            scoreboardImageId = 65560;
        }
        
        if ((menu = manager.getAnimation(scoreboardImageId)).getFrameCount() == 0)
        {
            manager.loadAnimation(scoreboardImageId);
            menu = manager.getAnimation(scoreboardImageId);
        }
        return menu;
    }
    
}

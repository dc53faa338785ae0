/*
 * Holds one game's changing state: raw key bits and their per-tick edges, a numbered state with
 * the tick it was entered, view size, a credit counter, a message menu and the loaded level
 * layout. Static members are shared by every instance: a countdown whose random offsets shrink as
 * tickCountdown runs after setCountdown, a bonus limit, and a finished flag. init defines commands
 * 50 to 53 and restores the bonus limit to 500.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameState {
   public int timer;
   public int viewX;
   public int viewY;
   public int viewWidth;
   public int viewHeight;
   public int speed;
   public int hitCount;
   public int targetState;
   public int keyMask;
   public int keysRaw;
   /**
    * -1 means no key is pending; clearInput restores it.
    */
   public int pendingKey = -1;
   public int state;
   public boolean dirty;
   public boolean loaded;
   public int tick;
   public int maxTicks;
   public boolean paused;
   public Random random;
   public Screen screen;
   public int startX;
   public int startY;
   public Menu menu;
   public boolean ended;
   /**
    * Filled by addCredit and spent 33 at a time by consumeCredit.
    */
   private int credit;
   public boolean pressedFire;
   public boolean prevFire;
   public boolean pressedAlt;
   public boolean prevAlt;
   /**
    * Set by setState when leaving state 100 or 99; no method here clears it.
    */
   public static boolean finished = false;
   public int startTick;
   public int lastTick;
   public int score;
   public ObjectLayout level;
   /**
    * Time left on the countdown, its starting length and the starting offset size, set together by
    * setCountdown.
    */
   private static int remaining;
   private static int total;
   private static int maxValue;
   public static int offsetX;
   public static int offsetY;
   /**
    * Grows through addBonus only while below 500; init restores it to 500.
    */
   public static int bonusLimit = 500;

   public final void setTargetState(int value) {
      this.targetState = value;
   }

   public final void updateKeys() {
      boolean fire = (this.keysRaw & 0x10) != 0;
      boolean alt = (this.keysRaw & 0x20) != 0;
      // True only on the call where bit 0x10 turns from clear to set. The method needs exactly one
      // call per tick, after keysRaw is updated, for the edges to match the ticks.
      this.pressedFire = fire && !this.prevFire;
      this.pressedAlt = alt && !this.prevAlt;
      this.prevFire = fire;
      this.prevAlt = alt;
   }

   public void init(int startX, int startY) {
      Res.defineCommand(50, -2, null, 0);
      Res.setCommandLabel(50, Res.getString(2));
      Res.defineCommand(51, -2, null, 0);
      Res.defineCommand(52, -2, null, 0);
      Res.setCommandLabel(52, Res.getString(3));
      Res.defineCommand(53, -2, null, 0);
      Res.setCommandLabel(53, Res.getString(16));
      this.startX = startX;
      // speed starts equal to startX.
      this.speed = startX;
      this.startY = startY;
      new HudOverlay();
      TimeDisplay.attachHost(this);
      TimeDisplay.setStats(0, 0);
      bonusLimit = 500;
   }

   public void handleKey(int event, int type) {
      // Types 0 and 1 press and release a mapped key in keyMask, type 3 stores the raw event, and
      // any other type is ignored.
      if (type == 0 || type == 1) {
         this.setKeyBit(Res.mapKey(event), type);
      } else if (type == 3) {
         this.pendingKey = event;
      }
   }

   public final void buildMenu(GameContext font, int textId) {
      this.menu = new Menu();
      this.menu.setLayout(1, 1, 3);
      this.menu.setFonts(font, font, font);
      if (MinigameScreen.getLargeFont() != null) {
         this.menu.setFonts(MinigameScreen.getLargeFont(), MinigameScreen.getLargeFont(),
               MinigameScreen.getLargeFont());
      }

      this.menu.addItem(0, 1, Res.getString(textId), null, -1);
      this.menu.addCommand(-1, 0);
      this.menu.setMode(2);
   }

   public final void setKeyBit(int event, int type) {
      int bit = 0;
      switch(event) {
      case 48:
         bit = 256;
         break;
      case 50:
         bit = 4;
         break;
      case 52:
         bit = 1;
         break;
      case 53:
         bit = 16;
         break;
      case 54:
         bit = 2;
         break;
      case 56:
         bit = 8;
      }

      // Type 0 sets the bit and any other type clears it; an unlisted event leaves bit at 0, so
      // the mask does not change.
      if (type == 0) {
         this.keyMask |= bit;
      } else {
         this.keyMask &= ~bit;
      }
   }

   public void setPosition(int x, int y, int width, int height) {
      this.viewWidth = width;
      this.viewHeight = height;
   }

   public final void finish() {
      this.clearInput();
      this.dirty = true;
      Engine.getInstance().refresh();
   }

   public final void clearInput() {
      this.pendingKey = -1;
      this.keyMask = 0;
   }

   public int getState() {
      return this.state;
   }

   public void update() {
   }

   public final void setState(int value) {
      // The old state is tested before it is overwritten, so finished is raised on leaving 100 or
      // 99, not on entering them.
      if (this.state == 100 || this.state == 99) {
         finished = true;
      }

      this.state = value;
      // getElapsed counts ticks from here.
      this.startTick = this.tick;
      this.dirty = true;
   }

   public final int getElapsed() {
      return this.tick - this.startTick;
   }

   public final void loadLevel(int layoutId) {
      try {
         ResourceStream streams = new ResourceStream();
         // The three readers share one ResourceStream and run in this order. An exception is
         // printed, and level keeps its previous value if the layout was not built.
         new FrameTableLoader(196737, streams);
         this.level = new ObjectLayout(layoutId, streams);
         new StreamReader(196721, streams);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static Animation getSprite(int id) {
      return ResourceManager.getInstance().getAnimation(id);
   }

   public static void drawSprite(Graphics g, int id, int x, int y, int frame) {
      Animation sprite = ResourceManager.getInstance().getAnimation(id);
      sprite.setFrame(frame);
      sprite.draw(g, x, y);
   }

   public static void drawBackground(Graphics g) {
      g.setColor(0, 130, 216);
      g.fillRect(0, 0, Res.getWidth(), Res.getHeight());
   }

   public final void drawMessage(Graphics g, String msg, GameContext font) {
      int width = Res.getWidth();
      int height = Res.getHeight();
      drawBackground(g);
      // The text is centred, with its bottom at 10 percent of the height, e.g. y 20 on a 208-pixel
      // screen.
      font.drawString(g, msg, width >> 1, height * 10 / 100, Graphics.HCENTER | Graphics.BOTTOM);
      if (this.menu != null) {
         this.menu.setBounds(0, 0, width, height);
         this.menu.draw(g);
      }
   }

   public final void addCredit(int amount) {
      this.credit += amount;
   }

   public final boolean consumeCredit() {
      // Credit must exceed 33: a credit of 33 gives false, while 34 gives true and leaves 1.
      if (this.credit > 33) {
         this.credit -= 33;
         return true;
      } else {
         return false;
      }
   }

   public final void setScreen(Screen screen) {
      this.screen = screen;
   }

   public final Screen getScreen() {
      return this.screen;
   }

   public static void setCountdown(int duration, int intensity) {
      GameState.remaining = duration;
      GameState.total = duration;
      GameState.maxValue = intensity;
   }

   public static void tickCountdown(int dt) {
      GameState.remaining -= dt;
      if (GameState.remaining > 0) {
         // The offset range shrinks linearly. With duration 1000, intensity 8 and 500 left,
         // amplitude is 4, so each offset is 0 to 3.
         int amplitude = GameState.maxValue * GameState.remaining / GameState.total;
         GameState.offsetX = MathUtil.randomBelow(amplitude);
         GameState.offsetY = MathUtil.randomBelow(amplitude);
      } else {
         // Both offsets are 0 once time runs out, and they stay 0 on later ticks with dt of zero
         // or more.
         GameState.offsetX = 0;
         GameState.offsetY = 0;
      }
   }

   public static void resetBonus() {
      GameState.bonusLimit = 0;
   }

   public static void addBonus(int amount) {
      // The check comes before the addition, so the limit can pass 500: 499 plus 10 gives 509.
      if (GameState.bonusLimit < 500) {
         GameState.bonusLimit += amount;
      }
   }
}

/*
 * When a URL property is set, this shows up to three full-screen menus that offer a link and count
 * launches in a persistent "pc" record. The constructor reads the properties and records one more
 * launch. tick builds the menus lazily, opens the menu for the current stage and acts on
 * selections: it opens the URL, finishes and destroys the app, or returns 4. onCommand and
 * advanceTimer change the stage from outside, and the next tick opens the matching menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkMenu implements Runnable {
   private Menu currentMenu;
   private Menu[] menus;
   private String url;
   private int stage = 0;
   private int elapsed;
   private int timeoutMs;
   /**
    * Set when a selection makes tick return 4; advanceTimer counts time only while this is true.
    */
   boolean timing;
   private int attempts;
   private int maxAttempts;
   private boolean hasLink;
   private boolean enabled;
   private boolean finished;

   public LinkMenu() {
      this.url = Res.getProperty(10);
      // A missing property disables the screen: tick returns 2, draw and onPointer do nothing, and
      // getLabel returns null.
      this.enabled = this.url != null;
      // "nolink" keeps the screen enabled but leaves out command 24, so no menu offers the URL.
      this.hasLink = !"nolink".equals(this.url);
      String value;
      if ((value = Res.getProperty(11)) != null) {
         // The property is in seconds, so "30" gives 30000 ms; if it is absent the value stays 0
         // and advanceTimer never fires.
         this.timeoutMs = Integer.parseInt(value) * 1000;
      }

      if ((value = Res.getProperty(12)) != null) {
         this.maxAttempts = Integer.parseInt(value);
         if (this.maxAttempts != 0) {
            byte[] record;
            if ((record = Res.loadRecord("pc")) != null) {
               this.attempts = record[0];
            } else {
               record = new byte[1];
            }

            // Each construction counts one launch. With maxAttempts 3, the fourth launch makes
            // attempts 4 and starts at stage 1.
            ++this.attempts;
            record[0] = (byte)this.attempts;
            Res.saveRecord("pc", record, 1);
            if (this.attempts > this.maxAttempts) {
               this.stage = 1;
            }
         }
      }

   }

   public final boolean onCommand(int command) {
      if (!this.enabled) {
         return false;
      } else if (command == 2) {
         Res.setActive(false);
         if (this.attempts > this.maxAttempts) {
            this.stage = 1;
         } else {
            this.stage = 0;
         }

         return true;
      } else if (command == 4) {
         this.timing = false;
         this.stage = 2;
         return true;
      } else {
         return false;
      }
   }

   public final int tick(int dt) {
      if (!this.enabled) {
         return 2;
      } else if (this.finished) {
         return 0;
      } else {
         int result = 0;
         if (this.menus == null) {
            this.buildMenus();
         }

         // A stage change only opens the new menu, so its selections are read from the next tick
         // on.
         if (this.currentMenu == null || this.currentMenu != this.menus[this.stage]) {
            this.currentMenu = this.menus[this.stage];
            this.currentMenu.open();
         } else {
            int[] selection;
            if ((selection = this.currentMenu.update(dt)) != null) {
               // Commands 1 and 5 both start the timer and return 4; 24 opens the URL and
               // finishes; 6 finishes without the URL.
               if (selection[1] == 1) {
                  this.timing = true;
                  result = 4;
               } else if (selection[1] == 24) {
                  Engine.openUrl(this.url);
                  this.finished = true;
               } else if (selection[1] == 5) {
                  this.timing = true;
                  result = 4;
               } else if (selection[1] == 6) {
                  this.finished = true;
               }
            }
         }

         // A nonzero result resets to stage 0 and drops the menus and the cache, so the next tick
         // rebuilds them with the current count.
         if (result != 0) {
            this.stage = 0;
            Res.clearCache();
            this.currentMenu = null;
            this.menus = null;
         }

         if (this.finished) {
            // Exceptions from destroyApp are ignored; every later tick returns 0.
            try {
               Engine.getInstance().destroyApp(false);
            } catch (Exception e) {
            }
         }

         return result;
      }
   }

   public final void draw(Graphics g) {
      if (!this.enabled) {
         return;
      }

      if (this.currentMenu != null) {
         this.currentMenu.draw(g, 0, 0);
      }

   }

   public final void onPointer(int x, int y) {
      if (this.enabled && !this.finished && this.currentMenu != null) {
         this.currentMenu.pointerPressed(x, y);
      }

   }

   public final void run() {
   }

   public final void buildMenus() {
      String message = Res.getString(169);
      String status;
      if (this.maxAttempts > 0) {
         // The remaining count is maxAttempts - attempts + 1, so a max of 3 with attempts 2 shows
         // 2.
         message = new StringBuffer().append(message).append("\\n").append(Res
            .format(Res.getString(170), new String[]{new StringBuffer()
            .append("")
            .append(this.maxAttempts - this.attempts + 1)
            .toString()}))
            .toString();
         if (this.attempts > this.maxAttempts) {
            status = Res.getString(171);
         } else {
            status = Res.getString(172);
         }
      } else {
         status = Res.getString(172);
      }

      String linkText;
      String exitText;
      if (this.hasLink) {
         Res.defineCommand(24, 173, null, 0);
         linkText = new StringBuffer().append(status).append("\\n").append(Res.getString(43)).toString();
         exitText = Res.getString(55);
      } else {
         exitText = Res.getString(174);
         linkText = new StringBuffer().append(status).append("\\n").append(exitText).toString();
      }

      // Array indexes match stage values: 0 shows the message with command 1, 1 shows the status
      // with optional 24 and 6, and 2 shows exit text.
      this.menus = new Menu[3];
      String title = Res.getString(175);
      this.menus[0] = Engine.createMenu();
      this.menus[0].setLayout(1, 2, 0);
      this.menus[0].setImageTitle(title, (Image)null, 1);
      this.menus[0].addItem(1, 1, message, (Image[])null, 0);
      this.menus[0].addCommand(1, 0);
      this.menus[0].setBounds(0, 0, Res.getWidth(), Res.getHeight());
      this.menus[1] = Engine.createMenu();
      this.menus[1].setLayout(1, 2, 0);
      this.menus[1].setImageTitle(title, (Image)null, 1);
      this.menus[1].addItem(1, 1, linkText, (Image[])null, 0);
      if (this.hasLink) {
         this.menus[1].addCommand(24, 0);
      }

      this.menus[1].addCommand(6, 1);
      this.menus[1].setBounds(0, 0, Res.getWidth(), Res.getHeight());
      this.menus[2] = Engine.createMenu();
      this.menus[2].setLayout(1, 2, 0);
      this.menus[2].setImageTitle(title, (Image)null, 1);
      this.menus[2].addItem(1, 1, exitText, (Image[])null, 0);
      if (this.hasLink) {
         this.menus[2].addCommand(24, 0);
      }

      // Once attempts exceed the limit, stage 2 offers finishing (6) instead of command 5.
      if (this.attempts > this.maxAttempts) {
         this.menus[2].addCommand(6, 1);
      } else {
         this.menus[2].addCommand(5, 1);
      }

      this.menus[2].setBounds(0, 0, Res.getWidth(), Res.getHeight());
   }

   public final void advanceTimer(int dt) {
      if (this.timing && this.timeoutMs != 0) {
         this.elapsed += dt;
         // On timeout it switches to stage 1, clears timing so this fires once, and sends key 5 to
         // Engine.
         if (this.elapsed > this.timeoutMs) {
            this.stage = 1;
            this.timing = false;
            Engine.getInstance().onKey(5);
         }
      }

   }

   public final String getLabel() {
      if (!this.enabled) {
         return null;
      } else {
         return Res.getString(54);
      }
   }

   public final int getNextScene() {
      // Returns 2 when disabled, the same value tick returns in that case.
      return this.enabled ? 4 : 2;
   }
}

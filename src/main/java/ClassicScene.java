import javax.microedition.lcdui.Graphics;

// The classic minigame: hit the pinata with the fire key until it breaks.
public final class ClassicScene extends GameState implements Stage
{
	private static final int PINATA_SPRITE = 0x10050;
	private static final int BROKEN_SPRITE = 0x10051;
	private static final int TIME_LIMIT = 30000;	// A run not over by then fails

	private GameContext context;
	private int hits;				// Hits the pinata has taken
	private int hitsNeeded;			// Hits that break it, more with every level
	private int hitTick;			// Tick of the last hit
	private int playTime;			// Time spent playing, in milliseconds

	public ClassicScene(GameContext gameContext)
	{
		super();
		this.context = gameContext;
		this.loaded = false;
	}

	public final int getProgress()
	{
		// 100 until the scene has been set up.
		if (!loaded)
		{
			return 100;
		}
		return 0;
	}

	public final void onCommand(int e_command)
	{
		switch (e_command)
		{
			case 1:
				if (!loaded)
				{
					buildMenu(this.context, 116);
					this.hits = 0;
					// Speed 0 needs 5 hits, speed 2 needs 15.
					this.hitsNeeded = 5 * (this.speed + 1);
					this.playTime = 0;
					this.tick = 0;
					this.screen.score = 0;
					setState(99);
					loaded = true;
				}
				return;
			case 2:
				ResourceManager.getInstance().setRequired(new int[] { PINATA_SPRITE, BROKEN_SPRITE, 65637, 65639, 65647 });
				ResourceManager.getInstance().loadRequired();
				return;
		}
		ResourceManager.getInstance().handleCommand(e_command);
	}

	public final void render(Graphics graphics)
	{
		if (state == 100)
		{
			drawMessage(graphics, Res.getString(112), context);
			return;
		}
		drawBackground(graphics);
		if (!this.loaded)
		{
			return;
		}

		// The broken sprite shows as soon as the hit count reaches the goal.
		Animation pinata = getSprite(this.hits < this.hitsNeeded ? PINATA_SPRITE : BROKEN_SPRITE);
		// The animation restarts from zero with every hit.
		pinata.setTime(tick - this.hitTick);
		pinata.draw(graphics, (viewWidth >> 1) + offsetX, (viewHeight >> 1) + offsetY);

		if (state != 101)
		{
			// Shows the hits still needed.
			TimeDisplay.drawBest(graphics, this.hitsNeeded - this.hits);
		}
		TimeDisplay.drawTime(graphics, this.playTime);
		if (state == 101)
		{
			TimeDisplay.buildMenu(context, screen.score, screen.best, false);
			TimeDisplay.menu.draw(graphics);
		}
	}

	public final int tick(int e_delta)
	{
		int n_command = -1;

		// A press stays in keyMask until a step has copied it to keysRaw, then is dropped on the
		// next tick, so each press of 2 or 5 reaches at least one step.
		if ((this.keysRaw & 32) != 0)
		{
			this.keyMask &= ~32;
		}
		if (this.pendingKey != -1)
		{
			int key = this.pendingKey;
			clearInput();
			if (key == 9)
			{
				// Key 9 ends the tick with result 1 before any logic step runs.
				return 1;
			}
			else if (key == 50 || key == 53)
			{
				this.keyMask |= 32;
			}
		}
		if (TimeDisplay.menu != null)
		{
			TimeDisplay.menu.update(e_delta);
		}
		addCredit(e_delta);

		// Run logic steps until the time is used up or a step returns a result.
		while (consumeCredit() && (n_command = stepState()) == -1)
			;

		tickCountdown(e_delta);
		// Music is restarted only when flagged, because playMusic first stops all sound.
		if (dirty)
		{
			playMusic();
			dirty = false;
		}
		return n_command;
	}

	private int stepState()
	{
		this.tick += 33;
		keysRaw = keyMask;
		updateKeys();

		switch (state)
		{
			case 99:
				setState(100);
				break;

			// Title: fire or alt starts the run.
			case 100:
				if (this.pressedFire || this.pressedAlt)
				{
					setState(1);
				}
				break;

			// Playing: each press of fire hits the pinata.
			case 1:
				// Game time advances 33 ms per step, so the 30000 ms limit is reached on the 910th
				// step (910 × 33 = 30030).
				this.playTime += 33;
				if (this.pressedFire || this.pressedAlt)
				{
					this.hits++;
					this.hitTick = tick;
					setCountdown(300, 6);
					Res.playSound(65546, 1);
				}
				// The hit check comes before the time check, so a hit on the last step still
				// counts as a break.
				if (this.hits >= this.hitsNeeded)
				{
					setState(2);
					Res.playSound(0x1000D, 1);
				}
				else if (this.playTime >= TIME_LIMIT)
				{
					setState(2);
					Res.playSound(0x1000E, 1);
				}
				break;

			// Broken or out of time: after 1.5 s store the result and show the menu.
			case 2:
				if (getElapsed() >= 1500)
				{
					this.screen.items = 0;
					// A score of -1 marks a failed run; otherwise it is the time taken in
					// milliseconds.
					this.screen.score = this.hits < this.hitsNeeded ? -1 : this.playTime;
					TimeDisplay.setStats(0, 100);
					setState(101);
				}
				break;

			// Result menu: fire or alt leaves the scene.
			case 101:
				if (this.pressedFire || this.pressedAlt)
				{
					return this.targetState;
				}
				break;
		}
		return -1;
	}

	// Release the scene and its resources.
	public final void update()
	{
		this.loaded = false;
		this.menu = null;
		ResourceManager.getInstance().release();
	}

	private void playMusic()
	{
		Res.stopAll();
		switch (state)
		{
			case 100:
				Res.playTrack(53, 1);
				break;
			case 101:
				Res.playTrack(50, 1);
				break;
			default:
				Res.playTrack(51, 1);
				Res.playTrack(9, 0);
				break;
		}
	}
}

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Scene where the player bounces up a column of platforms toward goalHeight. Scene states: 99
 * resets to the title, 100 is the title, 0 is the intro, 1 is playing, 2 means the player has
 * landed, 3 means the level is over, and 101 is the result menu. Player states: 0 is idle, 1 is in
 * the air, 2 is dropping, 3 is on the ground.
 */
public final class GameScene extends GameState implements Stage
{
	private Sprite player;
	private boolean failed;			// Set once the player has landed back on the ground
	private Random levelRandom;		// Drives platform and item placement
	private int maxHeight;			// Highest y reached by the player

	// Player animation ids, indexed by player state
	// (state 1 is split into rising and falling).
	public int[][][] frameTable =
	{
			{
					{ 0x100C4 },		// state 0
					{ 0x100BE },		// state 1, rising
					{ 0x100C2 },		// state 1, falling
					{ 0x100BB },		// state 2
					{ 0x1007D },		// state 3
			},
			{
					{ -1 },
					{ -1 },
					{ -1 },
					{ -1 },
					{ -1 },
			}
	};
	private Sprite[] platforms;		// Platform segments, one per slot
	private int goalHeight;			// Height the player has to reach
	private Sprite[] obstacles;		// Collectable items, one above each platform
	private int collected;			// Number of items collected

	// Hitbox of the item animation, relative to its position.
	private int itemBoxX;
	private int itemBoxY;
	private int itemBoxWidth;
	private int itemBoxHeight;

	private boolean showHint;		// True while the hint is visible
	private int introStartTick;		// Tick at which the intro animation started
	private int hintStartTick;		// Tick at which the hint animation started
	private GameContext context;

	private int energy;				// Boost energy, 0..10000
	private int boostCount;			// Number of boosts used
	private boolean burstActive;	// True while the boost animation plays
	private int burstX;				// Position of the boost animation
	private int burstY;
	private Animation burstAnim;
	private int playTime;			// Time spent playing, in milliseconds

	public GameScene(GameContext gameContext)
	{
		super();
		this.context = gameContext;
		this.loaded = false;
	}

	private void drawTitle(Graphics graphics)
	{
		String title = Res.getString(0x72);
		drawMessage(graphics, title, context);
	}

	public final void render(Graphics graphics)
	{
		// The title screen draws only its message, with no white clear or level content.
		if (state == 100)
		{
			drawTitle(graphics);
			return;
		}
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(viewX, viewY, this.viewWidth, viewHeight);
		if (!this.loaded)
		{
			drawBackground(graphics);
			return;
		}

		drawSky(graphics);
		drawGround(graphics);

		Animation wall = getSprite(0x10094);
		// Tile the wall row at the goal height. The first loop runs rightward from x 0 and the
		// second leftward, each going half a tile past the screen edge so no gap shows at the
		// border.
		for (int wallX =
				TimeDisplay.slotCenterX(0);
		     wallX <= this.viewWidth + (wall.getWidth() >> 1);
		     wallX += wall.getWidth())
		{
			wall.setTime(tick);
			wall.draw(graphics, wallX, TimeDisplay.slotTop(this.goalHeight));
		}
		for (int wallX =
				TimeDisplay.slotCenterX(0 - wall.getWidth());
		     wallX >= 0 - (wall.getWidth() >> 1);
		     wallX -= wall.getWidth())
		{
			wall.setTime(tick);
			wall.draw(graphics, wallX, TimeDisplay.slotTop(this.goalHeight));
		}
		drawPlayer(graphics);
		drawObstacles(graphics);
		drawHud(graphics);
	}

	private void drawObstacles(Graphics graphics)
	{
		for (int i = 0; i < this.obstacles.length; i++)
		{
			Animation anim = null;
			// Only states 0 (active) and 1 (being picked up) get an animation. Hidden (3) and
			// spent (2) items leave anim null and are not drawn.
			switch (this.obstacles[i].state)
			{
				case 0:
					anim = ResourceManager.getInstance().getAnimation(this.obstacles[i].animId, true);
					break;
				case 1:
					anim = ResourceManager.getInstance().getAnimation(this.obstacles[i].animId, false);
					break;
			}
			// Items at or above the goal height are never drawn.
			if (anim != null && this.obstacles[i].y < this.goalHeight)
			{
				anim.setTime(ticksSince(this.obstacles[i]));
				anim.draw(graphics, TimeDisplay.slotCenterX(this.obstacles[i].x), TimeDisplay.slotTop(this.obstacles[i].y));
			}
		}
	}

	private void drawSky(Graphics graphics)
	{
		drawSprite(graphics, 0x1006C, 0, viewHeight, tick);
	}

	// Draw the HUD (top bar, counters, hints, energy bar and result menu).
	private void drawHud(Graphics graphics)
	{
		Animation statBar = getSprite(0x10069);
		for (int barX = 0; barX < viewWidth; barX += statBar.getWidth())
		{
			statBar.setPosition(barX, 0);
		}

		if (state != 101)
		{
			TimeDisplay.drawBest(graphics, collected);
		}
		TimeDisplay.drawTime(graphics, playTime);

		if (showHint)
		{
			Animation hintAnim;
			(hintAnim = ResourceManager.getInstance().getAnimation(0x1006A, false)).setTime(tick - hintStartTick);
			context.drawString(graphics, Res.getString(0x23), viewWidth >> 1, viewHeight + hintAnim.getBox(0).y + hintAnim.getBox(0).height + hintAnim.getGap(), Graphics.HCENTER | Graphics.BASELINE);
			hintAnim.setPosition(viewWidth >> 1, viewHeight);
		}

		// The intro animation is shown while waiting for the launch.
		if (getState() == 0)
		{
			Animation introAnim;
			(introAnim = ResourceManager.getInstance().getAnimation(0x10066, false)).setTime(tick - introStartTick);
			introAnim.setPosition(viewWidth >> 1, viewHeight >> 1);
		}

		// Energy bar: the frame follows the energy level and animates once full.
		Animation energyBar;
		int frameCount = (energyBar =
				ResourceManager.getInstance().getAnimation(0x1007B, false)).getFrameCount();
		if (energy < 10000)
		{
			// Energy 0..9999 maps onto frames 0..frameCount-2. The last frame is kept for full
			// energy.
			energyBar.setFrame(MathUtil.interpolate(0, frameCount - 2, energy, 0, 10000, false));
		}
		else
		{
			// Set the frame only on entering full energy, so update() can advance the animation
			// instead of restarting it each frame.
			if (energyBar.frame != frameCount - 1)
			{
				energyBar.setFrame(frameCount - 1);
			}
			energyBar.update(lastTick);
		}
		energyBar.draw(graphics, 0, viewHeight);

		// Result menu.
		if (state == 101)
		{
			// A failed run passes -1 as its score. Variant 1 passes -1 as best and true for the
			// last argument.
			if (this.failed)
			{
				switch (screen.variant)
				{
					default:
						TimeDisplay.buildMenu(context, -1, screen.best, false);
						TimeDisplay.menu.draw(graphics);
						break;
					case 1:
						TimeDisplay.buildMenu(context, -1, -1, true);
						TimeDisplay.menu.draw(graphics);
						break;
				}
			}
			else
			{
				switch (screen.variant)
				{
					default:
						TimeDisplay.buildMenu(context, screen.score, screen.best, false);
						TimeDisplay.menu.draw(graphics);
						break;
					case 1:
						TimeDisplay.buildMenu(context, screen.score, -1, true);
						TimeDisplay.menu.draw(graphics);
						break;
				}
			}
		}
	}

	// Draw the ground tiles and the visible platform segments.
	private void drawGround(Graphics graphics)
	{
		Animation groundAnim = getSprite(0x10064);
		// Step back to the first tile position at or left of the screen edge.
		int startX;
		for (startX = TimeDisplay.slotCenterX(0); startX > 0; startX -= groundAnim.getWidth())
		{
		}
		for (int ground = startX; ground < this.viewWidth; ground += groundAnim.getWidth())
		{
			groundAnim.setPosition(ground + offsetX, TimeDisplay.slotTop(0) + offsetY);
		}

		for (int i = 0; i < 16; i++)
		{
			Sprite segment = this.platforms[i];
			int segmentTop = TimeDisplay.slotTop(segment.y);
			if (segment.state == 2)
			{
				// Skip spent segments (state 2).
			}
			else if (segmentTop + getSprite(segment.animId).getHeight() > 0)
			{
				drawSprite(graphics, segment.animId, TimeDisplay.slotCenterX(segment.x) + offsetX, segmentTop + offsetY, ticksSince(segment));
			}
		}
	}

	private void drawPlayer(Graphics graphics)
	{
		int playerX = TimeDisplay.slotCenterX(this.player.x) + offsetX;
		int playerY = TimeDisplay.slotTop(this.player.y) + offsetY;
		drawSprite(graphics, this.player.animId, playerX, playerY, ticksSince(this.player));

		if (this.burstActive)
		{
			this.burstAnim.draw(graphics, TimeDisplay.slotCenterX(this.burstX), TimeDisplay.slotTop(this.burstY));
		}
	}

	public final void init(int level, int startY)
	{
		super.init(level, startY);
	}

	private void startLevel()
	{
		// Both generators use the speed as seed, so a speed always yields the same layout. The
		// goal is 90 + 20 * speed whole units, e.g. 130 at speed 2.
		this.random = new Random(this.speed);
		// Layout draws come only from levelRandom, so the jitter() draws on random cannot shift
		// platform placement.
		this.levelRandom = new Random(this.speed);

		// The level gets taller with every speed step.
		this.goalHeight = FixedMath.fromInt(0x5A + 0x14 * this.speed);

		TimeDisplay.setLevel(24, true);
		this.player = new Sprite();
		this.player.x = 0;
		this.player.y = 0;
		setState(this.player, 0);
		this.player.vx = 0;
		this.player.vy = 0;
		this.maxHeight = 0;
		this.burstActive = false;
		buildMenu(this.context, 0x76);
		Camera.moveTo(0, 0);
		Camera.setRate(FixedMath.divideInts(1, 7), Camera.rateY);
		// The arrays are kept across restarts and reallocated only after update() has cleared
		// them.
		if (this.platforms == null)
		{
			this.platforms = new Sprite[16];
		}
		if (this.obstacles == null)
		{
			this.obstacles = new Sprite[16];
		}
		// Fill from slot 15 down, because spawnSegment(i) reads slot i + 1. Slot 15 is the lowest
		// segment and index 0 the highest.
		for (int i = 15; i >= 0; i--)
		{
			this.platforms[i] = new Sprite();
			this.obstacles[i] = new Sprite();
			spawnSegment(i);
		}
		// The player starts directly under the lowest platform.
		this.player.x = this.platforms[15].x;
		int itemAnimId;
		if (this.screen.variant == 1)
		{
			itemAnimId = 0x100A7;
		}
		else
		{
			itemAnimId = 0x10037;
		}
		// The item hitbox is read once from frame 0 and used for every item, even after a pickup
		// changes an item's animId.
		Animation itemAnim;
		(itemAnim = ResourceManager.getInstance().getAnimation(itemAnimId, false)).setFrame(0);
		this.itemBoxX = itemAnim.getBox(0).x;
		this.itemBoxY = itemAnim.getBox(0).y;
		this.itemBoxWidth = itemAnim.getBox(0).width;
		this.itemBoxHeight = itemAnim.getBox(0).height;
		this.collected = 0;
	}

	// Place the platform in the given slot relative to the segment below it, and an item above it.
	private void spawnSegment(int index)
	{
		Sprite platform = this.platforms[index];
		Sprite obstacle = this.obstacles[index];

		// Position of the segment below (or the origin for the bottom slot).
		int belowY;
		int belowX;
		if (index < 15)
		{
			belowY = this.platforms[index + 1].y;
			belowX = this.platforms[index + 1].x;
		}
		else
		{
			belowY = 0;
			belowX = 0;
		}

		// The spacing grows with the height until LIMIT is reached.
		int difFrac;
		// Whole-percent steps, e.g. belowY = LIMIT / 2 gives 50 / 100 = 0.5. At LIMIT and above
		// the spread is full.
		if (belowY < GameConstants.LIMIT)
		{
			difFrac = FixedMath.divideInts((100 * belowY) / GameConstants.LIMIT, 100);
		}
		else
		{
			difFrac = FixedMath.ONE;
		}
		// At height 0 both spreads are 0, so the first segment sits exactly MIN_GAP_X to the side
		// and MIN_GAP_Y above.
		int xSpread = FixedMath.multiply(GameConstants.MAX_GAP_X - GameConstants.MIN_GAP_X, difFrac);
		int ySpread = FixedMath.multiply(GameConstants.GAP_Y_RANGE, difFrac);

		int segType;
		// randomInt(n) returns 0..n inclusive. So type 2 (the spring) has odds 1/6, type 0 has
		// 5/18 and type 1 has 10/18.
		if (randomInt(5) == 0)
		{
			segType = 2;
		}
		else if (randomInt(2) == 0)
		{
			segType = 0;
		}
		else
		{
			segType = 1;
		}
		platform.type = segType;
		setState(platform, 0);

		// Horizontal offset of at least MIN_GAP_X, to a random side.
		int xOffset = GameConstants.MIN_GAP_X + randomInt(xSpread);
		if (randomInt(2) == 0)
		{
			xOffset = -xOffset;
		}
		platform.x = belowX + xOffset;

		// At least MIN_GAP_Y above the segment below, plus a random variation.
		platform.y = belowY + GameConstants.MIN_GAP_Y + randomInt(ySpread);

		pickSprite(platform);

		// Item above the platform.
		int obsSprite;
		if (this.screen.variant == 1)
		{
			obsSprite = 0x100A7;
		}
		else
		{
			obsSprite = 0x10037;
		}
		Animation checkAnim;
		(checkAnim = getSprite(obsSprite)).setTime(0);

		// Used as the range for a random start phase. Pushing stateTick ahead makes ticksSince
		// clamp to 0 until the phase is reached.
		int obstacleSpread = checkAnim.getDuration();
		// Some items start active (state 0); the rest stay hidden (state 3).
		int obstacleState;
		// randomInt(4) has five outcomes, so one item in five starts active.
		if (randomInt(4) == 0)
		{
			obstacleState = 0;
		}
		else
		{
			obstacleState = 3;
		}
		setState(obstacle, obstacleState);

		// Start the item animation at a random phase.
		obstacle.stateTick += randomInt(obstacleSpread);
		// Reset on every respawn because a pickup replaces animId with the pickup animation.
		obstacle.animId = obsSprite;
		obstacle.x = platform.x;
		obstacle.y = platform.y + GameConstants.ITEM_OFFSET_Y;
	}

	public final int getProgress()
	{
		// 100 until the level has been set up.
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
			// Builds the level only once. Repeats are ignored until update() clears loaded.
			// startLevel must run first because resetGame's updateAnimFrame reads the player.
			case 1:
				if (!loaded)
				{
					startLevel();
					resetGame();
					loaded = true;
					return;
				}
				return;
			case 2:
			{
				// Resources this scene needs.
				int[] resourceIds =
						{
								-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
								-1, -1, -1, -1, -1, -1, -1, -1, 0x100C4, 0x100BE,
								0x100C2, 0x100BB, 0x1007D, -1, -1, -1, -1, -1,
								-1, 0x10086, -1, -1, 0x10094, 0x1006C, -1, 0x10069,
								0x1006A, 0x10066, 0x1007B, 0x10064, 0x10037, 0x100A7, -1, -1,
								0x1007A, 0x1004F, 0x1004A, 0x10049, 0x10048, 0x1004B, 0x10046, 0x10047,
								0x10085, -1, 0x100A7, 0x10037, 0x10065, 0x10067, 0x1006F, -1,
								-1, -1, -1, -1
						};
				ResourceManager.getInstance().setRequired(resourceIds);
				ResourceManager.getInstance().loadRequired();
			}
			return;
		}
		// Any other command is left to the resource manager.
		ResourceManager.getInstance().handleCommand(e_command);
	}

	// Take a snapshot of the key state.
	private void resetInput()
	{
		// Snapshot so one logic step sees a single consistent key state.
		keysRaw = keyMask;
	}

	// Point the camera at the player, leading by its clamped velocity.
	private void updateCamera()
	{
		// 0x21 is 33 ms, the same fixed step used by stepState.
		Camera.update(0x21);
		// After a successful finish the camera only pans to the goal row and stops following the
		// player.
		if (state == 3 && !this.failed)
		{
			Camera.setTargetY(-TimeDisplay.slotCoord(this.goalHeight));
			return;
		}
		// The camera leads by the velocity clamped to one STEP. The lower vertical bound is -5, or
		// -4 while the hint shows.
		Camera.setTarget(TimeDisplay.slotCoord(this.player.x + MathUtil.clamp(this.player.vx, -GameConstants.STEP, GameConstants.STEP)), -TimeDisplay.slotCoord(this.player.y + MathUtil.clamp(this.player.vy, -5 + (this.showHint ? 1 : 0), GameConstants.STEP)));
	}

	// Hide the hint once its animation has finished.
	private void updateHint(int e_delta)
	{
		if (TimeDisplay.isAtEnd(ResourceManager.getInstance().getAnimation(0x1006A, false)))
		{
			this.showHint = false;
		}
		addBonus(e_delta);
	}

	// Advance one logic step: physics, platforms, items, boost animation, level end and camera.
	private void updateGame()
	{
		// Fixed 33 ms physics step, independent of frame time.
		stepPhysics(33);

		scrollSegments();

		if (!paused)
		{
			updateObstacles();
		}

		// Advance the boost animation; clear the flag when it completes.
		if (this.burstActive)
		{
			this.burstAnim.update(0x21);
			if (TimeDisplay.isAtEnd(this.burstAnim))
			{
				this.burstActive = false;
			}
		}

		if (this.player.y > this.maxHeight)
		{
			this.maxHeight = this.player.y;
		}

		// Landing back on the ground while playing ends the run.
		if (this.player.state == 3 && state == 1)
		{
			// State 2 only marks the failure. The next stepState sets failed and moves to state 3.
			setState(2);
			setCountdown(1500, 9);

			if (!paused)
			{
				Res.playSound(0x1000E, 1);
			}
		}

		// Reaching the goal height ends the level.
		if (this.player.y >= this.goalHeight &&
				state != 3)
		{
			// Guarded by state != 3, so the goal sound plays once.
			setState(3);
			if (!paused)
			{
				Res.playSound(0x1000D, 1);
			}
		}

		if (!paused)
		{
			updateCamera();
			jitter();
		}
	}

	// Main loop entry point, called every frame by the engine.
	public final int tick(int e_delta)
	{
		int n_command = -1;

		// Bit 32 is a one-shot press. It is cleared on the tick after a step has snapshotted it.
		if ((this.keysRaw & 32) != 0)
		{
			this.keyMask &= ~32;
		}

		// Handle a buffered key command.
		if (this.pendingKey != -1)
		{
			int key = this.pendingKey;
			clearInput();
			// Key 9 leaves the scene at once with result 1.
			if (key == 9)
			{
				return 1;
			}
			else if (key == 50 || key == 51 || key == 53)
			{
				// Keys 50, 51 and 53 set the one-shot bit 32.
				this.keyMask |= 32;
			}
		}
		if (TimeDisplay.menu != null)
		{
			TimeDisplay.menu.update(e_delta);

		}
		this.lastTick = e_delta;
		// Elapsed time becomes credit spent in 33 ms steps. The loop stops at the first step that
		// returns a result.
		addCredit(e_delta);

		// Run logic steps until the time is used up or a step returns a result.
		while (consumeCredit() && (n_command = stepState()) == -1)
			;

		tickCountdown(e_delta);
		if (dirty)
		{
			playMusic();
			dirty = false;
		}

		return n_command;
	}

	public final void handleKey(int n_key, int n_state)
	{
		super.handleKey(n_key, n_state);
		if (TimeDisplay.menu != null)
		{
			TimeDisplay.menu.handleKey(n_key, n_state);
		}
	}

	// Advance the state machine by one step; returns a result when the scene
	// is left, or -1 to continue.
	private int stepState()
	{
		// Every stateTick and ticksSince value is measured in this counter, which advances 33 per
		// step.
		this.tick += 33;

		if (!paused)
		{
			updateHint(0x21);
		}

		switch (getState())
		{
			// Intro: launch once the intro animation has finished.
			case 0:
				updateGame();

				if (TimeDisplay.isAtEnd(ResourceManager.getInstance().getAnimation(0x10066, false)))
				{
					launch();
				}
				break;

			// Playing.
			case 1:
				this.playTime += 0x21;
				resetInput();
				updateKeys();
				updateGame();
				break;

			// The player has landed back on the ground.
			case 2:
				this.failed = true;
				setState(3);
				break;

			// Level over: after 3 s store the result and show the menu.
			case 3:
				updateGame();
				if (getElapsed() >= 3000)
				{
					int finalTime = this.playTime;
					// playTime is only ever added to, so it is clamped here so it never goes
					// negative.
					if (finalTime < 0)
					{
						finalTime = 0;
					}

					// While paused the result is not stored and the 3 s check repeats on every
					// step.
					if (!paused)
					{
						this.screen.items = collected;
						if (this.failed)
						{
							this.screen.score = -1;
							TimeDisplay.setStats(0, 100);
						}
						else
						{
							this.screen.score = finalTime;
							TimeDisplay.setStats(collected, 100);
						}
						// In mode 1 every collected item takes 100 off the score.
						if (this.screen.variant == 1)
						{
							if (!paused)
							{
								// For example, 20000 ms with 5 items gives 19500.
								this.screen.score = this.screen.score - collected * 100;
							}
						}
						setState(101);
						this.dirty = true;
					}
				}
				break;

			case 99:
				clearStats();
				updateAnimFrame();
				setState(100);
				this.dirty = true;
				break;

			// Title: fire or alt starts the level.
			case 100:
				resetInput();
				updateKeys();
				if (this.pressedFire || this.pressedAlt)
				{
					this.introStartTick = this.tick;
					this.hintStartTick = this.tick;
					setState(0);
					this.dirty = true;
				}
				break;

			// Result menu: fire or alt leaves the scene.
			case 101:
				resetInput();
				updateKeys();
				if (!paused)
				{
					if (this.pressedFire || this.pressedAlt)
					{
						// Leaves with whatever value was given to setTargetState.
						return this.targetState;
					}
				}
				break;
			default:
				break;
		}
		return -1;
	}

	// Launch the player upward and start playing.
	private void launch()
	{
		setState(1);
		this.player.vy = GameConstants.JUMP_SPEED;
		setState(this.player, 1);
	}

	// Draw from the effects random generator unless the options are locked.
	private void jitter()
	{
		// The values are discarded. Each call only advances random, never levelRandom.
		if (!Options.isLocked())
		{
			randomRange(10);
		}
		if (!Options.isLocked())
		{
			randomRange(10);
		}
	}

	private void stepPhysics(int e_delta)
	{
		int dt_fixed = FixedMath.divideInts(e_delta, 1000);                        // elapsed seconds in fixed point
		int steerStep = FixedMath.multiply(GameConstants.STEER_ACCEL, dt_fixed); // horizontal acceleration this step
		// Read before gravity, so the apex check below sees vy change sign within this step.
		int pgy_beforePhysics = this.player.vy;
		// Position integration: x += vx * dt, y += vy * dt
		if (this.player.state != 3)
		{
			// A grounded player (state 3) no longer moves.
			this.player.x = this.player.x + FixedMath.multiply(this.player.vx, dt_fixed);
			this.player.y = this.player.y + FixedMath.multiply(this.player.vy, dt_fixed);
		}

		// Horizontal control: steering while in the air, otherwise damping.
		if (this.player.state == 0 || this.player.state == 1)
		{
			// Bit 1 steers left and bit 2 steers right, only in the air. State 0 and idle keys
			// fall through to damping.
			if ((this.keysRaw & 1) != 0 && this.player.state == 1)
			{
				this.player.vx = this.player.vx - steerStep;
			}
			else if ((this.keysRaw & 2) != 0 && this.player.state == 1)
			{
				this.player.vx = this.player.vx + steerStep;
			}
			else
			{
				applyDamping(dt_fixed);
			}
			this.player.vx = MathUtil.clamp(this.player.vx, -GameConstants.MAX_SPEED_X, GameConstants.MAX_SPEED_X);
			// Energy charges while playing.
			if (state != 0 && state != 3)
			{
				// At 40 per 33 ms step, full energy takes 250 steps, about 8.25 s.
				this.energy += 40;
				if (this.energy > 10000)
				{
					this.energy = 10000;
				}
			}
		}

		// States 1 and 2 are affected by vertical acceleration.
		if (this.player.state == 1 || this.player.state == 2)
		{
			// Gravity acts only in the air and while dropping.
			int gravImpulse = FixedMath.multiply(GameConstants.GRAVITY, dt_fixed);
			this.player.vy = this.player.vy + gravImpulse;
		}

		if (this.player.state == 1)
		{
			// Boost: fire or alt with full energy.
			if ((this.pressedFire || this.pressedAlt) && this.energy == 10000)
			{
				// A boost spends all the energy, so the next boost needs a full recharge.
				this.energy = 0;
				this.boostCount++;
				this.burstActive = true;
				this.burstAnim = ResourceManager.getInstance().getAnimation(0x1007A, false);
				this.burstAnim.setFrame(0);
				this.burstX = this.player.x;
				this.burstY = this.player.y;

				// When moving down, vy is replaced by half BOOST_SPEED. When rising, a third of
				// BOOST_SPEED is added.
				if (this.player.vy < 0)
				{
					this.player.vy = FixedMath.divide(GameConstants.BOOST_SPEED, FixedMath.fromInt(2));
				}
				else
				{
					this.player.vy = this.player.vy + FixedMath.divide(GameConstants.BOOST_SPEED, FixedMath.fromInt(3));
				}
			}

			// While moving down: bounce off platforms, or drop once falling faster than DROP_SPEED.
			if (this.player.vy <= 0)
			{
				// Platforms are tested only while moving down but slower than DROP_SPEED. The
				// first overlapping state-0 platform wins.
				if (this.player.vy > GameConstants.DROP_SPEED)
				{
					Hitbox boxShape = getSprite(this.player.animId).getBox(0);

					for (int segmentIndex = 0; segmentIndex < 16; segmentIndex++)
					{
						Sprite platform = this.platforms[segmentIndex];
						Hitbox platformBox = getSprite(platform.animId).getBox(0);

						if (platform.state != 0)
						{
							continue;
						}

						if (RectUtil.overlaps(TimeDisplay.slotCenterX(this.player.x) + boxShape.x, TimeDisplay.slotTop(this.player.y) + boxShape.y, boxShape.width, boxShape.height, TimeDisplay.slotCenterX(platform.x) + platformBox.x, TimeDisplay.slotTop(platform.y) + platformBox.y, platformBox.width, platformBox.height))
						{
							// A hit platform leaves state 0, so each platform bounces the player
							// only once.
							setState(platform, 1);
							if (platform.type == 2)
							{
								this.player.vy = GameConstants.SPRING_SPEED;
							}
							else
							{
								this.player.vy = GameConstants.JUMP_SPEED;
							}
							// Restart the player's state timer so the rising animation begins
							// again.
							this.player.stateTick = this.tick;
							break;
						}
					}
				}
				else
				{
					// Falling past DROP_SPEED is final: the energy is drained and the camera
					// slows.
					setState(this.player, 2);
					this.energy = 0;
					if (!paused)
					{
						Camera.setRateFor(FixedMath.divideInts(1, 2), Camera.rateY, 10000);
					}
				}
			}

			// Restart the state timer at the top of the arc.
			if (pgy_beforePhysics > 0 && this.player.vy <= 0)
			{
				this.player.stateTick = this.tick;
			}

			// Back on the ground: stop and enter state 3.
			if (this.player.y <= 0)
			{
				// Landing stops all motion. State 3 also stops position integration.
				this.player.y = 0;
				this.player.vx = 0;
				this.player.vy = 0;
				setState(this.player, 3);
			}

		}
		else if (this.player.state == 2)
		{
			applyDamping(dt_fixed);
			if (this.player.y <= 0)
			{
				this.player.y = 0;
				this.player.vx = 0;
				this.player.vy = 0;
				setState(this.player, 3);
			}
		}

		// Sync the animation with the current state.
		updateAnimFrame();
	}

	// Damp the horizontal velocity toward zero without overshooting.
	private void applyDamping(int e_dtFixed)
	{
		int damping;
		if (this.player.state == 0)
		{
			damping = GameConstants.GROUND_DAMPING;
		}
		else
		{
			damping = GameConstants.AIR_DAMPING;
		}
		int deceleration = -FixedMath.multiply(this.player.vx, damping);

		int correction = FixedMath.multiply(deceleration, e_dtFixed);
		// Clamped to |vx| so damping can stop vx but never reverse it. For example, vx 10 with
		// correction -15 gives 0.
		int clampedCorrection = MathUtil.clamp(correction, -Math.abs(this.player.vx), Math.abs(this.player.vx));
		this.player.vx = this.player.vx + clampedCorrection;
	}

	// Ticks since the sprite entered its current state, never negative.
	private int ticksSince(Sprite e_target)
	{
		int n_ticks;
		// Negative when stateTick was pushed ahead by the random phase in spawnSegment, or stamped
		// before resetGame reset tick to 0.
		if ((n_ticks = this.tick - e_target.stateTick) < 0)
		{
			n_ticks = 0;
		}
		return n_ticks;
	}

	// Set the state of a sprite and stamp it with the current tick.
	private void setState(Sprite sprite, int value)
	{
		sprite.state = value;
		sprite.stateTick = this.tick;
	}

	private void updateObstacles()
	{
		if (this.obstacles == null)
		{
			return;
		}

		Hitbox heroBox = getSprite(this.player.animId).getBox(0);
		if (heroBox == null)
		{
			return;
		}

		for (int i = 0; i < this.obstacles.length; i++)
		{
			Sprite obstacle = this.obstacles[i];
			int hx = TimeDisplay.slotCenterX(obstacle.x) + this.itemBoxX;
			int hy = TimeDisplay.slotTop(obstacle.y) + this.itemBoxY;

			if (obstacle.state == 0 && RectUtil.overlaps(TimeDisplay.slotCenterX(this.player.x) + heroBox.x, TimeDisplay.slotTop(this.player.y) + heroBox.y, heroBox.width, heroBox.height, hx, hy, this.itemBoxWidth, this.itemBoxHeight))
			{
				// Collected: play the pickup animation.
				obstacle.animId = 0x1004F;
				setState(obstacle, 1);
				this.collected++;
				resetBonus();
			}
			else if (obstacle.state == 1)
			{
				// Hide the item once the pickup animation has finished.
				Animation sink;
				(sink = ResourceManager.getInstance().getAnimation(0x1004F, false)).setTime(ticksSince(obstacle));
				if (TimeDisplay.isAtEnd(sink))
				{
					obstacle.state = 2;
				}
			}
		}
	}

	// Recycle the lowest segment once it has left the screen, and update all segments.
	private void scrollSegments()
	{
		// Screen y grows downward. When the lowest segment is a screen height below the player,
		// its objects rotate to slot 0 and respawn above the former top. No new sprites are
		// allocated.
		if (TimeDisplay.slotTop(this.platforms[15].y) > TimeDisplay.slotTop(this.player.y) + viewHeight)
		{
			Sprite topPlatform = this.platforms[15];
			Sprite topObstacle = this.obstacles[15];

			for (int i = 15; i > 0; i--)
			{
				this.platforms[i] = this.platforms[i - 1];
				this.obstacles[i] = this.obstacles[i - 1];
			}

			this.platforms[0] = topPlatform;
			this.obstacles[0] = topObstacle;
			spawnSegment(0);
		}

		for (int i = 0; i < 16; i++)
		{
			Sprite segment;
			// A hit platform becomes spent (2) once its animation has run through.
			if ((segment = this.platforms[i]).state == 1 && ticksSince(segment) >= getSprite(segment.animId).getDuration())
			{
				setState(segment, 2);
			}
			pickSprite(this.platforms[i]);
		}
	}

	// Pick the player's animation for its current state.
	private void updateAnimFrame()
	{
		int frame = -1;

		// Without a character, animId is left unchanged.
		if (this.screen.character == -1)
		{
			return;
		}

		if (this.player.state == 0)
		{
			frame = this.frameTable[0][0][0];
		}
		else if (this.player.state == 1)
		{
			// vy > 0 is rising. Zero counts as falling.
			if (this.player.vy > 0)
			{
				frame = this.frameTable[0][1][0];
			}
			else
			{
				frame = this.frameTable[0][2][0];
			}
		}
		else if (this.player.state == 2)
		{
			frame = this.frameTable[0][3][0];
		}
		else if (this.player.state == 3)
		{
			frame = this.frameTable[0][4][0];
		}
		this.player.animId = frame;
	}

	// Pick a platform's animation from its type and state.
	private static void pickSprite(Sprite n_segment)
	{
		int n_sprite = 0;
		if (n_segment.type == 0)
		{
			if (n_segment.state == 0)
			{
				n_sprite = 0x1004A;
			}
			else
			{
				n_sprite = 0x10049;
			}
		}
		else if (n_segment.type == 1)
		{
			if (n_segment.state == 0)
			{
				n_sprite = 0x10048;
			}
			else
			{
				n_sprite = 0x1004B;
			}
		}
		else if (n_segment.state == 0)
		{
			// Any type other than 0 and 1 uses this pair.
			n_sprite = 0x10046;
		}
		else
		{
			n_sprite = 0x10047;
		}
		n_segment.animId = n_sprite;
	}

	// Release the level and its resources.
	public final void update()
	{
		// Clearing loaded lets command 1 rebuild the level.
		this.loaded = false;
		this.random = null;
		this.levelRandom = null;
		this.player = null;
		this.platforms = null;
		this.obstacles = null;

		ResourceManager.getInstance().release();
	}

	// Reset the score, timers and flags for a new run and go to the title state.
	private void resetGame()
	{
		this.screen.score = 0;
		this.dirty = true;
		setState(100);
		this.failed = false;
		// Restarts the step clock. Stamps from startLevel may now lie ahead of it, and ticksSince
		// clamps those to 0.
		this.tick = 0;
		this.playTime = 0;
		this.energy = 0;
		this.boostCount = 0;
		this.showHint = true;
		updateAnimFrame();
	}

	private void playMusic()
	{
		Res.stopAll();
		switch (state)
		{
			case 100:
				Res.playTrack(0x35, 1);
				break;
			case 101:
				Res.playTrack(0x32, 1);
				break;
			// All play states share this track pair.
			default:
				Res.playTrack(0x33, 1);
				Res.playTrack(9, 0);
				break;
		}
	}

	private int randomRange(int n_range)
	{
		// Returns 0..n inclusive. Any n below 0 gives 0.
		if (++n_range <= 0)
		{
			return 0;
		}
		return Math.abs(this.random.nextInt()) % n_range;
	}

	// Rewind three shared animations to their first frame.
	private static void clearStats()
	{
		ResourceManager.getInstance().getAnimation(0x10085, false).setFrame(0);
		ResourceManager.getInstance().getAnimation(0x10066, false).setFrame(0);
		ResourceManager.getInstance().getAnimation(0x1006A, false).setFrame(0);
	}

	private int randomInt(int e_range)
	{
		// Returns 0..e_range inclusive, so randomInt(0) is always 0. Any range below 0 gives 0.
		if (++e_range <= 0)
		{
			return 0;
		}
		return Math.abs(this.levelRandom.nextInt()) % e_range;
	}
}

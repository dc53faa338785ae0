import javax.microedition.lcdui.Graphics;

/**
 * A side-scrolling flight scene: the player flies right past swaying obstacles, can stand on them
 * to refill energy, collects particles, and the run ends at the finish line or on dropping to the
 * bottom. onCommand(2) loads resources, and onCommand(1) builds the player, particles and obstacle
 * table once. tick then runs fixed 33-ms steps of a state machine (99 setup, 100 title, 1 intro, 2
 * flying, 3 standing, 5 ending, 101 results). Each step calls updateScroll, updateObstacles,
 * updatePhysics and updateParticles in that order, and they share world positions in 8-bit fixed
 * point (256 units per pixel). render draws from the same fields, and update frees them.
 */
public final class RunnerScene extends GameState implements Stage
{
	private static final int PLAYER_REST         = 65722;
	private static final int PLAYER_LAND         = 65725;
	private static final int PLAYER_FLY          = 65731;
	private static final int PLAYER_DOWN         = 65719;
	private static final int COIN_SPRITE         = 65703;
	private static final int PARTICLE_SPRITE     = 65591;
	private static final int EXPLOSION_SPRITE    = 65615;
	private static final int INTRO_SPRITE        = 65638;
	private static final int WATER_SPRITE        = 65601;
	private static final int GROUND_SPRITE       = 65598;
	private static final int FINISH_SPRITE       = 65685;
	private static final int REFLECTION_1        = 65593;
	private static final int REFLECTION_2        = 65596;
	private static final int REFLECTION_3        = 65595;
	private static final int OBSTACLE_1          = 65597;
	private static final int OBSTACLE_2          = 65599;
	private static final int OBSTACLE_3          = 65594;
	private static final int COUNTER_SPRITE      = 65669;

	private final GameContext owner;
	private int activeSlot;
	private Sprite player;
	private int prevY;
	private int collected;
	private int particleBaseY;
	private boolean landed;
	private int markerY = 0;
	private int scrollMaxY = 0;
	private int boostFrame;
	public boolean scrolling = true;
	public int energy;
	private int startX;
	private int screenYOffset;
	private int boost;
	/**
	 * Flat obstacle table with seven ints per obstacle: type (1 to 3, 0 skipped), index used as
	 * sway phase, current x, y (both fixed point), stored width, height, and the unswayed base x.
	 */
	public int[] table;
	public int numTable;
	private int elapsed;
	private Sprite[] particles;
	private int itemBoxX;
	private int itemBoxY;
	private int itemBoxWidth;
	private int itemBoxHeight;
	private int started;
	private java.util.Random rnd;
	private int finishLineX;

	/**
	 * Row [0][0] holds four player animation ids, which updatePose reads as rest, landing, flying
	 * and final pose.
	 */
	public int[][][] STATE_TABLE = {
		{
			{
				PLAYER_REST,              PLAYER_LAND,
				PLAYER_FLY,             PLAYER_DOWN,
			}
		},{
			{
				-1,                  -1,
				-1,               -1,
			}
		}
	};
	public RunnerScene(GameContext owner)
	{
		this.owner = owner;
		loaded = false;
	}

	private void createParticles()
	{
		// Walks right from the player, so particle 9 is nearest and particle 0 farthest;
		// updateParticles relies on this descending order.
		int curx = player.x;
		int i = 0;

		int spid = (screen.variant == 1) ? COIN_SPRITE : PARTICLE_SPRITE;
		Animation a = getSprite(spid);

		a.setTime( 0 );
		int frames = a.getFrameCount();

		// One cached hitbox from the first frame serves every particle for both collision and
		// visibility tests.
		itemBoxX = a.getBox( 0 ).x;
		itemBoxY = a.getBox( 0 ).y;
		itemBoxWidth = a.getBox( 0 ).width;
		itemBoxHeight = a.getBox( 0 ).height;


		particles = new Sprite[10];

		for (i=particles.length-1 ; i >= 0; --i)
		{
			particles[i] = new Sprite();

			// Gaps of 150 to 300 pixels in fixed point; heights 50 to 200 pixels above
			// particleBaseY.
			curx += randomRange( (150<<8), (300<<8) );
			int cury = particleBaseY + randomRange( (-200<<8), (-50<<8) );

			particles[i].x = curx;
			particles[i].y = cury;
			particles[i].animId = spid;
			setState(particles[i], 0 );
			// A random start offset keeps the particles from animating in step.
			particles[i].stateTick += randomBelow( frames );
		}
	}
	private void updateParticles()
	{
		if (state == 5)
			return;

		// The last entry is the leftmost; once it is more than a view width behind the player, it
		// is recycled ahead of the frontmost one.
		if ((particles[particles.length-1].x>>8) < (player.x>>8) - viewWidth)
		{
			Sprite tmp = particles[particles.length-1];
			// Shifts every entry up by one, so the array stays sorted right to left once the
			// recycled sprite sits at index 0.
			for (int i = particles.length-1; i > 0; --i)
			{
				particles[i] = particles[i-1];
			}
			particles[0] = tmp;
			particles[0].x = particles[1].x + randomRange( (150<<8), (300<<8) );
			particles[0].y = particleBaseY + randomRange( (-200<<8), (-50<<8) );
			setState(particles[0], 0 );

			particles[0].animId = (screen.variant == 1) ? COIN_SPRITE : PARTICLE_SPRITE;
		}

		int playerX, playerY;

		// Player and particles are turned into screen pixels with the same camera offsets, so the
		// overlap test works in one space.
		playerX = (player.x >> 8) +2-lastTick;
		playerY = (player.y >> 8) +2-score;

		int pox, poy;

		for (int i = 0; i < particles.length; ++i)
		{
			pox = (particles[i].x>>8)-lastTick;
			poy = (particles[i].y>>8)-score;
			// Particle states are 0 collectable, 1 bursting and 2 spent; a hit switches to the
			// burst animation and adds to collected.
			if (particles[i].state == 0
				&& RectUtil.overlaps( pox + itemBoxX, poy + itemBoxY, itemBoxWidth, itemBoxHeight,
									playerX + hitLeft(0), playerY + hitTop(0), hitRight(0), hitBottom(0) ) )
			{
				particles[i].animId = EXPLOSION_SPRITE;
				setState(particles[i], 1 );
				collected++;
				resetBonus();
			} else if (particles[i].state == 1)
			{
				Animation expl = ResourceManager.getInstance().getAnimation(EXPLOSION_SPRITE, false );
				// The burst is timed from the tick the particle entered state 1; when it ends, the
				// particle stops being drawn.
				expl.setTime(ticksSince( particles[i] ));
				if (TimeDisplay.isAtEnd(expl)) {
					particles[i].state = 2;
				}
			}
		}
	}
	private void renderParticles(Graphics g) {
	
		int pox, poy;

		for (int i = 0; i < particles.length; ++i) {

			if (particles[i].state == 2)
				continue;
			pox = particles[i].x >> 8;
			poy = particles[i].y >> 8;

			pox -= lastTick;
			poy -= score;

			// Draws only particles inside the view and to the left of the finish line's screen x.
			if (RectUtil.overlaps( pox + itemBoxX, poy + itemBoxY, itemBoxWidth, itemBoxHeight,
								0, 0, viewWidth, viewHeight )
				&& (finishLineX>>8) - lastTick > pox)
			drawSprite(g,  particles[i].animId, pox, poy - screenYOffset, ticksSince(particles[i]) );
		}
	}
	public final int getProgress()
	{
		if (!loaded)
			return 100;
		return 0;
	}
	@Override
	public final int tick(int totalElapsed) {
	
		// Input is handled once per call, before the steps. Key 9 leaves the scene by returning 1.
		// Keys 50 and 53 set bit 0x20 in keyMask, and that bit is cleared when it appears in
		// keysRaw.
		if (!paused) {
			if ((keysRaw & 0x20) != 0) {
				keyMask &= ~0x20;
			}
			if (pendingKey != -1) {
				int k = pendingKey;
				clearInput();
				if (k == 9) {
					return 1;
				}
				if (k == 50 || k == 53) {
					keyMask |= 0x20;
				}
			}
		}
		if ( TimeDisplay.menu != null)
		{
			TimeDisplay.menu.update( totalElapsed );
		}
		// Each loop pass is one 33-ms step; the number of passes comes from the credit banked
		// here.
		addCredit(totalElapsed);
		while (consumeCredit())
		{
		tick += 33;
		switch (state) {
		case 1:
			tick();
			// The intro runs until getElapsed passes the intro animation's frame count; flight
			// then begins.
			if (getElapsed() > ResourceManager.getInstance().getAnimation( INTRO_SPRITE, false ).getFrameCount()) {
				enterDive();
			}
			break;
		case 2:
		case 3:
			// elapsed is the race time in ms and grows by 33 per step only while flying or
			// standing.
			elapsed += 33;

			this.resetInput();

			tick();

			// World y grows downward, with the bottom at 0. Once the hitbox bottom passes 0, the
			// player is snapped onto it and the run ends with landed set.
			if (player.y + (hitBottom(0)<<8) > 0 && !paused) {
				player.y = - (hitBottom(0)<<8);
				landed = true;
				setState(5);

				if (!paused)
					Res.playSound(65550, 1 );
			}

			// Crossing finishLineX ends the run without landed, which leads to a timed score.
			if (player.x > finishLineX && state != 5) {
				setState(5);
				if (!paused)
					Res.playSound(65549, 1);
			}
			break;
		case 5:
			// After a fall, the scene waits for the final-pose animation to finish, then shows
			// results with score -1.
			if (landed) {
				tick();
				if (getElapsed() >= getSprite( player.animId ).getFrameCount()) {
					setState(101);
					dirty = true;
					if (!paused) {
						screen.items = collected;
						screen.score = -1;
						TimeDisplay.setStats( 0, 100);
					}
				}
			} else {
				tick();
				if (getElapsed() >= 500) {
					// The score is the race time clamped at 0. In variant 1, each collected item
					// takes 100 off: 9900 ms with 12 items gives 8700.
					int sc = elapsed;
					if (sc < 0) sc = 0;
					if (!paused) {
						screen.items = collected;
						screen.score = sc;
						if (screen.variant == 1)
							screen.score -= collected * 100;

						TimeDisplay.setStats( collected, 100);
					}
					setState(101);
					dirty = true;
				}
			}
			break;
		case 100:
			resetInput();
			updateKeys();

			if (pressedFire || pressedAlt) {

				started = tick;
				setState(1);

				dirty = true;
			}
			break;
		case 99:
			{
				player.vx = 0;
				player.vy = 0;
				resetCounter();
				// Centres the player on the active obstacle: its x plus half its stored width in
				// fixed point.
				player.x = table[activeSlot * 7 + 2] + (table[activeSlot * 7 + 4] << 8) / 2;
				tick();

				setState(100);
				dirty = true;
			}
			break;
		case 101: {
			resetInput();
			updateKeys();

			if (!paused) {
				if (pressedFire || pressedAlt) {
					// On the results screen, fire hands control back through targetState.
					return targetState;
				}
			}
			break;
		}
		default:
			break;
		}
		}

		if (!paused) {
			// State changes raise dirty, so the music is switched at most once per call, after all
			// the steps.
			if (dirty) {
				updateAudio();
				dirty = false;
			}
		}
		return -1;
	}
	private void resetInput() {
		// Copies the held-key mask into keysRaw, which updatePhysics reads for bit 0x10.
		keysRaw = keyMask;
	}
	private static void resetCounter() {
		ResourceManager.getInstance().getAnimation( COUNTER_SPRITE, false ).setFrame(0);
	}
	private void enterDive() {
		setState(2);
	}
	private void drawTitle(Graphics g)
	{
		String t = Res.getString(113);

		drawMessage( g, t, owner);
	}
	private void drawScenery(Graphics g) {
		g.setColor( 0xDA6C00 );
		g.fillRect(0, 0, Res.getWidth(), Res.getHeight());

		int yOff = 0;
		g.setColor( 0x1092D5 );
		// When the player marker is above scrollMaxY, the band drops by half the difference:
		// markerY 100 and scrollMaxY 180 move it down 40 pixels.
		if (markerY != 0 && markerY < scrollMaxY)
			yOff = (scrollMaxY-markerY) / 2;
		g.fillRect(0, Res.getHeight() - 50 + 25 + yOff, Res.getWidth(), 50);
	}
	private int getYOffset() {
		// Height of the bottom strip, used as the clip height for obstacle reflections.
		return getSprite( WATER_SPRITE ).getTileSize() + screenYOffset;
	}
	@Override public final void render(Graphics g)
	{
		if (state == 100)
		{
			drawTitle( g );
			return;
		}

		g.setColor( 0xFFFFFF );
		g.fillRect(viewX, viewY, viewWidth, viewHeight);

		if (!loaded) {
			drawBackground(g);
			return;
		}

		drawScenery(g);

		// The draw order sets the layering: scenery, obstacles, player, particles, then
		// reflections clipped to the bottom strip, ground tiles, finish line and HUD.
		drawObstacles(g, false);

		drawPlayer(g);

		renderParticles(g);

		g.setClip( 0, viewHeight - getYOffset(), viewWidth, getYOffset() );

		drawObstacles(g, true);

		g.setClip( 0, 0, viewWidth, viewHeight );
		Animation anim = getSprite( GROUND_SPRITE );
		for (int x = 0; x < viewWidth; x += anim.getWidth()) {
			drawSprite(g, GROUND_SPRITE, x, viewHeight - screenYOffset, tick );
		}
		anim = getSprite( FINISH_SPRITE );
		// Stacks finish-line tiles upward from two tiles below the camera y, at the finish line's
		// screen x.
		for (int y = -score+anim.getTileSize()*2; y > -anim.getTileSize(); y -= anim.getTileSize()) {
			anim.setTime( tick );
			anim.draw(g, (finishLineX>>8)-lastTick, y);
		}

		drawHud(g);

	}
	private void reset()
	{
		screen.score = 0;
		boostFrame = 0;
		dirty = true;
		// elapsed starts at -1; the state-3 exit check needs elapsed >= 0, so at least one flying
		// step must run before it.
		elapsed = -1;
		landed = false;

		ResourceManager.getInstance().getAnimation( INTRO_SPRITE, false ).setFrame(0);
	}
	private void buildObstacles() {
		numTable = 0;
		table = new int[700];
		int off = 0;


		int numObstacles = 100;
		// Seeded with speed, so each speed level always gets the same layout.
		java.util.Random r = new java.util.Random(speed);
		for (int i = 0; i < numObstacles; ++i) {

			int[] chance = {
						10, 30,
						50,
					};

			// Weights for types 1, 2 and 3, where higher speed favours type 1. A speed outside 0
			// to 4 keeps the initial weights.
			switch (speed) {
			case 0:
				chance[0] = 10;
				chance[1] = 30;
				chance[2] = 50;
				break;
			case 1:
				chance[0] = 20;
				chance[1] = 30;
				chance[2] = 40;
				break;
			case 2:
				chance[0] = 30;
				chance[1] = 30;
				chance[2] = 30;
				break;
			case 3:
				chance[0] = 30;
				chance[1] = 30;
				chance[2] = 20;
				break;
			case 4:
				chance[0] = 60;
				chance[1] = 30;
				chance[2] = 10;
				break;
			}

            int rand = r.nextInt( chance[0] + chance[1] + chance[2] );
            // Weighted pick: for speed 1 the total is 90, so rand below 20 gives type 1, below 50
            // gives type 2, and anything else gives type 3.
            int t = (rand < chance[0]) ? 1 : ((rand < chance[0] + chance[1]) ? 2 : 3);

			Animation anim = getSprite( obstacleFrame(t, false ) );
			Hitbox box = anim.getBox(0);

			table[off + 0] = t;

			// Gaps widen with i: obstacle 10 sits at 1400 pixels plus the hitbox x, and obstacle
			// 11 at 1551.
			table[off + 2] = (130 * i + i * i + box.x) << 8;
			table[off + 3] = box.y << 8;
			// The stored width is four fifths of the hitbox width, which narrows the surface used
			// for collisions.
			table[off + 4] = (box.width * 4/5);
			table[off + 5] = box.height;

			// The base x is kept separately, so the sway in updateObstacles never accumulates.
			table[off + 6] = table[off + 2];

			table[off + 1] = numTable++;

			off += 7;
		}
	}
	/**
	 * Maps a type to its obstacle animation, or to its reflection when bg is true; any type other
	 * than 2 or 3 falls back to the first.
	 */
	private static int obstacleFrame(int t, boolean bg) {
		int n=0;
		if (bg)
		switch (t) {
		default:
		case 1: n=REFLECTION_1; break;
		case 2: n=REFLECTION_2; break;
		case 3: n=REFLECTION_3; break;
		}
		else
		switch (t) {
		default:
		case 1: n=OBSTACLE_1; break;
		case 2: n=OBSTACLE_2; break;
		case 3: n=OBSTACLE_3; break;
		}
		return n;
	}
	private void drawObstacles(Graphics g, boolean bg) {
		int off = 0;
		for (int i = 0; i < numTable; ++i) {
			int anim_id = obstacleFrame(table[off+0], bg);
			Animation anim = getSprite( anim_id );

			int x = table[off+2]>>8;

			if (table[off+0] != 0 && (x + anim.getWidth() > 0 || x - anim.getWidth() < viewWidth)) {
				int y = table[off+3]>>8;
				y += anim.getHeight();
				// Adding the base x to the time offsets each obstacle's animation phase.
				drawSprite(g, anim_id, x - lastTick, y - (score + screenYOffset), tick + table[off+6]);
			}
			off += 7;
		}
	}
	private void updateObstacles(int dt)
	{
		int ox, oy;
		int ow, oh;
		int off = 0;
		int px, py;
		px = player.x >> 8;
		py = player.y >> 8;

		for (int i = 0; i < numTable; i++) {

			if( table[off + 0] == 0 )
			{
				off += 7;
				continue;
			}

			int dx = 0;
			// The rider's offset from its obstacle is taken before the sway moves it, then
			// reapplied in state 3, so the player moves with the obstacle.
			if (state == 3 || state == 1) {
				if (i == activeSlot)
					dx = (player.x - table[off + 2]);
			}
			int phase = table[off + 1];
			// phase*13 & 7 ranges over 0 to 7, so the frequency factor runs from 6 to 13; phase 1
			// gives 13 & 7 = 5, a factor of 11.
			int mod = (TrigTable.sin( tick * (6 + (phase * 13 & 7)) )*20)>>7;
			table[off + 2] = table[off + 6] + mod;
			if (state == 3 && i == activeSlot)
				player.x = table[off + 2] + dx;

			ox = table[off + 2]>>8;
			oy = table[off + 3]>>8;
			ow = table[off + 4];
			oh = table[off + 5];
			Animation anim = getSprite( obstacleFrame(table[off+0], false ) );
			Hitbox hb = anim.getBox(0);
			// While flying, obstacles below their hitbox y rise by (-640*33)>>8 = -83 units (about
			// a third of a pixel) per step. They are clamped at that y and push the player up with
			// them.
			if (state == 2) {
				if (oy > hb.y) {
					table[off + 3] += (-640 * dt) >> 8;

					if (table[off + 3] < (hb.y << 8))
						table[off + 3] = (hb.y << 8);

					oy = table[off + 3]>>8;
					if (player.y+(hitBottom(0)<<8) > table[off + 3]) {
						player.y = table[off + 3] - (hitBottom(0)<<8);
						py = player.y >> 8;
					}
				}
				// If the player's previous bottom was below the obstacle top and the obstacle is
				// above its hitbox y, it counts as a side hit and the player moves to the
				// obstacle's left edge. Otherwise the player stands on top and enters state 3.
				if (RectOverlap.overlaps(ox, oy, ow, oh, px+hitLeft(0), py+hitTop(0), hitRight(0), hitBottom(0) )) {
					player.vx = 0;
					if ((prevY >> 8) + (hitBottom(0)) > oy && oy < hb.y) {
						player.x = ox << 8;
					} else {
						// Subtraction binds tighter than <<, so this is (oy - hitBottom) << 8.
						player.y = oy - hitBottom(0) << 8;
						setState(3);
						activeSlot = i;
					}
				}
			}
			off += 7;
		}
	}
	private void startGame() {
		buildObstacles();
		scrolling = true;
		activeSlot = 0;
		setState(99);

		updatePose();
		player.x = 0;
		// The player starts at x 0 resting on the first obstacle; the setup state then centres it.
		player.y = table[activeSlot * 7 + 3] - (hitBottom(0)<<8);
		prevY = player.y;

		// Scroll limit taken from the start height; drawScenery compares markerY against it.
		scrollMaxY = (player.y >> 8) +2 - ((viewHeight/4) - viewHeight) - ((player.y >> 8)>>2);

		screenYOffset = (player.y >> 8)>>2;

		player.vx = 0;
		player.vy = 0;

		collected = 0;
		energy = 10000;
	}
	private void updatePhysics(int dt) {

		final int HOVER_THRESH = -640;
		int gravity;
		int acc;


		prevY = player.y;

		switch (state) {
		case 3:
			player.vx = 0;
			player.vy = 0;
			boost = 0;

			if (scrolling) {
				// While standing with scrolling on, the obstacle sinks by (640*33)>>8 = 82 units
				// per step, and the player stays on it.
				table[activeSlot * 7 + 3] += (HOVER_THRESH * -dt) >> 8;
				player.y = table[activeSlot * 7 + 3] - (hitBottom(0)<<8);
			}

			// Standing refills 66 energy per step, capped at 10000.
			this.energy += 2 * dt;
			energy = MathUtil.clamp( energy, 0, 10000 );

			// Holding bit 0x10, once elapsed has reached 0, returns to flight and moves the player
			// one pixel down.
			if ((keysRaw & 0x10) != 0 && elapsed >= 0) {
				setState(2);
				player.y += 1 << 8;
			}
			break;
		case 5:
		case 2:
			if (!landed) {

				// Boosting adds (-6912*33)>>8 = -891 to vy per step against gravity's +429, and
				// drains 66 energy except in state 5.
				if (energy > 0 && (keysRaw & 0x10) != 0) {
					boost += 100;
					acc = 6912 * -dt;
					player.vy += acc >> 8;
					if (state != 5)
						energy -= dt * 2;

					if (!paused) {

						if (!Options.isLocked()) {
							hitLeft(1);
							hitRight(1);
							hitTop(1);
							hitBottom(1);
							hitRight(1);
							hitBottom(1);
						}
					}

					boostFrame += dt;
					// Boost adds up to 10000 to horizontal speed, rising 100 per boosted step and
					// falling 200 per step otherwise.
					boost = Math.min(boost, 10000);
				} else {
					boostFrame -= dt;

					boost -= 200;
					boost = Math.max(0, boost);
				}

				// boostFrame tracks how long boost was held, and drawPlayer uses it as the flying
				// frame.
				boostFrame = MathUtil.clamp(boostFrame, 0, getSprite( player.animId ).getFrameCount()-1);

				gravity = 13 * 256;
				acc = gravity * dt;
				player.vy += acc >> 8;

				// The base speed of 5888 gives 759 units, about 3 pixels, per step before boost.
				player.vx = 23 * 256 + boost;
				player.x += (player.vx * dt) >> 8;

				int sc = (player.vy * dt);
				sc >>= 8;
				sc += player.y;
				// Limits how high the player can rise to -40000, about 156 pixels above the
				// bottom.
				sc = Math.max(sc, -40000);
				player.y = sc;

				player.vx *= 97;
				player.vx /= 100;

				player.vy *= 97;
				player.vy /= 100;
			} else {
				energy = 0;
			}


			break;
		}
		if (!paused)
		if (!landed) {
			hitLeft(1);
			hitRight(1);
			hitTop(1);
			hitBottom(1);
		}

		updatePose();

	}
	private void tick() {
		updateScroll();
		updateObstacles(33);
		updatePhysics(33);
		if(!paused){
			updateParticles();
			addBonus(33);
		}
	}
	private void updateScroll() {
		// startX is -viewWidth/4, so the player sits a quarter view width from the left edge.
		// score holds the camera y: viewHeight 320 gives -240.
		lastTick = (player.x >> 8) + startX;
		score = (viewHeight/4) - viewHeight;
		screenYOffset = (player.y >> 8)>>2;
		}
	private void drawHud(Graphics g) {
		g.setColor(0x000000);
		g.drawRect(4, 49, 6, 51);
		g.setColor(255, 0, 0);
		g.fillRect(5, 50, 5, 50);
		g.setColor(0x0000ff);
		// The 50-pixel bar is red underneath, and blue covers its top 50 minus the value
		// interpolated from energy.
		g.fillRect(5, 50, 5, 50 - MathUtil.interpolate(0, 50 , energy, 0, 10000, false));

		if (state != 101)
			TimeDisplay.drawBest(g, collected );
		int s = elapsed;
		if (s < 0) s = 0;
		TimeDisplay.drawTime(g, s );

		if (getState() == 1) {
			Animation anim = ResourceManager.getInstance().getAnimation( INTRO_SPRITE, false );
			anim.setTime(tick-started);
			anim.setPosition(viewWidth>>1, viewHeight>>1);
		}
		if (state == 101) {

			// After a fall no score is passed to the menu; variant 1 also omits the best.
			if (landed) {
				switch (screen.variant) {
				case 1:
					TimeDisplay.buildMenu( owner, -1, -1, true );
					TimeDisplay.menu.draw(g);
					break;
				default:
					TimeDisplay.buildMenu( owner, -1, screen.best, false );
					TimeDisplay.menu.draw(g);
					break;
				}
			} else {
				switch (screen.variant) {
				case 1:
					TimeDisplay.buildMenu( owner, screen.score, -1, true );
					TimeDisplay.menu.draw(g);
					break;
				default:
					TimeDisplay.buildMenu( owner, screen.score, screen.best, false );
					TimeDisplay.menu.draw(g);
					break;
				}
			}
		}
	}
	/**
	 * For all four hit helpers, index 0 returns the box cached from the fly animation, and any
	 * other index reads that box of the current animation.
	 */
	private int hitLeft(int r) {
		if (r == 0) {
			return player.hitX;
		} else {
			return getSprite( player.animId ).getBox( r ).x;
		}
	}
	private int hitTop(int r) {
		if (r == 0) {
			return player.hitY;
		} else {
			return getSprite( player.animId ).getBox( r ).y;
		}
	}
	private int hitRight(int r) {
		if (r == 0) {
			return player.hitWidth;
		} else {
			return getSprite( player.animId ).getBox( r ).width;
		}
	}
	private int hitBottom(int r) {
		if (r == 0) {
			return player.hitHeight;
		} else {
			return getSprite( player.animId ).getBox( r ).height;
		}
	}
	private void drawPlayer(Graphics g) {
		int frame;

		int sx = (player.x >> 8) + 2-lastTick;
		int sy = (player.y >> 8) + 2-score;

		// Flying uses boostFrame, a fall's results screen passes a fixed time of 5000, and every
		// other case uses the state's elapsed time.
		if (state == 2)
			frame = boostFrame;
		else
		if (landed && state == 101) {
			frame = 5000;
		} else {
			frame = getElapsed();
		}

		// markerY is the player's screen y, which drawScenery reads.
		markerY = sy - screenYOffset;
		drawSprite(g,  player.animId, sx, sy - screenYOffset, frame);

		}
	private void updatePose() {
		int s = player.animId;

		if (screen.character == -1)
			return ;

		// Once the final pose is set, it is kept.
		if (s == STATE_TABLE[0][0][3])
			return ;

		if (state == 3) {

			// Standing plays the landing animation until it has run its frame count, then stays on
			// the rest pose.
			if (s == STATE_TABLE[0][0][0] || getElapsed() >= getSprite( STATE_TABLE[0][0][1] ).getFrameCount()) {
				s = STATE_TABLE[0][0][0];
			} else {
				s = STATE_TABLE[0][0][1];
			}
		} else if (state == 2) {
			s = STATE_TABLE[0][0][2];
		} else if (state == 5 && landed) {
			s = STATE_TABLE[0][0][3];
		} else if (state == 99) {
			s = STATE_TABLE[0][0][0];
		}

		// A landed player always ends on the final pose.
		if (landed) {

			if (s == player.animId)
				return ;
			s = STATE_TABLE[0][0][3];
		}
		player.animId = s;
	}
	@Override public void init(int level, int startY) {

		super.init(level, startY);
	}
	private void initPlayer() {

		rnd = new java.util.Random( speed );
		// The finish sits at 2000 pixels plus 500 per speed level; speed 2 gives 768000, which is
		// 3000 pixels.
		finishLineX = 512000 + 128000 * speed;
		player = new Sprite();

		updatePose();

		Animation anim = getSprite( PLAYER_FLY );
		Hitbox hb = anim.getBox(0);
		player.hitX = hb.x;
		player.hitY = hb.y;
		player.hitWidth = hb.width;
		player.hitHeight = hb.height;
		particleBaseY = player.y;
		buildMenu( owner, 117);
		// Particles need the player and particleBaseY, so they are built before startGame lays out
		// the obstacles.
		createParticles();
		startGame();
	}

	@Override public final int getState()
	{
		return state;
	}
	/**
	 * Drops all scene data and releases resources; clearing loaded lets onCommand(1) rebuild
	 * everything.
	 */
	@Override public final void update() {
		loaded = false;

		rnd = null;

		player = null;

		menu = null;

		particles = null;

		table = null;

		ResourceManager.getInstance().release();
	}
	@Override public final void setPosition(int x, int y, int w, int h) {
		super.setPosition(x, y, w, h);

		startX = -viewWidth / 4;
	}
	/**
	 * Returns a value from 0 to n inclusive, or 0 if n+1 is not positive.
	 */
	private int randomBelow(int n) {
		n++;

		if (n <= 0) return 0;

		n = Math.abs(rnd.nextInt()) % (n);
		return n;
	}
	private int randomRange(int a, int b) {
		// Returns a value from a up to but not including b, so b must exceed a.
		return a + rnd.nextInt(b-a);
	}
	private void setState(Sprite p, int newstate) {
		p.state = newstate;
		p.stateTick = tick;
	}
	/**
	 * Ticks since the sprite's last state change, never negative.
	 */
	private int ticksSince(Sprite p) {
		int age = tick - p.stateTick;
		if (age < 0) age = 0;
		return age;
	}
	private void updateAudio()
	{
		Res.stopAll();

		switch( state )
		{
			case 100:
			Res.playTrack( 53, 1);
			break;

			case 101:Res.playTrack( 50, 1);
			break;

			default:Res.playTrack( 9, 0);
		}
	}

	public final void onCommand(int command) {

		switch (command) {
		case 2:

			// Registers a fixed id list, with -1 for empty slots, that includes every sprite id
			// declared above, then loads it.
			ResourceManager.getInstance().setRequired(new int[] {
					-1, -1, -1, -1, -1, -1, -1, -1,
					-1, -1, -1, -1, -1, -1, -1, -1,
					-1, -1, 65722, 65725, 65731, 65719, -1, -1,
					-1, -1, 65703, 65591, 65615, 65638, 65600, -1,
					65601, 65592, 65598, 65685, 65593, 65596, 65595, 65597,
					65599, 65594, 65645, 65646, 65641, 65643, -1, 65670,
					-1, -1, 65669, -1, 65647, 65639, -1,
			});
			ResourceManager.getInstance().loadRequired();
			break;

		default:
				ResourceManager.getInstance().handleCommand(command);
			break;

		case 1:
			// Builds the scene only once, until update clears loaded.
			if (!loaded) {
				initPlayer();
				reset();
				loaded = true;
			}
			break;
		}
	}

	@Override public void handleKey(int key, int eventKeyReleased) {
		super.handleKey(key, eventKeyReleased);

		// Keys also go to the results menu when one exists.
		if ( TimeDisplay.menu != null)
			TimeDisplay.menu.handleKey(key, eventKeyReleased);
	}
}

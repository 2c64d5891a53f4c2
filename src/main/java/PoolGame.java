/*
 * Runs an 8-ball game against the computer on a MIDP canvas. A thread created by start loads
 * resources over the first 16 frames. After that, each 50 ms frame turns the keys gathered by
 * keyPressed and keyReleased into one update of the current state, then repaints. The table is the
 * shared static objects array; shoot sets the cue ball moving and starts PathSearch's worker,
 * simulate is one physics step, and update replays the rows that search records until endShot
 * applies the rules and starts the next turn. Menus, settings, scores and help share GameUtil's
 * cursor, record and text state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.FullCanvas;

/**
 * The game canvas: loads the game in 16 steps, then runs the menus and a frame of 8-ball against
 * the computer on its own thread.
 */
public class PoolGame extends FullCanvas implements Runnable
{
	/**
	 * State 0 means not started and 1 means loading; start moves 0 to 1, and load sets MENU after
	 * its last step.
	 */
	public static final int MENU = 2, SETTINGS = 3, SCORES = 4, HELP = 5, NAME_ENTRY = 6, GAME_OVER = 7;
	/**
	 * paint draws the table for every state from AIM upwards.
	 */
	public static final int AIM = 10, COMPUTER = 11, SHOT = 13, SHOT_END = 14;

	// key bits of keyState; BIT_LEFT is the one the name entry deletes with
	public static final int BIT_UP = 1, BIT_DOWN = 2, BIT_LEFT = 4, BIT_RIGHT = 8, BIT_FIRE = 16, BIT_SOFT_LEFT = 32, BIT_SOFT_RIGHT = 64;

	// table units are 1/128 pixel
	public static final int MIN_X = 608, MAX_X = 14272, MIN_Y = 608, MAX_Y = 24128, BALL = 1408;
	/**
	 * FRICTION is the speed in table units that a moving ball loses each step, and MAX_STEPS caps
	 * the steps of one shot.
	 */
	public static final int FRICTION = 6, MAX_STEPS = 360, BALL_POINTS = 10, WIN_POINTS = 50;

	public static Dictionary strings;
	public static ResourceLoader resources;
	public static Vehicle cue;
	/**
	 * Volatile because the game thread changes it while the tests' threads poll it.
	 */
	public static volatile int state = 0;
	public static int screenWidth, screenHeight;
	public static Font font;
	/**
	 * Bits of keys held now; keyPressed sets them, and run clears released ones only at the end of
	 * a frame.
	 */
	public static int keyState;
	/**
	 * Frames since the last setState. simulate switches to SHOT_END without resetting it.
	 */
	public static int stateFrames;

	/**
	 * Sixteen slots of 16 ints, slot n at n << 4: [0] is 1 while the ball is on the table, [1] and
	 * [2] are x and y, [3] and [4] are the speed per step, and [5] is the group (0 cue, 1 black, 2
	 * yellow, 3 red). Slot 0 is the cue ball.
	 */
	public static int[] objects = new int[256];
	/**
	 * Six x, y pairs: the four corners and the middles of the two long sides.
	 */
	public static int[] pocketPositions =
	{
		MIN_X, MIN_Y,	MAX_X, MIN_Y,
		MIN_X, (MIN_Y + MAX_Y) / 2,	MAX_X, (MIN_Y + MAX_Y) / 2,
		MIN_X, MAX_Y,	MAX_X, MAX_Y
	};
	/**
	 * The shot vector that nearestAngle turns into a cue angle on the computer's turn.
	 */
	public static int aimX, aimY;
	/**
	 * One quarter turn is 128 units and a full turn 512. sin masks with 4 * quarterAngle - 1, so
	 * the value must stay a power of two, and load step 9 sizes sines from it.
	 */
	public static int quarterAngle = 128;
	/**
	 * Cue direction with 128 as one unit, e.g. angle 0 gives dirY 0 and dirX -128.
	 */
	public static int dirX, dirY;

	public volatile int loadStep = 0;
	public volatile boolean paused = false;
	/**
	 * Per player: 0 while the table is open, 1 when on the black, and 2 or 3 for the group the
	 * player must pot.
	 */
	public int[] playerTypes = new int[2];
	/**
	 * 0 is the human player and 1 is the computer.
	 */
	public int currentPlayer = 0;
	/**
	 * Only the human player's points are added here.
	 */
	public int score = 0;

	private final GameMIDlet midlet;
	/**
	 * run loops only while this still names its own thread, so stop ends the loop after the
	 * current frame.
	 */
	private volatile Thread thread = null;
	private GlyphFont glyphFont;
	private MusicPlayer music;
	PathSearch search;
	private AchievementTracker tracker;
	private String playerId, scoreTableId;
	private int[] sines;
	/**
	 * newKeys collects presses since the last frame; releasedKeys holds back releases until the
	 * frame is over.
	 */
	private volatile int newKeys = 0, releasedKeys = 0;
	/**
	 * drawRow is the recorded row now drawn, shotSteps counts simulate steps while balls move, and
	 * turnFrames counts frames that left or right has been held.
	 */
	private int drawRow = 0, shotSteps = 0, turnFrames = 0;
	/**
	 * charging is true while the power swings before a shot. foul marks a shot that potted the cue
	 * ball; startTurn shows it.
	 */
	private boolean charging = false, foul = false;
	boolean won = false;
	/**
	 * Frames the player has won since the canvas was built; showAchievements reports only when
	 * this is non-zero.
	 */
	int wonFrames = 0;
	/**
	 * Group of the first coloured ball potted in this shot, 0 if none; endShot uses it to assign
	 * groups on an open table.
	 */
	private int firstGroup = 0;
	/**
	 * Balls potted this shot, indexed by group. Index 0 counts the cue ball.
	 */
	private int[] potted = new int[4];
	private String statusText = "";

	// rack order: the black in the middle of the third row, one ball of each group at the back corners
	private static final int[] RACK = { 1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 13, 6, 14, 7, 15 };
	/**
	 * Indexed by playerTypes.
	 */
	private static final int[] GROUP_NAMES = { 0, Dictionary.THE_BLACK, Dictionary.YELLOW, Dictionary.RED };
	/**
	 * Indexed by a slot's group field.
	 */
	private static final int[] BALL_COLORS = { 0xffffff, 0x101010, 0xf0c000, 0xd02020 };

	public PoolGame(GameMIDlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * Only the first call moves state to loading. Later calls after stop make a new thread, and at
	 * the menu they restart the theme.
	 */
	public synchronized void start()
	{
		paused = false;
		if (state == 0)
		{
			state = 1;
		}
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
		if (state == MENU)
		{
			music.playMainTheme();
		}
	}

	/**
	 * music is null when stop runs before load step 2.
	 */
	public synchronized void stop()
	{
		thread = null;
		paused = true;
		if (music != null)
		{
			music.stopMusic();
		}
	}

	/**
	 * Reports achievement "1" only after at least one frame has been won and load step 11 has made
	 * the tracker.
	 */
	public void showAchievements()
	{
		if (wonFrames > 0 && tracker != null)
		{
			ScoreUploader.reportAchievement(playerId, "1");
		}
	}

	/**
	 * Each pass is one frame: one load step or one update, then a synchronous repaint, so paint
	 * never sees a half-done update from this thread.
	 */
	public void run()
	{
		Thread current = Thread.currentThread();
		while (thread == current)
		{
			long t0 = System.currentTimeMillis();
			if (state == 1)
			{
				load();
			}
			else
			{
				// The presses are taken before update runs, so a press arriving during update
				// counts in the next frame.
				int pressed = newKeys;
				newKeys = 0;
				update(pressed);
			}
			stateFrames++;
			repaint();
			serviceRepaints();
			// a key released during the frame still counted as held in it
			keyState &= ~releasedKeys;
			releasedKeys = 0;
			long dt = System.currentTimeMillis() - t0;
			try
			{
				// Pads each frame to 50 ms, about 20 frames a second. It still sleeps 1 ms when
				// the frame ran late.
				Thread.sleep(dt < 50 ? 50 - dt : 1);
			}
			catch (InterruptedException e) {}
		}
	}

	/**
	 * Does one step per frame so that the screen keeps repainting while loading. Steps 12 to 15 do
	 * nothing, and the step that reaches 16 opens the menu.
	 */
	private void load()
	{
		switch (loadStep)
		{
			case 0:
				resources = new ResourceLoader("/chunk.dat");
				break;
			case 1:
				glyphFont = new GlyphFont(this, new String[] {"/font.dat"});
				break;
			case 2:
				music = new MusicPlayer();
				break;
			case 3:
				cue = new Vehicle(this);
				break;
			case 4:
				search = new PathSearch(this, 16);
				break;
			case 5:
				GameUtil.loadSettings();
				// Music is on only for setting 1.
				MusicPlayer.musicEnabled = GameUtil.musicSetting == 1;
				break;
			case 6:
				GameUtil.detectSoftKeys(this);
				break;
			case 7:
				GameUtil.setGameCanvas(this);
				break;
			case 8:
				screenWidth = getWidth();
				screenHeight = getHeight();
				font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				break;
			case 9:
				// Holds one quarter turn, 129 entries from 0 to 128 inclusive; sin mirrors it for
				// the rest.
				sines = new int[quarterAngle + 1];
				for (int i = 0; i <= quarterAngle; i++)
				{
					// Bhaskara's approximation, scaled by 1 << 14
					int p = i * (2 * quarterAngle - i);
					// At most (4 * 16384) << 14 = 2^30, so the int does not overflow. For i = 128:
					// p = 16384 and 2^30 / 65536 = 16384. For i = 64: p = 12288, giving 11565.
					sines[i] = (4 * p << 14) / (5 * quarterAngle * quarterAngle - p);
				}
				break;
			case 10:
				// The top, bottom and row height match the SCORES layout in paint, which is 2 * fh
				// + i * (fh + 8).
				GameUtil.initScoreTable(2 * font.getHeight(), screenHeight - font.getHeight(), font.getHeight() + 8);
				for (int i = 0; i < GameUtil.entryCount && i < GameUtil.scores.length; i++)
				{
					GameUtil.rankScores[i] = GameUtil.scores[i];
					String name = GameUtil.names[i] == null ? "" : GameUtil.names[i];
					for (int j = 0; j < GameUtil.nameLength; j++)
					{
						// Names are padded with spaces or cut to GameUtil.nameLength, so each one
						// fills a fixed slice of nameChars.
						GameUtil.nameChars[i * GameUtil.nameLength + j] = j < name.length() ? name.charAt(j) : ' ';
					}
				}
				break;
			case 11:
				tracker = new AchievementTracker();
				new ScoreReporter(tracker);
				new ScoreUploader(tracker);
				// Any of these properties may be absent. Only those present are passed on, the ids
				// parsed as ints after trimming.
				String gameId = midlet.getAppProperty("Score-Game-Id");
				String password = midlet.getAppProperty("Score-Password");
				playerId = midlet.getAppProperty("Score-Player-Id");
				scoreTableId = midlet.getAppProperty("Score-Table-Id");
				if (gameId != null)
				{
					AchievementTracker.setGameId(Integer.parseInt(gameId.trim()));
				}
				if (playerId != null)
				{
					AchievementTracker.setPlayerId(Integer.parseInt(playerId.trim()));
				}
				if (password != null)
				{
					AchievementTracker.setPassword(password);
				}
				break;
			default:
				break;
		}
		// The step that reaches 16 calls showMenu, which sets MENU, so load is not called again.
		if (++loadStep >= 16)
		{
			showMenu();
		}
	}

	/**
	 * Every state change that should restart frame timing goes through here.
	 */
	private void setState(int newState)
	{
		state = newState;
		stateFrames = 0;
	}

	private void showMenu()
	{
		GameUtil.selectedIndex = 0;
		setState(MENU);
		music.playMainTheme();
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// keys
	///////////////////////////////////////////////////////////////////////////////////////

	private int keyBit(int keyCode)
	{
		// Soft keys are tested first. Digits return 0 before getGameAction, which may map them to
		// directions or fire, so only navigation keys steer. Digits still reach GameUtil through
		// pressedKey.
		if (keyCode == GameUtil.softKeyLeft)
		{
			return BIT_SOFT_LEFT;
		}
		if (keyCode == GameUtil.softKeyRight)
		{
			return BIT_SOFT_RIGHT;
		}
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			return 0;
		}
		switch (getGameAction(keyCode))
		{
			case UP: return BIT_UP;
			case DOWN: return BIT_DOWN;
			case LEFT: return BIT_LEFT;
			case RIGHT: return BIT_RIGHT;
			case FIRE: return BIT_FIRE;
			default: return 0;
		}
	}

	/**
	 * keyState records what is held; newKeys records the press even if the key is released before
	 * the next frame.
	 */
	protected void keyPressed(int keyCode)
	{
		int bit = keyBit(keyCode);
		keyState |= bit;
		newKeys |= bit;
		GameUtil.pressedKey = keyCode;
	}

	/**
	 * Only records the release; run clears the bit after the frame.
	 */
	protected void keyReleased(int keyCode)
	{
		releasedKeys |= keyBit(keyCode);
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// update
	///////////////////////////////////////////////////////////////////////////////////////

	private void update(int pressed)
	{
		// pressed holds the bits first pressed since the last frame, while keyState holds the keys
		// still down.
		switch (state)
		{
			case MENU:
				// Restarts the theme each time it ends, so it loops while on the menu.
				if (music.finished)
				{
					music.playMainTheme();
				}
				// Items: 0 play, 1 settings, 2 scores, 3 help, 4 exit.
				switch (moveCursor(pressed, 5))
				{
					case 0:
						music.stopMusic();
						newFrame();
						break;
					case 1:
						GameUtil.selectedIndex = 0;
						setState(SETTINGS);
						break;
					case 2:
						setState(SCORES);
						break;
					case 3:
						GameUtil.scrollOffset = 0;
						// Uses the width screenWidth - 8 that paint passes to drawHelp, so the
						// line count that limits scrolling matches the drawn lines.
						GameUtil.wrapText(font, font.getHeight(), new StringBuffer(strings.getString(Dictionary.HELP_TEXT)),
							screenWidth - 8, screenHeight - 3 * font.getHeight());
						setState(HELP);
						break;
					case 4:
						midlet.quit();
						break;
					default:
						break;
				}
				break;
			case SETTINGS:
				int item = moveCursor(pressed & (BIT_UP | BIT_DOWN | BIT_FIRE | BIT_SOFT_LEFT | BIT_SOFT_RIGHT), 3);
				// Back is chosen with fire on item 2, or any soft key leaves.
				if (item == 2 || (pressed & (BIT_SOFT_LEFT | BIT_SOFT_RIGHT)) != 0)
				{
					showMenu();
				}
				else if (GameUtil.selectedIndex == 0 && (pressed & (BIT_LEFT | BIT_RIGHT | BIT_FIRE)) != 0)
				{
					// the computer's level, 1 to 5
					GameUtil.levelSetting = (pressed & BIT_LEFT) != 0 ? GameUtil.levelSetting - 1 : GameUtil.levelSetting + 1;
					// Wraps both ways: 5 + 1 becomes 1 and 1 - 1 becomes 5. Fire counts as a step
					// up.
					GameUtil.levelSetting = GameUtil.levelSetting > 5 ? 1 : GameUtil.levelSetting < 1 ? 5 : GameUtil.levelSetting;
					GameUtil.writeIntRecord(1, GameUtil.levelSetting);
				}
				else if (GameUtil.selectedIndex == 1 && (pressed & (BIT_LEFT | BIT_RIGHT | BIT_FIRE)) != 0)
				{
					GameUtil.musicSetting = 1 - GameUtil.musicSetting;
					GameUtil.writeIntRecord(2, GameUtil.musicSetting);
					MusicPlayer.musicEnabled = GameUtil.musicSetting == 1;
					if (MusicPlayer.musicEnabled)
					{
						music.playMainTheme();
					}
					else
					{
						music.stopMusic();
					}
				}
				break;
			case HELP:
				if ((pressed & BIT_UP) != 0 && GameUtil.scrollOffset > 0)
				{
					GameUtil.scrollOffset--;
				}
				// Stops where the last page shows the last line.
				if ((pressed & BIT_DOWN) != 0 && GameUtil.scrollOffset < GameUtil.lineCount - GameUtil.linesPerPage)
				{
					GameUtil.scrollOffset++;
				}
				// fall through: fire or a soft key goes back
			case SCORES:
				if ((pressed & (BIT_FIRE | BIT_SOFT_LEFT | BIT_SOFT_RIGHT)) != 0)
				{
					showMenu();
				}
				break;
			case NAME_ENTRY:
				if ((pressed & (BIT_FIRE | BIT_SOFT_LEFT | BIT_SOFT_RIGHT)) != 0)
				{
					GameUtil.submitScore(score);
					saveScores();
					setState(SCORES);
				}
				break;
			case GAME_OVER:
				// Presses in the first 10 frames, about half a second, are ignored.
				if ((pressed & (BIT_FIRE | BIT_SOFT_LEFT | BIT_SOFT_RIGHT)) != 0 && stateFrames > 10)
				{
					// Name entry is offered only when the score beats the lowest ranked one.
					if (score > GameUtil.rankScores[GameUtil.entryCount - 1])
					{
						GameUtil.restoreSavedName();
						setState(NAME_ENTRY);
					}
					else
					{
						showMenu();
					}
				}
				break;
			case AIM:
				// The right soft key leaves the frame for the menu at once.
				if ((pressed & BIT_SOFT_RIGHT) != 0)
				{
					showMenu();
					break;
				}
				// Each frame moves the power by 6: up while cue.atLimit is set and down otherwise.
				// The charge begins with atLimit true.
				if (charging)
				{
					if (cue.atLimit)
					{
						cue.raisePower(6);
					}
					else
					{
						cue.lowerPower(6);
					}
					// Shoots on a second fire press or once fire is no longer held, so holding
					// fire longer changes the power.
					if ((pressed & BIT_FIRE) != 0 || (keyState & BIT_FIRE) == 0)
					{
						shoot();
					}
				}
				else if ((pressed & BIT_FIRE) != 0)
				{
					// The charge starts from power 9.
					charging = true;
					cue.setPower(9);
					cue.atLimit = true;
				}
				else
				{
					// Holding left or right turns 1 unit a frame for 8 frames, then 4, e.g. 10
					// frames give 8 + 4 + 4 = 16 units, about 11 degrees. A press of up or down
					// turns 1 unit.
					int turn = (keyState & (BIT_LEFT | BIT_RIGHT)) != 0 ? (turnFrames++ < 8 ? 1 : 4) : (pressed & (BIT_UP | BIT_DOWN)) != 0 ? 1 : 0;
					if (turn == 0)
					{
						turnFrames = 0;
					}
					// Left or up turns by a negative step, right or down by a positive one.
					setAngle(cue.getAngle() + ((keyState & BIT_LEFT) != 0 || (pressed & BIT_UP) != 0 ? -turn : turn));
				}
				break;
			case COMPUTER:
				if ((pressed & BIT_SOFT_RIGHT) != 0)
				{
					showMenu();
				}
				else if (stateFrames == 20)
				{
					// The search runs once, 20 frames into the computer's turn, and the shot
					// follows at frame 40. This gives the player time to see the aim.
					try
					{
						search.searchMove(GameUtil.levelSetting);
					}
					catch (ArithmeticException e)
					{
						// An ArithmeticException from the search is treated as no move found.
						search.bestIndex = -1;
					}
					if (search.bestIndex >= 0)
					{
						// Turns the cue to the angle closest to the vector the search left in
						// aimX, aimY.
						setAngle(nearestAngle(aimX, aimY));
					}
					else
					{
						// With no move found, the computer shoots at full power 100 along the
						// current angle.
						cue.setPower(100);
					}
				}
				else if (stateFrames == 40)
				{
					shoot();
				}
				break;
			case SHOT:
			case SHOT_END:
				// Replays one recorded row per frame, so the drawing can lag the simulation.
				if (drawRow < search.rowCount - 1)
				{
					drawRow++;
				}
				else if (state == SHOT)
				{
					// Caught up while the shot is still running, it sets search.pending to ask for
					// more rows.
					search.pending = true;
				}
				else
				{
					// The rules run only once the last row has been drawn.
					endShot();
				}
				break;
			default:
				break;
		}
	}

	/** Moves GameUtil.selectedIndex with up and down; returns the item chosen with fire, or -1. */
	private int moveCursor(int pressed, int items)
	{
		// With both keys in one frame the moves cancel. For 5 items, up from 0 gives (0 + 4) % 5 =
		// 4.
		if ((pressed & BIT_UP) != 0)
		{
			GameUtil.selectedIndex = (GameUtil.selectedIndex + items - 1) % items;
		}
		if ((pressed & BIT_DOWN) != 0)
		{
			GameUtil.selectedIndex = (GameUtil.selectedIndex + 1) % items;
		}
		return (pressed & BIT_FIRE) != 0 ? GameUtil.selectedIndex : -1;
	}

	/**
	 * Writes back every ranked entry, not only the new one.
	 */
	private void saveScores()
	{
		for (int i = 0; i < GameUtil.entryCount && i < GameUtil.scores.length; i++)
		{
			GameUtil.scores[i] = GameUtil.rankScores[i];
			GameUtil.names[i] = new String(GameUtil.nameChars, i * GameUtil.nameLength, GameUtil.nameLength);
			// Score i goes to record 4 + 2i and name i to 5 + 2i, e.g. 4 and 5 for the first.
			// Records 1 and 2 hold level and music.
			GameUtil.writeIntRecord(4 + i + i, GameUtil.scores[i]);
			GameUtil.writeStringRecord(4 + i + i + 1, GameUtil.names[i]);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// the frame
	///////////////////////////////////////////////////////////////////////////////////////

	private int sin(int angle)
	{
		// The mask maps any int, negative ones too, to 0..511, e.g. -1 becomes 511.
		angle &= 4 * quarterAngle - 1;
		if (angle <= quarterAngle)
		{
			return sines[angle];
		}
		// Second quarter: mirrored, so sin(200) = sines[56].
		if (angle <= 2 * quarterAngle)
		{
			return sines[2 * quarterAngle - angle];
		}
		// Second half turn: negated, e.g. sin(384) = -sin(128) = -16384.
		return -sin(angle - 2 * quarterAngle);
	}

	/** Turns the cue; angle 0 aims up the table. The aim's x step is dirY, its y step dirX. */
	void setAngle(int angle)
	{
		// The angle is read back from cue, so the direction follows whatever angle the cue keeps.
		cue.setAngle(angle);
		// Scaling by 1 << 14 and dividing by 128 gives directions of magnitude 128.
		dirY = sin(cue.getAngle()) / 128;
		dirX = -sin(cue.getAngle() + quarterAngle) / 128;
	}

	/**
	 * Tries all 512 angles and keeps the first with the largest dot product between its shot
	 * direction (sin, -cos) and (x, y). For (0, 0) every product is 0, so it returns 0.
	 */
	private int nearestAngle(long x, long y)
	{
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for (int a = 0; a < 4 * quarterAngle; a++)
		{
			// sin returns an int, and it is multiplied by a long here, so the product cannot
			// overflow.
			long dot = sin(a) * x - sin(a + quarterAngle) * y;
			if (dot > bestDot)
			{
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	/**
	 * Clears all 16 slots, racks the 15 balls, places the cue ball and resets groups, score and
	 * foul before the human's first turn.
	 */
	public void newFrame()
	{
		for (int i = 0; i < 256; i++)
		{
			objects[i] = 0;
		}
		int n = 0;
		for (int row = 0; row < 5; row++)
		{
			for (int k = 0; k <= row; k++, n++)
			{
				// RACK[n] is the slot of the ball at the n-th rack place.
				int off = RACK[n] << 4;
				objects[off] = 1;
				// Centre x is 7440 and balls sit 706 units apart, so the centres are 1412 apart,
				// just over BALL.
				objects[off + 1] = (MIN_X + MAX_X) / 2 + (2 * k - row) * (BALL / 2 + 2);
				// Row 0 is the apex at y 6400 and later rows lie toward smaller y. The diagonal
				// neighbours are sqrt(706^2 + 1224^2), about 1413 apart, so no balls overlap at
				// the start.
				objects[off + 2] = 6400 - row * 1224;
				// Slot 8 is the black, slots 1 to 7 are group 2 and slots 9 to 15 are group 3.
				objects[off + 5] = RACK[n] == 8 ? 1 : RACK[n] < 8 ? 2 : 3;
			}
		}
		// The cue ball's group stays 0 from the clearing, so it is drawn white.
		objects[0] = 1;
		placeCueBall();
		playerTypes[0] = playerTypes[1] = 0;
		currentPlayer = 0;
		score = 0;
		foul = false;
		setAngle(0);
		startTurn();
	}

	/** Puts the cue ball on the head spot, or beside it where a ball lies there. */
	private void placeCueBall()
	{
		// The spot is 7440, 18800 with the speed zeroed.
		objects[1] = (MIN_X + MAX_X) / 2;
		objects[2] = 18800;
		objects[3] = objects[4] = 0;
		for (int i = 16; i < 256; i += 16)
		{
			// While a ball on the table lies within BALL of the spot, the cue ball moves BALL + 16
			// to the right and the scan starts again from slot 1.
			if (objects[i] == 1 && PathSearch.distance(objects[1], objects[2], objects[i + 1], objects[i + 2]) < BALL)
			{
				objects[1] += BALL + 16;
				// The loop's i += 16 makes this restart at slot 16.
				i = 0;
			}
		}
	}

	/**
	 * Resets the charge, gives control to the human in AIM or the computer in COMPUTER, and builds
	 * the status line.
	 */
	private void startTurn()
	{
		charging = false;
		// setState resets stateFrames, which the COMPUTER timing at frames 20 and 40 counts from.
		setState(currentPlayer == 0 ? AIM : COMPUTER);
		StringBuffer sb = new StringBuffer();
		if (foul)
		{
			sb.append(strings.getString(Dictionary.FOUL));
		}
		sb.append(strings.getString(currentPlayer == 0 ? Dictionary.YOUR_TURN : Dictionary.COMPUTER_TURN));
		if (playerTypes[currentPlayer] != 0)
		{
			sb.append(" - ").append(strings.getString(GROUP_NAMES[playerTypes[currentPlayer]]));
		}
		// The text ends with a space.
		setStatus(sb.append(' ').toString());
	}

	/**
	 * Also resets GameUtil's scroller to start at x = screenWidth from the first character.
	 */
	private void setStatus(String text)
	{
		statusText = text;
		GameUtil.scrollText = new StringBuffer(text);
		GameUtil.scrollX = screenWidth;
		GameUtil.startChar = GameUtil.endChar = 0;
	}

	/**
	 * Fires the cue ball, clears the per-shot tallies and hands the recording to search's worker.
	 * update then replays it.
	 */
	void shoot()
	{
		charging = false;
		search.loadRows(1);
		// Speed grows with the square root of power, e.g. power 100 gives isqrt(307200) = 554
		// units a step, and power 9 gives 166.
		int speed = (int) isqrtLong(3072L * cue.power);
		// Angle 0 shoots toward smaller y, since x speed uses sin and y speed uses -cos.
		objects[3] = sin(cue.getAngle()) * speed >> 14;
		objects[4] = -sin(cue.getAngle() + quarterAngle) * speed >> 14;
		firstGroup = 0;
		potted[0] = potted[1] = potted[2] = potted[3] = 0;
		drawRow = 0;
		shotSteps = 0;
		search.rowCount = 1;
		setState(SHOT);
		// pending is set before startWorker.
		search.pending = true;
		search.startWorker();
	}

	/** One step of the shot: rolling with friction, collisions, pockets and cushions. */
	public int simulate()
	{
		// moving is decided before collisions, from speeds as they were before friction was
		// applied.
		boolean moving = false;
		for (int i = 0; i < 256; i += 16)
		{
			if (objects[i] != 1)
			{
				continue;
			}
			objects[i + 1] += objects[i + 3];
			objects[i + 2] += objects[i + 4];
			// Speed is the length of the velocity vector.
			long speed = isqrtLong((long) objects[i + 3] * objects[i + 3] + (long) objects[i + 4] * objects[i + 4]);
			if (speed <= FRICTION)
			{
				objects[i + 3] = objects[i + 4] = 0;
			}
			else
			{
				// Takes FRICTION off the length while keeping the direction, e.g. (300, 400) at
				// speed 500 becomes (297, 396).
				objects[i + 3] -= objects[i + 3] * FRICTION / speed;
				objects[i + 4] -= objects[i + 4] * FRICTION / speed;
				moving = true;
			}
		}
		for (int i = 0; i < 256; i += 16)
		{
			// The i < j loop tests each pair once and skips slot i once it is off the table.
			for (int j = i + 16; j < 256 && objects[i] == 1; j += 16)
			{
				if (objects[j] == 1)
				{
					collide(i, j);
				}
			}
		}
		for (int i = 0; i < 256; i += 16)
		{
			if (objects[i] == 1)
			{
				cushionOrPocket(i);
			}
		}
		// shotSteps grows only while balls move. Reaching 360 steps stops every ball.
		if (!moving || ++shotSteps >= MAX_STEPS)
		{
			for (int i = 0; i < 256; i += 16)
			{
				objects[i + 3] = objects[i + 4] = 0;
			}
			state = SHOT_END;
		}
		return 1;
	}

	/** Equal masses: the balls swap the parts of their speeds along the line between them. */
	private void collide(int i, int j)
	{
		long dx = objects[j + 1] - objects[i + 1];
		long dy = objects[j + 2] - objects[i + 2];
		// dist 0 is rejected below, since both divisions use it.
		long dist = isqrtLong(dx * dx + dy * dy);
		if (dist >= BALL || dist == 0)
		{
			return;
		}
		// Unit normal from i to j, scaled by 1024.
		long nx = dx * 1024 / dist;
		long ny = dy * 1024 / dist;
		// Relative speed along the normal. It is positive when the balls approach, e.g. i at vx
		// 500 toward a still j straight to its right gives p = 500, leaving i at 0 and j at 500.
		long p = ((objects[i + 3] - objects[j + 3]) * nx + (objects[i + 4] - objects[j + 4]) * ny) >> 10;
		// Balls already moving apart keep their speeds but are still pushed apart.
		if (p > 0)
		{
			objects[i + 3] -= (int) (p * nx >> 10);
			objects[i + 4] -= (int) (p * ny >> 10);
			objects[j + 3] += (int) (p * nx >> 10);
			objects[j + 4] += (int) (p * ny >> 10);
		}
		// push the balls apart so that they only touch
		long push = (BALL - dist + 1) * 512 / dist;
		// Each ball moves half the overlap plus one, e.g. dist 1400 gives push 3 and a move of 4
		// units each.
		objects[i + 1] -= (int) (dx * push >> 10);
		objects[i + 2] -= (int) (dy * push >> 10);
		objects[j + 1] += (int) (dx * push >> 10);
		objects[j + 2] += (int) (dy * push >> 10);
	}

	/** A ball near a pocket drops; one past a cushion line is mirrored back, keeping its angle, a little slower. */
	private void cushionOrPocket(int i)
	{
		for (int p = 0; p < 12; p += 2)
		{
			// Pockets are tested first, and a potted ball skips the cushion test.
			if (PathSearch.distance(objects[i + 1], objects[i + 2], pocketPositions[p], pocketPositions[p + 1]) < BALL)
			{
				objects[i] = 0;
				objects[i + 3] = objects[i + 4] = 0;
				int group = objects[i + 5];
				// Only a coloured ball, group 2 or 3, sets firstGroup; the cue ball and black do
				// not.
				if (firstGroup == 0 && group > 1)
				{
					firstGroup = group;
				}
				// A potted cue ball lands in potted[0], which endShot treats as a foul.
				potted[group]++;
				music.playPocketTrack();
				return;
			}
		}
		if (objects[i + 1] < MIN_X || objects[i + 1] > MAX_X)
		{
			// Reflects the overshoot back inside, e.g. x 600 becomes 616.
			objects[i + 1] = objects[i + 1] < MIN_X ? 2 * MIN_X - objects[i + 1] : 2 * MAX_X - objects[i + 1];
			// The normal part reverses and both parts lose an eighth, e.g. (-80, 40) becomes (70,
			// 35).
			objects[i + 3] = -objects[i + 3] * 7 / 8;
			objects[i + 4] = objects[i + 4] * 7 / 8;
		}
		if (objects[i + 2] < MIN_Y || objects[i + 2] > MAX_Y)
		{
			objects[i + 2] = objects[i + 2] < MIN_Y ? 2 * MIN_Y - objects[i + 2] : 2 * MAX_Y - objects[i + 2];
			objects[i + 3] = objects[i + 3] * 7 / 8;
			objects[i + 4] = -objects[i + 4] * 7 / 8;
		}
	}

	/** The rules, once the balls have stopped and every row is drawn. */
	private void endShot()
	{
		int other = 1 - currentPlayer;
		// Only a potted cue ball counts as a foul.
		foul = potted[0] > 0;
		// The shooter wins only if on the black and not fouling; otherwise the other side wins,
		// e.g. the computer potting the black while on stripes gives playerWon true.
		if (potted[1] > 0)
		{
			// the black: a win only when the player was on it and made no foul
			endFrame(playerTypes[currentPlayer] == 1 && !foul ? currentPlayer == 0 : currentPlayer != 0);
			return;
		}
		// On an open table the first coloured ball potted decides the groups.
		if (playerTypes[currentPlayer] == 0 && firstGroup != 0)
		{
			playerTypes[currentPlayer] = firstGroup;
			// 5 - firstGroup swaps 2 and 3.
			playerTypes[other] = 5 - firstGroup;
		}
		// A player on the black always gets 0 here, so such a player's turn passes on any shot
		// that does not pot the black.
		int own = playerTypes[currentPlayer] > 1 ? potted[playerTypes[currentPlayer]] : 0;
		if (currentPlayer == 0)
		{
			// 10 points per own ball, for the human player only.
			score += own * BALL_POINTS;
		}
		// Checked for both players after every shot, so clearing a group on any shot puts that
		// player on the black.
		for (int p = 0; p < 2; p++)
		{
			if (playerTypes[p] > 1 && ballsLeft(playerTypes[p]) == 0)
			{
				playerTypes[p] = 1;
			}
		}
		// The cue ball returns to the head spot.
		if (foul)
		{
			objects[0] = 1;
			placeCueBall();
		}
		// The turn passes after a foul or a shot with no own ball. Potting the opponent's balls
		// does not keep it.
		if (foul || own == 0)
		{
			currentPlayer = other;
		}
		startTurn();
	}

	/**
	 * Counts balls of the group still on the table, skipping the cue ball slot.
	 */
	private int ballsLeft(int group)
	{
		int n = 0;
		for (int i = 16; i < 256; i += 16)
		{
			if (objects[i] == 1 && objects[i + 5] == group)
			{
				n++;
			}
		}
		return n;
	}

	/**
	 * Sets the result, adds 50 on a win, sends the score and shows GAME_OVER.
	 */
	private void endFrame(boolean playerWon)
	{
		won = playerWon;
		if (won)
		{
			score += WIN_POINTS;
			wonFrames++;
		}
		setStatus(strings.getString(won ? Dictionary.YOU_WIN : Dictionary.YOU_LOSE));
		// onlineText shows tracker state 2 as sending, and connections are left open in that
		// state.
		if (AchievementTracker.state != 2)
		{
			AchievementTracker.closeConnections();
		}
		// Submitted on a loss too.
		ScoreReporter.submitScore(playerId, score, scoreTableId);
		setState(GAME_OVER);
	}

	/**
	 * Bitwise integer square root, rounded down. bit starts at the highest power of four not above
	 * n. It returns 0 for negative n, e.g. 307200 gives 554.
	 */
	public static long isqrtLong(long n)
	{
		long root = 0;
		long bit = 1L << 62;
		while (bit > n)
		{
			bit >>= 2;
		}
		// Each pass settles one bit of the root.
		while (bit != 0)
		{
			if (n >= root + bit)
			{
				n -= root + bit;
				root = (root >> 1) + bit;
			}
			else
			{
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// paint
	///////////////////////////////////////////////////////////////////////////////////////

	public void paint(Graphics g)
	{
		// Clears the whole screen each frame before drawing the current state.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// The font exists from load step 8; before that only black is drawn.
		if (font == null)
		{
			return;
		}
		g.setFont(font);
		int fh = font.getHeight();
		switch (state)
		{
			case MENU:
				drawMenu(g, new String[] {
					strings.getString(Dictionary.MENU_PLAY), strings.getString(Dictionary.MENU_SETTINGS),
					strings.getString(Dictionary.MENU_SCORES), strings.getString(Dictionary.MENU_HELP),
					strings.getString(Dictionary.MENU_EXIT) });
				break;
			case SETTINGS:
				drawMenu(g, new String[] {
					strings.getString(Dictionary.LEVEL) + ": " + GameUtil.levelSetting,
					strings.getString(Dictionary.MUSIC) + ": " + strings.getString(MusicPlayer.musicEnabled ? Dictionary.ON : Dictionary.OFF),
					strings.getString(Dictionary.BACK) });
				break;
			case SCORES:
				g.setColor(0xffffff);
				g.drawString(strings.getString(Dictionary.MENU_SCORES), screenWidth / 2, fh / 2, Graphics.TOP | Graphics.HCENTER);
				for (int i = 0; i < GameUtil.entryCount; i++)
				{
					int y = 2 * fh + i * (fh + 8);
					g.drawString((i + 1) + ". " + new String(GameUtil.nameChars, i * GameUtil.nameLength, GameUtil.nameLength), 8, y, Graphics.TOP | Graphics.LEFT);
					g.drawString(Integer.toString(GameUtil.rankScores[i]), screenWidth - 8, y, Graphics.TOP | Graphics.RIGHT);
				}
				break;
			case HELP:
				drawHelp(g, strings.getString(Dictionary.HELP_TEXT), screenWidth - 8, fh);
				break;
			case NAME_ENTRY:
				g.setColor(0xffffff);
				g.drawString(strings.getString(Dictionary.ENTER_NAME), screenWidth / 2, screenHeight / 2 - 2 * fh, Graphics.TOP | Graphics.HCENTER);
				GameUtil.drawNameEntry(g, screenWidth, fh);
				break;
			case GAME_OVER:
				g.setColor(0xffffff);
				g.drawString(statusText, screenWidth / 2, screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
				g.drawString(strings.getString(Dictionary.SCORE) + " " + score, screenWidth / 2, screenHeight / 3 + 2 * fh, Graphics.TOP | Graphics.HCENTER);
				g.drawString(onlineText(), screenWidth / 2, screenHeight / 3 + 4 * fh, Graphics.TOP | Graphics.HCENTER);
				break;
			default:
				// Loading and any other state below AIM draw nothing more.
				if (state >= AIM)
				{
					drawTable(g);
				}
				break;
		}
	}

	/**
	 * Tracker state 1 shows the reply, with the error code when lastError is non-zero; 2 is
	 * sending and 3 is no answer; others show the error code.
	 */
	private String onlineText()
	{
		switch (AchievementTracker.state)
		{
			case 1:
				return AchievementTracker.lastError == 0 ? AchievementTracker.responseText
					: strings.getString(Dictionary.ERROR) + " " + AchievementTracker.lastError + " " + AchievementTracker.responseText;
			case 2:
				return strings.getString(Dictionary.SENDING_SCORE);
			case 3:
				return strings.getString(Dictionary.NO_ANSWER);
			default:
				return strings.getString(Dictionary.ERROR) + " " + AchievementTracker.lastError;
		}
	}

	/**
	 * Centres the rows vertically with a green bar behind GameUtil.selectedIndex.
	 */
	private void drawMenu(Graphics g, String[] items)
	{
		int fh = font.getHeight();
		// Each row takes fh + 6 pixels.
		int top = (screenHeight - items.length * (fh + 6)) / 2;
		for (int i = 0; i < items.length; i++)
		{
			if (i == GameUtil.selectedIndex)
			{
				g.setColor(0x006000);
				g.fillRect(16, top + i * (fh + 6) - 2, screenWidth - 32, fh + 4);
			}
			g.setColor(0xffffff);
			g.drawString(items[i], screenWidth / 2, top + i * (fh + 6), Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** Draws the page of the help text at GameUtil.scrollOffset, breaking the lines as GameUtil.wrapText counts them. */
	private void drawHelp(Graphics g, String text, int w, int fh)
	{
		// sp is where the current line starts, lastSpace is the last space that still fitted, and
		// line counts lines from the top of the text.
		int sp = 0, lastSpace = 0, line = 0;
		for (int sc = 0; sc < text.length(); sc++)
		{
			char c = text.charAt(sc);
			// Space and '|' end a word, and '|' also forces a new line.
			if (c != ' ' && c != '|')
			{
				// At the last character the rest is drawn, broken first at the last space if it is
				// too wide.
				if (sc + 1 >= text.length())
				{
					if (font.stringWidth(text.substring(sp, sc)) > w)
					{
						drawHelpLine(g, text, sp, lastSpace, line++, fh);
						sp = lastSpace + 1;
					}
					drawHelpLine(g, text, sp, text.length(), line++, fh);
				}
			}
			else if (font.stringWidth(text.substring(sp, sc)) <= w)
			{
				// When the text so far fits, '|' ends the line there and a space is kept as a
				// break point.
				if (c == '|')
				{
					drawHelpLine(g, text, sp, sc, line++, fh);
					sp = sc + 1;
				}
				else
				{
					lastSpace = sc;
				}
			}
			else
			{
				// When too wide, it breaks at the last fitting space; a '|' here then ends the
				// next line too.
				drawHelpLine(g, text, sp, lastSpace, line++, fh);
				sp = lastSpace + 1;
				if (c == '|')
				{
					drawHelpLine(g, text, sp, sc, line++, fh);
					sp = sc + 1;
				}
			}
		}
	}

	/**
	 * Draws only non-empty lines that fall on the page at GameUtil.scrollOffset.
	 */
	private void drawHelpLine(Graphics g, String text, int from, int to, int line, int fh)
	{
		line -= GameUtil.scrollOffset;
		// from < to skips the empty lines made by adjacent separators.
		if (from < to && line >= 0 && line < GameUtil.linesPerPage)
		{
			g.setColor(0xffffff);
			g.drawString(text.substring(from, to), 4, fh + line * fh, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the cloth, pockets, balls, cue, score and status line.
	 */
	private void drawTable(Graphics g)
	{
		// The cloth is 118 by 195 pixels inside a 5-pixel wooden border. Table units become pixels
		// with >> 7.
		int tableX = (screenWidth - 118) / 2, tableY = 5;
		g.setColor(0x603010);
		g.fillRect(tableX - 5, tableY - 5, 128, 205);
		g.setColor(0x007020);
		g.fillRect(tableX, tableY, 118, 195);
		g.setColor(0);
		for (int p = 0; p < 12; p += 2)
		{
			// Pockets are 14-pixel circles centred on pocketPositions.
			g.fillArc(tableX + (pocketPositions[p] >> 7) - 7, tableY + (pocketPositions[p + 1] >> 7) - 7, 14, 14, 0, 360);
		}
		// During a shot the balls come from search's recorded row at drawRow, not from objects.
		boolean rows = state == SHOT || state == SHOT_END;
		for (int n = 0; n < 16; n++)
		{
			// Row r keeps ball n at index 16 * r + n.
			int on = rows ? search.kinds[16 * drawRow + n] : objects[n << 4];
			if (on != 1)
			{
				continue;
			}
			int x = tableX + ((rows ? search.positionsX[16 * drawRow + n] : objects[(n << 4) + 1]) >> 7);
			int y = tableY + ((rows ? search.positionsY[16 * drawRow + n] : objects[(n << 4) + 2]) >> 7);
			// Colour comes from the live group field, which does not change during a shot.
			g.setColor(BALL_COLORS[objects[(n << 4) + 5]]);
			g.fillArc(x - 5, y - 5, 11, 11, 0, 360);
			g.setColor(0x808080);
			g.drawArc(x - 5, y - 5, 10, 10, 0, 360);
		}
		if (state == AIM || state == COMPUTER)
		{
			// The cue is drawn only while aiming, drawn back by power / 10 during a charge.
			cue.place(charging ? cue.power / 10 : 0, tableX + (objects[1] >> 7), tableY + (objects[2] >> 7));
			g.setColor(0xe0c080);
			g.drawLine(cue.posX, cue.posY, cue.leftX, cue.leftY);
			g.setColor(0x804020);
			g.drawLine(cue.leftX, cue.leftY, cue.rightX, cue.rightY);
		}
		glyphFont.drawText(g, Integer.toString(score), 1, 2, 0, 0, 1);
		// Sets the baseline GameUtil's scroller draws on.
		GameUtil.textY = screenHeight - font.getHeight() - 1;
		// Text wider than the screen scrolls; shorter text is centred.
		if (font.stringWidth(statusText) > screenWidth)
		{
			GameUtil.drawScrollingText(g, font, -1, screenWidth);
		}
		else
		{
			g.setColor(0xffffff);
			g.drawString(statusText, screenWidth / 2, GameUtil.textY, Graphics.TOP | Graphics.HCENTER);
		}
	}
}

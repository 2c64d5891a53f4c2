/*
 * Drives the screens by simulated key presses. Settings are written to records and read back, and
 * the music players change state across menu, settings and play. A ranking score gets a multi-tap
 * name, and help scrolling is clamped to the wrapped text.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class ScreensTest
{
	private static final int UP = -1, DOWN = -2, RIGHT = -4;

	@Test
	public void settingsSurviveARestart() throws Exception
	{
		Emulator.choose(1);
		assertEquals(PoolGame.SETTINGS, PoolGame.state);
		Emulator.press(RIGHT, 60);
		Emulator.press(DOWN, 60);
		Emulator.press(Emulator.FIRE, 60);
		assertFalse(MusicPlayer.musicEnabled);
		// Overwrites the in-memory values, so the asserts below pass only if loadSettings reads
		// the records.
		GameUtil.levelSetting = GameUtil.musicSetting = -1;
		GameUtil.loadSettings();
		assertEquals(3, GameUtil.levelSetting);
		assertEquals(0, GameUtil.musicSetting);
		assertEquals(1, GameUtil.thirdSetting);
		// Writes records 1 and 2 back and reloads them, so the change made here does not carry
		// into other tests.
		GameUtil.writeIntRecord(1, 2);
		GameUtil.writeIntRecord(2, 1);
		GameUtil.loadSettings();
		MusicPlayer.musicEnabled = true;
	}

	/** The MusicPlayer's player in the given slot: 0 the main theme, 1 the pocket track. */
	private static Player player(int slot) throws Exception
	{
		// Reads the canvas's private music field and MusicPlayer's private players array by
		// reflection.
		java.lang.reflect.Field music = PoolGame.class.getDeclaredField("music"), players = MusicPlayer.class.getDeclaredField("players");
		music.setAccessible(true);
		players.setAccessible(true);
		return ((Player[]) players.get(music.get(Emulator.midlet().gameCanvas)))[slot];
	}

	@Test
	public void theThemePlaysOnTheMenuAsSetAndAPotStartsThePocketTrack() throws Exception
	{
		Player theme = player(0), pocket = player(1);
		// a frame left at once: Play stops the music, the menu starts the theme again
		Emulator.choose(0);
		Emulator.toMenu();
		// The theme's state is polled for up to two seconds rather than asserted at once.
		assertTrue(Emulator.waitFor(() -> theme.getState() == Player.STARTED, 2000));
		Emulator.choose(1);
		// DOWN then FIRE turns the music setting off, stopping the theme; FIRE again turns it on.
		Emulator.press(DOWN, 60);
		Emulator.press(Emulator.FIRE, 60);
		assertNotEquals(Player.STARTED, theme.getState());
		Emulator.press(Emulator.FIRE, 60);
		assertEquals(Player.STARTED, theme.getState());
		Emulator.frame(0, 608, 10000, 1, 608, 3000, 9, 12000, 20000);
		assertNotEquals(Player.STARTED, theme.getState());
		Emulator.shoot(1000);
		assertEquals(Player.STARTED, pocket.getState());
	}

	@Test
	public void aRankingScoreIsNamedByMultiTapAndKept() throws Exception
	{
		PoolGame game = Emulator.onTheBlack();
		// With 95 before the win, the 50 posted for a won frame gives 145, which outranks the 100
		// that moves to second.
		game.score = 95;
		Emulator.shoot(1000);
		assertTrue(game.won);
		// FIRE is pressed only once the game-over state has run for more than 12 frames.
		Emulator.waitFor(() -> PoolGame.stateFrames > 12, 2000);
		Emulator.press(Emulator.FIRE, 60);
		assertEquals(PoolGame.NAME_ENTRY, PoolGame.state);
		// A, D and G, each left to time out, then G deleted
		for (int key = '2'; key <= '4'; key++)
		{
			Emulator.press(key, 60);
			Thread.sleep(1200);
		}
		Emulator.press(Emulator.LEFT, 60);
		Emulator.press(Emulator.FIRE, 60);
		assertEquals(PoolGame.SCORES, PoolGame.state);
		assertEquals(145, GameUtil.rankScores[0]);
		// The name is padded with spaces to five characters: the two letters kept, then three
		// blanks.
		assertEquals("AD   ", new String(GameUtil.nameChars, 0, GameUtil.nameLength));
		assertEquals(100, GameUtil.rankScores[1]);
		GameUtil.loadSettings();
		assertEquals(145, GameUtil.scores[0]);
		assertEquals("AD   ", GameUtil.names[0]);
		assertEquals(100, GameUtil.scores[1]);
	}

	@Test
	public void aScoreThatDoesNotRankAsksForNoName() throws Exception
	{
		PoolGame game = Emulator.frame(0, 608, 10000, 8, 608, 3000, 1, 7000, 12000);
		Emulator.shoot(1000);
		assertFalse(game.won);
		Emulator.waitFor(() -> PoolGame.stateFrames > 12, 2000);
		Emulator.press(Emulator.FIRE, 60);
		assertEquals(PoolGame.MENU, PoolGame.state);
	}

	@Test
	public void helpScrollsWithinTheWrappedLines() throws Exception
	{
		Emulator.choose(3);
		assertEquals(PoolGame.HELP, PoolGame.state);
		int lineHeight = PoolGame.font.getHeight();
		assertEquals((PoolGame.screenHeight - 3 * lineHeight) / lineHeight, GameUtil.linesPerPage);
		// The furthest scroll offset is the number of lines beyond the first page: for example, 20
		// wrapped lines with 8 per page give 12.
		int pages = GameUtil.lineCount - GameUtil.linesPerPage;
		assertTrue(pages > 0);
		Emulator.press(UP, 30);
		assertEquals(0, GameUtil.scrollOffset);
		// One press more than needed checks that the offset stops at the last page.
		for (int i = 0; i <= pages; i++)
		{
			Emulator.press(DOWN, 30);
		}
		assertEquals(pages, GameUtil.scrollOffset);
		Emulator.press(UP, 30);
		assertEquals(pages - 1, GameUtil.scrollOffset);
	}
}

/*
 * Starts the MIDlet and checks that loading ends at step 16 with the menu, the cue and the strings
 * ready. Also checks that pausing stops the frame counter until startApp resumes it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void loadingReachesTheMenu() throws Exception
	{
		GameMIDlet midlet = Emulator.midlet();
		assertEquals(16, midlet.gameCanvas.loadStep);
		assertTrue(Emulator.waitFor(() -> PoolGame.state == PoolGame.MENU, 5000));
		assertNotNull(PoolGame.cue);
		assertEquals("Play", PoolGame.strings.getString(Dictionary.MENU_PLAY));
	}

	@Test
	public void pauseHoldsTheGameAndResumeGoesOn() throws Exception
	{
		GameMIDlet midlet = Emulator.midlet();
		Emulator.toMenu();
		midlet.pauseApp();
		assertTrue(midlet.gameCanvas.paused);
		// The first sleep lets a frame already under way finish before the count is taken.
		Thread.sleep(150);
		int frames = PoolGame.stateFrames;
		Thread.sleep(300);
		assertEquals(frames, PoolGame.stateFrames);
		midlet.startApp();
		assertFalse(midlet.gameCanvas.paused);
		assertTrue(Emulator.waitFor(() -> PoolGame.stateFrames > frames + 3, 2000));
	}
}

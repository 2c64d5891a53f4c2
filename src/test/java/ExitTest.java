/*
 * Wins a frame, waits for the reply to settle, then chooses menu entry 4. The canvas must pause,
 * its frame counter must stop, and an achievement request must follow.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitFromTheMenuStopsTheGameAndReportsAFrameWon() throws Exception
	{
		PoolGame game = Emulator.onTheBlack();
		Emulator.shoot(1000);
		assertTrue(game.won);
		assertTrue(Emulator.waitFor(() -> AchievementTracker.state == 1, 5000));
		int sent = Emulator.requests.size();
		GameMIDlet midlet = Emulator.choose(4);
		assertTrue(midlet.gameCanvas.paused);
		// The count is unchanged after 200 ms, so no frame ran.
		int frames = PoolGame.stateFrames;
		Thread.sleep(200);
		assertEquals(frames, PoolGame.stateFrames);
		assertEquals("pid=42&aid=1&gid=7&cid=42&cpw=secret&rxv=22&req=ach", Emulator.requestAfter(sent));
	}
}

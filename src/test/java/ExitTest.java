import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitFromTheMenuStopsTheGame() throws Exception
	{
		GameMIDlet midlet = Emulator.choose(4);
		assertTrue(midlet.gameCanvas.paused);
		int frames = PoolGame.stateFrames;
		Thread.sleep(200);
		assertEquals(frames, PoolGame.stateFrames);
	}
}

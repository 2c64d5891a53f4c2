import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void loadingReachesTheMenu() throws Exception
	{
		GameMIDlet midlet = Emulator.midlet();
		assertEquals(PoolGame.MENU, PoolGame.state);
		assertEquals(16, midlet.gameCanvas.loadStep);
		assertNotNull(PoolGame.resources);
		assertEquals("Play", PoolGame.strings.getString(Dictionary.LINE_1));
		for (int k = 48; k < 58; k++) System.out.println(k + " -> " + midlet.gameCanvas.getGameAction(k));
		for (int k = -10; k < 0; k++) try { System.out.println(k + " -> " + midlet.gameCanvas.getGameAction(k)); } catch (Exception e) { System.out.println(k + " " + e); }
		System.out.println(PoolGame.screenWidth + "x" + PoolGame.screenHeight + " font " + PoolGame.font.getHeight() + " entries " + GameUtil.entryCount);
	}
}

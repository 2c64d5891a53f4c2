import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest
{
	@Test
	public void straightShotPotsTheBallAndKeepsTheTurn() throws Exception
	{
		PoolGame game = Emulator.frame(0, 608, 10000, 1, 608, 3000, 2, 7000, 12000, 9, 12000, 20000);
		Emulator.shoot(1000);
		assertEquals(0, PoolGame.objects[1 << 4]);
		assertEquals(PoolGame.AIM, PoolGame.state);
		assertEquals(0, game.currentPlayer);
		// the first ball potted gives its group to the player, the other group to the computer
		assertEquals(2, game.playerTypes[0]);
		assertEquals(3, game.playerTypes[1]);
		assertEquals(PoolGame.BALL_POINTS, game.score);
	}

	@Test
	public void pottingTheCueBallIsAFoul() throws Exception
	{
		PoolGame game = Emulator.frame(0, 608, 5000, 1, 7000, 12000, 9, 12000, 20000);
		Emulator.shoot(300);
		assertEquals(PoolGame.COMPUTER, PoolGame.state);
		assertEquals(1, game.currentPlayer);
		assertEquals(1, PoolGame.objects[0]);
		assertEquals((PoolGame.MIN_X + PoolGame.MAX_X) / 2, PoolGame.objects[1]);
		assertEquals(0, game.playerTypes[0]);
	}

	@Test
	public void theBlackBeforeItsTimeLoses() throws Exception
	{
		PoolGame game = Emulator.frame(0, 608, 10000, 8, 608, 3000, 1, 7000, 12000, 9, 12000, 20000);
		Emulator.shoot(1000);
		assertEquals(PoolGame.GAME_OVER, PoolGame.state);
		assertFalse(game.won);
	}

	@Test
	public void theBlackWhenOnItWins() throws Exception
	{
		PoolGame game = Emulator.onTheBlack();
		Emulator.shoot(1000);
		assertEquals(PoolGame.GAME_OVER, PoolGame.state);
		assertTrue(game.won);
		assertEquals(PoolGame.WIN_POINTS, game.score);
	}

	@Test
	public void theComputerFindsAShotAndPlaysIt() throws Exception
	{
		// the player fouls; the computer, from the head spot, has ball 9 straight in front of the bottom-left pocket
		PoolGame game = Emulator.frame(0, 608, 5000, 9, 4024, 21464, 1, 12000, 5000, 2, 12000, 8000);
		Emulator.shoot(300);
		assertEquals(PoolGame.COMPUTER, PoolGame.state);
		assertTrue(Emulator.waitFor(() -> PoolGame.state == PoolGame.SHOT, 5000));
		assertEquals(9, game.search.bestIndex);
		Emulator.waitFor(() -> PoolGame.state != PoolGame.SHOT && PoolGame.state != PoolGame.SHOT_END, 30000);
		assertEquals(0, PoolGame.objects[9 << 4]);
		assertEquals(2, game.playerTypes[0]);
		// its group cleared, the computer is on the black
		assertEquals(1, game.playerTypes[1]);
	}

	@Test
	public void theSearchPlaysAHelperBallOntoATargetItCannotReach() throws Exception
	{
		// ball 2 stands between the cue ball and ball 1, which is in front of the bottom-right pocket
		PoolGame game = Emulator.frame(0, 6880, 14236, 1, 11880, 21736, 2, 8880, 17736);
		game.playerTypes[0] = 2;
		game.search.searchMove(3);
		assertEquals(1, game.search.bestIndex);
		assertEquals(1, PathSearch.shotKind);
		// aimed at the ghost ball that sends ball 2 onto ball 1
		long toHelper = PathSearch.distance(PoolGame.objects[1] + PoolGame.aimX, PoolGame.objects[2] + PoolGame.aimY, 8880, 17736);
		assertTrue(Math.abs(toHelper - PoolGame.BALL) < 20);
	}

	@Test
	public void aBankOffTheLeftCushionAcrossTheSidePocketIsNotSafe() throws Exception
	{
		Emulator.frame(0, 2000, 14784);
		// the way to a ghost ball mirrored across the left cushion meets it at y 13392, in the side pocket's mouth
		assertFalse(PathSearch.isSafeSpot(-1000, 11784));
	}

	@Test
	public void theCueBallBouncesOffTheTopCushion() throws Exception
	{
		PoolGame game = Emulator.frame(0, 7440, 12000, 1, 12000, 20000);
		Emulator.shoot(1000);
		int top = Integer.MAX_VALUE;
		for (int r = 0; r < game.search.rowCount; r++)
		{
			assertEquals(7440, game.search.positionsX[16 * r]);
			top = Math.min(top, game.search.positionsY[16 * r]);
		}
		assertTrue(top >= PoolGame.MIN_Y && top < PoolGame.MIN_Y + 1000);
		assertTrue(PoolGame.objects[2] > top + 4000);
	}
}

/*
 * Checks online reporting through the emulator's request log and canned reply. A won frame posts
 * its score form. A negative player id sends nothing and sets error 101. A reply's three-digit
 * code and its text land in lastError and responseText.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OnlineTest
{
	@Test
	public void aFinishedFramePostsTheScore() throws Exception
	{
		// The reply is a code, a space, then the text that responseText must end up holding.
		Emulator.reply = "000 rank 1 of 1";
		PoolGame game = Emulator.onTheBlack();
		int sent = Emulator.requests.size();
		Emulator.shoot(1000);
		assertEquals(PoolGame.GAME_OVER, PoolGame.state);
		assertEquals("pid=42&score=50&scp=3&gid=7&cid=42&cpw=secret&rxv=22&req=scoreadd", Emulator.requestAfter(sent));
		assertTrue(Emulator.waitFor(() -> AchievementTracker.state == 1, 5000));
		assertEquals(0, AchievementTracker.lastError);
		assertEquals("rank 1 of 1", AchievementTracker.responseText);
	}

	@Test
	public void withoutAPlayerIdNothingIsSent() throws Exception
	{
		Emulator.midlet();
		// Waits until the tracker leaves state 2 before the request count is taken.
		Emulator.waitFor(() -> AchievementTracker.state != 2, 5000);
		int sent = Emulator.requests.size();
		AchievementTracker.setPlayerId(-99);
		try
		{
			ScoreReporter.submitScore("42", 10, "3");
			assertEquals(101, AchievementTracker.lastError);
			Thread.sleep(300);
			assertEquals(sent, Emulator.requests.size());
		}
		finally
		{
			AchievementTracker.setPlayerId(42);
		}
	}

	@Test
	public void aReplyCodeAndTextAreParsed() throws Exception
	{
		Emulator.midlet();
		Emulator.waitFor(() -> AchievementTracker.state != 2, 5000);
		Emulator.reply = "105 wrong password";
		try
		{
			ScoreReporter.submitScore("42", 10, "3");
			assertTrue(Emulator.waitFor(() -> AchievementTracker.state == 1, 5000));
			assertEquals(105, AchievementTracker.lastError);
			assertEquals("wrong password", AchievementTracker.responseText);
		}
		finally
		{
			// Puts back a reply with code 000 so later tests see success.
			Emulator.reply = "000 rank 1";
		}
	}
}

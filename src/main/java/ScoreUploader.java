/**
 * Reports an achievement through the AchievementTracker stored by the one-argument constructor,
 * sending "pid=…&aid=…" as request "ach", type 7.
 */
public class ScoreUploader
{
	private static AchievementTracker serverConnection;
	
	public ScoreUploader(){}
	public ScoreUploader(AchievementTracker _server)
	{
		serverConnection = _server;
	}
	
	public static void reportAchievement(String player_id, String achievement_id)
	{
		String pid, aid, request;
		pid = "pid="+player_id;
		aid = "&aid="+achievement_id;
		request=pid+aid;
		serverConnection.sendRequest(request, "ach", 7);
	}
	
}

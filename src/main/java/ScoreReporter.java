/**
 * Builds a pid, score and scp query string and sends it as a scoreadd request through the client
 * that the constructor stores statically.
 */
public class ScoreReporter
{
  private static AchievementTracker statsClient;
  private static int reportCount = 0;
  
  public ScoreReporter() {}
  
  public ScoreReporter(AchievementTracker client)
  {
    ScoreReporter.statsClient = client;
  }
  
  public static void submitScore(String pid, int score, String scid)
  {
    String reqStr = "pid=" + pid + "&score=" + score + "&scp=" + scid;
    
    statsClient.sendRequest(reqStr, "scoreadd", 1);
  }
}

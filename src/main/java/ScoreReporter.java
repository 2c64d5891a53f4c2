public class ScoreReporter
{
  private static AchievementTracker statsClient;
  private static int reportCount = 0;
  
  public ScoreReporter() {}
  
  public ScoreReporter(AchievementTracker client)
  {
    ScoreReporter.statsClient = client;
  }
  
  /**
   * Builds "pid=<pid>&score=<score>&scp=<scid>" and sends it under "scoreadd" through the static
   * client, which the last constructed instance with a client set.
   */
  public static void submitScore(String pid, int score, String scid)
  {
    String reqStr = "";
    reqStr = new StringBuffer().append(reqStr).append("pid=").append(pid).toString();
    reqStr = new StringBuffer().append(reqStr).append("&score=").append(Integer.toString(score)).toString();
    reqStr = new StringBuffer().append(reqStr).append("&scp=").append(scid).toString();
    
    statsClient.sendRequest(reqStr, "scoreadd", 1);
  }
}

/*
 * Reports an achievement by building a pid/aid parameter string and passing it, with request name
 * "ach" and type 7, to the sender set by the one-argument constructor.
 */
package unnamed;

public class AchievementReporter {

    private static HttpRequestThread requestSender;

    public AchievementReporter() {
    }

    public AchievementReporter(final HttpRequestThread sender) {
        AchievementReporter.requestSender = sender;
    }

    public static void submitAchievement(final String playerId, final String achievementId) {
        String params = "pid=" + playerId;
        params = params + "&aid=" + achievementId;
        AchievementReporter.requestSender.sendRequest(params, "ach", 7);
    }
    
}

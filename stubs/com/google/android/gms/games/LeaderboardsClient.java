// Stand-in for Play Games' LeaderboardsClient: each leaderboard keeps every player's best score in memory.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    /** Leaderboard id to player id to best score. */
    private static final Map<String, Map<String, Long>> BOARDS = new HashMap<>();

    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (BOARDS) {
            // Keeps the highest score even for a leaderboard where lower is better. The map is
            // shared by every client in the process, unlike Play Games, which stores scores on its
            // server.
            BOARDS.computeIfAbsent(leaderboardId, id -> new HashMap<>()).merge(account.getId(), score, Math::max);
        }
    }

    /** The best scores, highest first, at most maxResults of them. */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int collection, int maxResults) {
        List<LeaderboardScore> top = new ArrayList<>();
        synchronized (BOARDS) {
            // span and collection are ignored here. Play Games filters the results by time span
            // and by public or friends collection.
            BOARDS.getOrDefault(leaderboardId, new HashMap<>()).values().stream()
                    .sorted((a, b) -> Long.compare(b, a)).limit(maxResults).forEach(score -> top.add(() -> score));
        }
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(top))));
    }

    /** The signed-in player's score, or null before any is submitted. */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int collection) {
        Long score;
        synchronized (BOARDS) {
            score = BOARDS.getOrDefault(leaderboardId, new HashMap<>()).get(account.getId());
        }
        return Tasks.forResult(new AnnotatedData<>(score == null ? null : (LeaderboardScore) () -> score));
    }
}

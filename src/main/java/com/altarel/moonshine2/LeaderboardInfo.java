/*
 * A plain holder for one leaderboard row (rank, username, score and a loaded flag), set through
 * the setters and read directly by same-package code.
 */
package com.altarel.moonshine2;

/** One leaderboard row, as ScoreoidBridge.loadLeaderboard fills it. */
public class LeaderboardInfo {
    int rank;
    String username;
    int score;
    int loaded;

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setLoaded(int loaded) {
        this.loaded = loaded;
    }
}

/*
 * Copies the Scoreoid key, game id and base URL from the manifest's application meta-data into
 * ScoreoidBridge's statics and hands itself to all three bridges, so it must be created before any
 * bridge call. Afterwards the scoreoid callbacks store each result or error message in fields that
 * other threads poll.
 */
package com.altarel.moonshine2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The start: sets every static the bridges read, then keeps what ScoreoidBridge's callbacks hear. The
 * callbacks run on the GL thread.
 */
public class Moonshine extends Activity {
    /**
     * Written by the callbacks and read from other threads, hence volatile; a reader that waits on
     * one field may still see old values in the others until that callback returns.
     */
    volatile String uniqueID;
    volatile String username;
    volatile int score;
    volatile int rank;
    volatile ArrayList<LeaderboardInfo> leaderboard;
    volatile String errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A key missing from the meta-data gives null from getString, leaving that bridge
            // field null.
            Bundle settings = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            ScoreoidBridge.apiKey = settings.getString("scoreoid_api_key");
            ScoreoidBridge.gameId = settings.getString("scoreoid_game_id");
            ScoreoidBridge.baseUrl = settings.getString("scoreoid_base_url");
        } catch (PackageManager.NameNotFoundException excep) {
            // Looking up this app's own package is not expected to fail, so the checked exception
            // is rethrown unchecked.
            throw new IllegalStateException(excep);
        }
        // A later Moonshine replaces the activity these bridges hold.
        ScoreoidBridge.activity = this;
        UrlXBridge.activity = this;
        UrbanAirshipXBridge.context = this;
    }

    public void scoreoidUserCreateSuccess(String _uniqueID, String _username, int _score) {
        uniqueID = _uniqueID;
        username = _username;
        score = _score;
    }

    public void scoreoidUserCreateError(String message) {
        errorMessage = message;
    }

    public void scoreoidUserDeleteSuccess() {
        uniqueID = null;
        username = null;
        score = 0;
    }

    public void scoreoidUserDeleteError(String message) {
        errorMessage = message;
    }

    public void scoreoidUserRankLoaded(int _rank, int _score) {
        rank = _rank;
        score = _score;
    }

    public void scoreoidLeaderboardLoaded(ArrayList<LeaderboardInfo> info) {
        leaderboard = info;
    }
}

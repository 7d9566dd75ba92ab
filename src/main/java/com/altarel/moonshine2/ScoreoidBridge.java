/*
 * Sends player and leaderboard requests to a score web service and passes the results back to the
 * game activity. Each method builds a new AsyncHttpClient and posts form fields to baseUrl plus an
 * endpoint path. Every request also carries the shared api_key, game_id and response=JSON fields,
 * and the method returns at once. The reply arrives later on a callback, where Jackson parses the
 * JSON. Results meant for the game are wrapped in Runnables and queued on the Cocos2d-x GL surface
 * view, which runs them against the static activity. submitScore and loadUserRank share the
 * locally saved scoreoid_score integer: submitScore writes it and loadUserRank reads it.
 */
package com.altarel.moonshine2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class ScoreoidBridge {
    public static String apiKey;
    public static String gameId;
    public static String baseUrl;
    /**
     * This field and the three strings above must be set before any method here runs. The strings
     * are read when a request is built, and activity is read when a queued result runs.
     */
    public static Moonshine activity;

    static void createUser(String _uniqueID, String _username, int _score) {
        final int finalScore = _score;

        final String uniqueID = _uniqueID;
        // The username is lowercased for the request and for the success callback, so the game
        // gets back the same name that was sent.
        final String username = _username.toLowerCase();

        AsyncHttpClient client = new AsyncHttpClient();
        String url = baseUrl + "/v1/createScore";

        RequestParams params = new RequestParams();

        params.put("api_key", apiKey);
        params.put("game_id", gameId);
        params.put("response", "JSON");
        params.put("username", username);
        params.put("unique_id", uniqueID);
        params.put("password", uniqueID);
        params.put("score", "" + finalScore);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                ObjectMapper mapper = new ObjectMapper();

                try {
                    // Jackson reads a JSON object as a Map. A body that is not an object, or is
                    // malformed, throws here and is reported as the generic "Oops" error. A body
                    // with neither a success nor an error key produces no callback at all.
                    Map<String, Object> feedResponse = (Map<String, Object>) mapper.readValue(response, Object.class);

                    if (feedResponse.containsKey("success")) {
                        // queueEvent runs the callback on the Cocos2d-x GL thread instead of the
                        // HTTP callback thread.
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                ScoreoidBridge.activity.scoreoidUserCreateSuccess(uniqueID, username, finalScore);
                            }
                        });
                    } else if (feedResponse.containsKey("error")) {
                        String message = feedResponse.get("error").toString();

                        // Only this one server message, compared case-insensitively, is replaced
                        // with a player-facing explanation. Every other error text is passed
                        // through unchanged.
                        if (message.equalsIgnoreCase("The unique ID does not match the player")) {
                            message = "This username is already used by another player or device";
                        }

                        // A local captured by the anonymous Runnable must be final or effectively
                        // final, and message may be reassigned above, so a final copy is needed.
                        final String finalMessage = message;

                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                ScoreoidBridge.activity.scoreoidUserCreateError(finalMessage);
                            }
                        });
                    }

                } catch (Exception excep) {
                    excep.printStackTrace();

                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            ScoreoidBridge.activity.scoreoidUserCreateError("Oops! There was an error.");
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Network or HTTP failures get a shorter text than parse failures, so the game can
                // tell the two cases apart.
                error.printStackTrace();

                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ScoreoidBridge.activity.scoreoidUserCreateError("There was an error.");
                    }
                });
            }
        });
    }

    static void deleteUser(String _uniqueID, String _username) {
        final String username = _username.toLowerCase();
        final String uniqueID = _uniqueID;

        AsyncHttpClient client = new AsyncHttpClient();
        String url = baseUrl + "/v1/deletePlayer";

        RequestParams params = new RequestParams();

        params.put("api_key", apiKey);
        params.put("game_id", gameId);
        params.put("response", "JSON");
        params.put("username", username);
        params.put("unique_id", uniqueID);
        params.put("password", uniqueID);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                ObjectMapper mapper = new ObjectMapper();

                try {
                    Map<String, Object> feedResponse = (Map<String, Object>) mapper.readValue(response, Object.class);

                    if (feedResponse.containsKey("success")) {
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                ScoreoidBridge.activity.scoreoidUserDeleteSuccess();
                            }
                        });
                    } else if (feedResponse.containsKey("error")) {
                        String message = feedResponse.get("error").toString();

                        // a player that is already gone counts as deleted
                        if (message.equalsIgnoreCase("Player not found")) {
                            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    ScoreoidBridge.activity.scoreoidUserDeleteSuccess();
                                }
                            });
                        } else {
                            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    ScoreoidBridge.activity.scoreoidUserDeleteError(message);
                                }
                            });
                        }
                    }

                } catch (Exception excep) {
                    excep.printStackTrace();

                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            ScoreoidBridge.activity.scoreoidUserDeleteError("Oops! There was an error.");
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // As in createUser, a network failure yields a fixed text, while a parse failure
                // yields the "Oops" text.
                error.printStackTrace();

                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ScoreoidBridge.activity.scoreoidUserDeleteError("There was an error.");
                    }
                });
            }
        });
    }

    static void loadUserRank(String _username) {
        // Only the username is sent; a rank lookup needs no unique ID.
        final String username = _username.toLowerCase();

        final AsyncHttpClient client = new AsyncHttpClient();
        String url = baseUrl + "/v1/getPlayerRank";

        RequestParams params = new RequestParams();

        params.put("api_key", apiKey);
        params.put("game_id", gameId);
        params.put("response", "JSON");
        params.put("username", username);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                ObjectMapper mapper = new ObjectMapper();

                try {
                    Map<String, Object> feedResponse = (Map<String, Object>) mapper.readValue(response, Object.class);

                    // The callback fires only when the reply has a rank key. Error replies, parse
                    // failures and network failures are just logged, so the game gets no notice of
                    // them.
                    if (feedResponse.containsKey("rank")) {
                        // The cast expects Jackson to have read rank as a JSON integer, which
                        // gives an Integer for values in int range. A quoted or fractional rank
                        // throws ClassCastException and is swallowed by the catch.
                        final int rank = (Integer) feedResponse.get("rank");

                        // The score is not taken from the reply. It comes from the locally saved
                        // scoreoid_score that submitScore writes, and falls back to 0 if that key
                        // has never been written.
                        final int score = Cocos2dxHelper.getIntegerForKey("scoreoid_score", 0);

                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                ScoreoidBridge.activity.scoreoidUserRankLoaded(rank, score);
                            }
                        });
                    }

                } catch (Exception excep) {
                    excep.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                error.printStackTrace();
            }
        });
    }

    /**
     * _new decides what goes in the score field: the full total for a first submission, otherwise
     * just the increment. For example, with _increment 30 and _score 150, a new player sends 150
     * and an existing one sends 30. In both cases 150 is saved locally on success.
     */
    static void submitScore(String _uniqueID, String _username, int _increment, int _score, boolean _new) {

        final String uniqueID = _uniqueID;
        final String username = _username.toLowerCase();
        final int finalScore = _score;

        AsyncHttpClient client = new AsyncHttpClient();
        String url = baseUrl + "/v1/incrementScore";

        RequestParams params = new RequestParams();

        params.put("api_key", apiKey);
        params.put("game_id", gameId);
        params.put("response", "JSON");
        params.put("username", username);
        params.put("unique_id", uniqueID);

        if (_new) {
            params.put("score", "" + finalScore);
        } else {
            params.put("score", "" + _increment);
        }

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                ObjectMapper mapper = new ObjectMapper();

                try {
                    Map<String, Object> feedResponse = (Map<String, Object>) mapper.readValue(response, Object.class);

                    // Any reply with a score key counts as success and saves the full total, not
                    // the increment, for loadUserRank to report. The value the server returns is
                    // not used, and nothing is reported back to the game.
                    if (feedResponse.containsKey("score")) {
                        Cocos2dxHelper.setIntegerForKey("scoreoid_score", finalScore);
                    }

                } catch (Exception excep) {
                    excep.printStackTrace();

                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                error.printStackTrace();
            }
        });
    }

    static void loadLeaderboard() {

        final AsyncHttpClient client = new AsyncHttpClient();
        String url = baseUrl + "/v1/getBestScores";

        RequestParams params = new RequestParams();

        params.put("api_key", apiKey);
        params.put("game_id", gameId);
        params.put("response", "JSON");
        // Asks for the best scores ordered by score, highest first, with the limit value sent as
        // written.
        params.put("order_by", "score");
        params.put("order", "desc");
        params.put("limit", "1,10");

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                ObjectMapper mapper = new ObjectMapper();


                try {
                    // Unlike the other calls, this reply is read as a JSON array whose elements
                    // must each hold Player and Score objects. If the body is not an array, or any
                    // element lacks those objects, the exception discards the whole list and no
                    // callback fires.
                    ArrayList<Map<String, Object>> feedResponse = (ArrayList<Map<String, Object>>) mapper.readValue(response, Object.class);

                    final ArrayList<LeaderboardInfo> info = new ArrayList<LeaderboardInfo>();

                    for (int i = 0; i < feedResponse.size(); i++) {
                        Map<String, Object> data = feedResponse.get(i);
                        Map<String, Object> player = (Map<String, Object>) data.get("Player");
                        Map<String, Object> score = (Map<String, Object>) data.get("Score");

                        LeaderboardInfo userInfo = new LeaderboardInfo();

                        // Calling toString and then parseInt accepts the score whether the JSON
                        // holds it as an integer or as a digit string.
                        userInfo.setScore(Integer.parseInt(score.get("score").toString()));
                        userInfo.setUsername(player.get("username").toString());
                        // Rank comes from the entry's position in the reply, starting at 1. It
                        // matches the real standing only if the server returns entries in the
                        // requested descending order.
                        userInfo.setRank(i + 1);
                        userInfo.setLoaded(1);

                        info.add(userInfo);
                    }

                    // The list is handed over once, after every entry has parsed, so the game
                    // never sees a partial leaderboard.
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            ScoreoidBridge.activity.scoreoidLeaderboardLoaded(info);
                        }
                    });

                } catch (Exception excep) {
                    excep.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Network failures are only logged, and the game gets no leaderboard callback.
                error.printStackTrace();
            }
        });
    }
}

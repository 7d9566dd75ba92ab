/*
 * Drives ScoreoidBridge end to end against ScoreoidServer on loopback, with each bridge call
 * queued on the single GL thread. Each test launches a fresh Moonshine and points baseUrl at the
 * server. It then polls the activity's volatile fields, or the helper's stored score, until a
 * callback has written them. await bounds that wait, and by queuing a marker behind the callback
 * it ensures the callback has finished before anything is asserted.
 */
package com.altarel.moonshine2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scoreoid.ScoreoidServer;

/**
 * ScoreoidBridge against the replacement Scoreoid server, called as the game calls it: from
 * the GL thread, once Moonshine has started.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreoidBridgeTest {
    private ScoreoidServer server;
    private Moonshine activity;

    @Before
    public void launchAgainstTheReplacementServer() throws IOException {
        server = new ScoreoidServer();
        activity = MoonshineStartTest.launch();
        // Must come after launch, because onCreate sets baseUrl from the manifest and would
        // overwrite an earlier assignment.
        ScoreoidBridge.baseUrl = server.url();
    }

    @After
    public void stopTheServer() {
        server.stop();
    }

    private static void onGlThread(Runnable call) {
        // The GL view's one thread runs queued calls in order, so a call queued after another
        // starts only once that one has returned.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(call);
    }

    /** Waits for a result, then for the GL thread's callback that gave it to end. */
    private static void await(BooleanSupplier result) throws InterruptedException {
        // Polls every 10 ms for up to 10 s, so a result that never comes fails the test instead of
        // hanging it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!result.getAsBoolean()) {
            assertTrue("no result in time", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        // A result can show before its callback has set the other fields
        // (scoreoidUserCreateSuccess sets uniqueID before username and score). This marker is
        // queued behind that callback on the ordered GL thread, so it counts down only after the
        // callback returns. The latch wait itself has no timeout.
        CountDownLatch callbackDone = new CountDownLatch(1);
        onGlThread(callbackDone::countDown);
        callbackDone.await();
    }

    private void createPlayer(String uniqueID, String username, int score) throws InterruptedException {
        onGlThread(() -> ScoreoidBridge.createUser(uniqueID, username, score));
        // Waits on uniqueID, the first field the create callback sets; an error reply leaves it
        // unset and ends in the timeout failure.
        await(() -> uniqueID.equals(activity.uniqueID));
    }

    private void loadLeaderboard() throws InterruptedException {
        // Cleared first so await sees the list from this load, not one left by an earlier call.
        activity.leaderboard = null;
        onGlThread(ScoreoidBridge::loadLeaderboard);
        await(() -> activity.leaderboard != null);
    }

    @Test
    public void createUserStoresTheLowercasedPlayerAndRefusesANameTakenByAnotherDevice() throws InterruptedException {
        createPlayer("device-1", "Alice", 120);
        // The player comes back lowercased, "Alice" as "alice".
        assertEquals("alice", activity.username);
        assertEquals(120, activity.score);

        // The same name in other case from another device reaches the existing player. The
        // server's reply there is "The unique ID does not match the player", so the expected text
        // is the bridge's own wording.
        onGlThread(() -> ScoreoidBridge.createUser("device-2", "ALICE", 5));
        await(() -> activity.errorMessage != null);
        assertEquals("This username is already used by another player or device", activity.errorMessage);
    }

    @Test
    public void deleteUserDropsThePlayerAndCountsOneAlreadyGoneAsDeleted() throws InterruptedException {
        createPlayer("device-1", "Bob", 10);
        // Wrong device: the server's mismatch message comes through unchanged and the player
        // stays.
        onGlThread(() -> ScoreoidBridge.deleteUser("device-2", "Bob"));
        await(() -> activity.errorMessage != null);
        assertEquals("The unique ID or password does not match the player", activity.errorMessage);
        assertEquals("bob", activity.username);

        onGlThread(() -> ScoreoidBridge.deleteUser("device-1", "Bob"));
        // errorMessage is still set from the failed delete, so only username turning null marks
        // the success callback.
        await(() -> activity.username == null);

        createPlayer("device-3", "Carol", 20);
        // Bob is already removed, so the server answers "Player not found". The bridge still
        // reports success, which clears Carol's username.
        onGlThread(() -> ScoreoidBridge.deleteUser("device-3", "Bob"));
        await(() -> activity.username == null);
    }

    @Test
    public void submitScoreAddsTheIncrementOrTheNewScoreAndStoresTheScore() throws InterruptedException {
        // Reset first so the waits below see only values this test stores.
        Cocos2dxHelper.setIntegerForKey("scoreoid_score", 0);
        createPlayer("device-1", "Dave", 100);

        // Trace: the server score 100 plus the increment 50 gives 150, and the stored score is the
        // fourth argument, 150.
        onGlThread(() -> ScoreoidBridge.submitScore("device-1", "Dave", 50, 150, false));
        await(() -> Cocos2dxHelper.getIntegerForKey("scoreoid_score", 0) == 150);
        // With true, the new score is what gets added: 150 + 500 = 650 on the server, while the
        // stored score becomes 500.
        onGlThread(() -> ScoreoidBridge.submitScore("device-1", "Dave", 50, 500, true));
        await(() -> Cocos2dxHelper.getIntegerForKey("scoreoid_score", 0) == 500);

        loadLeaderboard();
        // Dave is the only player, so row 0 holds the server's total.
        assertEquals(650, activity.leaderboard.get(0).score);
    }

    @Test
    public void loadUserRankGivesTheServersRankAndTheStoredScore() throws InterruptedException {
        createPlayer("device-1", "Erin", 300);
        createPlayer("device-2", "Frank", 200);
        createPlayer("device-3", "Gina", 100);
        // Deliberately unlike Frank's server score of 200, so the expected 199 shows that the
        // callback's score comes from this stored value.
        Cocos2dxHelper.setIntegerForKey("scoreoid_score", 199);

        // Only Erin's 300 beats Frank's 200, so the server answers 1 + 1 = 2; "FRANK" still finds
        // "frank". rank starts at 0 and the server never answers below 1, so rank != 0 marks the
        // reply.
        onGlThread(() -> ScoreoidBridge.loadUserRank("FRANK"));
        await(() -> activity.rank != 0);
        assertEquals(2, activity.rank);
        assertEquals(199, activity.score);
    }

    @Test
    public void loadLeaderboardGivesTheBestTenBestFirst() throws InterruptedException {
        for (int i = 1; i <= 12; i++) {
            // Scores run from 10 to 120: twelve players, two more than the rows expected.
            createPlayer("device-" + i, "Player" + i, i * 10);
        }

        loadLeaderboard();
        assertEquals(10, activity.leaderboard.size());
        // Row i holds player 12 - i, so row 0 is player12 with 120 and row 9 is player3 with 30,
        // each marked loaded with 1.
        for (int i = 0; i < 10; i++) {
            LeaderboardInfo row = activity.leaderboard.get(i);
            assertEquals(i + 1, row.rank);
            assertEquals("player" + (12 - i), row.username);
            assertEquals((12 - i) * 10, row.score);
            assertEquals(1, row.loaded);
        }
    }

    @Test
    public void aReplyThatIsNotJsonAndATransportFailureGiveTheirOwnErrors() throws IOException, InterruptedException {
        // Answers every path with an HTML page and status 200, so the transport works but the body
        // is not JSON.
        HttpServer notJson = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notJson.createContext("/", exchange -> {
            byte[] page = "<html>Not here</html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        notJson.start();
        ScoreoidBridge.baseUrl = "http://127.0.0.1:" + notJson.getAddress().getPort();
        onGlThread(() -> ScoreoidBridge.createUser("device-1", "Hal", 1));
        await(() -> activity.errorMessage != null);
        assertEquals("Oops! There was an error.", activity.errorMessage);

        // Stopped at once, so the next request to that port cannot connect. errorMessage is
        // cleared so that await waits for the new error, which has its own shorter text.
        notJson.stop(0);
        activity.errorMessage = null;
        onGlThread(() -> ScoreoidBridge.deleteUser("device-1", "Hal"));
        await(() -> activity.errorMessage != null);
        assertEquals("There was an error.", activity.errorMessage);
    }
}

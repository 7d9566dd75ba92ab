/*
 * Stand-in for the cocos2d-x engine's GL view, which is not part of this repository: it has only the
 * members the bridges call. queueEvent runs the queued events in order on one GL thread of its own, as
 * the engine's would.
 */
package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView {
    private static final Cocos2dxGLSurfaceView instance = new Cocos2dxGLSurfaceView();

    /**
     * A plain single thread runs events here with no GL context, unlike GLSurfaceView's rendering
     * thread.
     */
    private final ExecutorService glThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    public static Cocos2dxGLSurfaceView getInstance() {
        return instance;
    }

    public void queueEvent(Runnable event) {
        glThread.execute(event);
    }
}

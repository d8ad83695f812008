/*
 * Holds one shared GameWindowManager behind a singleton, so the activity it remembers is shared
 * too.
 */
package com.welnevia;

/**
 * The SDK's entry point for its windows.
 */
public class Sdk {
    private static final Sdk instance = new Sdk();
    private final GameWindowManager gameWindowManager = new GameWindowManager();

    public static Sdk getInstance() {
        return instance;
    }

    public GameWindowManager getGameWindowManager() {
        return gameWindowManager;
    }
}

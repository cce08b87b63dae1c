package com.lanveria.customer.service.main;

/**
 * Where the chat screen is in its life: RESUMED (3) while the user has it in front. Only then are
 * the agent's messages taken as seen, so acked and stored.
 */
public class GameStatus {

	public static final int PAUSED = 2;
	public static final int RESUMED = 3;

	private static int gameStatus = PAUSED;

	public static int getGameStatus() {
		return gameStatus;
	}

	public static void setGameStatus(int status) {
		gameStatus = status;
	}
}

package com.lanveria.texas.poker.pay;

/**
 * Stand-in for the game's pay screens, which are not part of this repository: only the index at
 * which the pay view sits in the game's contain view.
 */
public class PayManager {

	public static int mPayViewIndex = 1;
}

/*
 * Keeps the game's fixed texts in one static array, and callers read them by position through
 * getStrings. Titles, menu labels, messages, two character sets and long help texts sit side by
 * side. The empty and single-space entries take positions of their own, so removing one shifts
 * every later index.
 */
package unnamed;

public final class TextTable {
    
	/**
	 * The private constructor prevents instances, so all access is static.
	 */
	private TextTable() {
	}
	
	public static final String[] getStrings()
	{
        // Returns the array itself, not a copy, so an element that one caller overwrites changes
        // what every later caller reads.
        return strings;
	}
	

	/**
	 * An entry's position is its key: getStrings()[5] is the digit string and getStrings()[15] is
	 * "SCORE:", so inserting anywhere but the end moves every later index. Several labels end in
	 * padding spaces that are part of the text. The two character strings each hold 40 characters
	 * in five groups of eight and end with the same two characters. The second is written as
	 * Unicode escapes, which keeps the source ASCII. The long help texts are joined from literals
	 * at compile time, and "\n" separates their paragraphs.
	 */
	private static String[] strings = 
	{
		" ",
		"IKARI WARRIORS",
		"IKARI",
		"IKARI!",
		"XX",
		"0123456789",
		"(c)1986-2003,",
		"Acme Studios /",
		"Brightfield Co.",
		"publisher.example",
		"(P)1987-2003,",
		"Falcon Media Co.",
		"developer.example",
		"contact@developer.example",
		"Harbor Soft Co.",
		"SCORE:",
		"LOADING DATA",
		"LEVEL   ",
		"PLAY LEVEL   ",
		"SELECT LEVEL",
		"OPTIONS",
		"EXIT",
		"<INPUT MODE   >",
		"HI-SCORE:",
		"HI:",
		"<CLASSIC GAME>",
		"<REVISED GAME>",
		"CLASSIC GAME",
		"REVISED GAME",
		"<LEVEL   >",
		"BEST SCORE:",
		"PREVIOUS SCORE:",
		"WELL DONE!",
		"COMPLETED",
		"REPLAY LEVEL   ",
		"SAVE LEVEL   ",
		"MAIN MENU",
		"<SFX ON>",
		"<SFX OFF>",
		"CLEAR DATA",
		"SAVE OPTIONS",
		"GAME OVER",
		"YOUR SCORE:",
		"GAME PAUSED",
		"DATA SAVED",
		"DATA CLEARED",
		"HELP",
		"ABOUT",
		"HI-SCORES",
		"ARE YOU SURE?",
		"YES",
		"NO",
		"CHEATS ACTIVE,",
		"NO DATA WILL",
		"BACK",
		"END GAME",
		"CLEAR CHEATS",
		"IN",
		"GAME OPTIONS",
		"OK",
		"CLEAR CLASSIC",
		"CLEAR REVISED",
		"GAME DATA",
		"CANCEL",
		"DONE",
		"SELECT",
		"ENTER NAME",
		"CLEAR",
		"SAVE",
		"CONGRATULATIONS!",
		"YOU HAVE RESCUED",
		"COLONEL COOKE",
		"AND RECEIVED",
		"&^0,000 POINTS.",
		"CONTINUE TO",
		"FIGHT HARD AND",
		"BRING FREEDOM TO",
		"THE PEOPLE YOU",
		"PROTECT.",
		" ",
		" ",
		"BE SAVED",
		"SYSTEM ERROR",
		"DATA LOAD ERROR",
		"MEMORY ERROR",
		"SAVE GAME ERROR",
		"Published by",
		"Developed by",
		"PAUSE",
		"BACKGROUND",
		"HOW TO PLAY",
		"TIPS",
		">",
		"<",
		"< >",		
		"<VFX ON>",
		"<VFX OFF>",
		"ABCDE123FGHIJ456KLMNO789PQRST-.0UVWXYZ<^",
		"\u00C0\u00C1\u00C2\u00C4\u00C3\u00C5\u00DF\u00C7\u00C8\u00C9\u00CA\u00CB\u00D0?!#\u00CC\u00CD\u00CE\u00CF\u00D1\u00BF\u00A1*\u00D2\u00D3\u00D4\u00D6\u00D5\u00D8&@\u00D9\u00DA\u00DB\u00DC\u00DD:<^",

		"Colonel Cooke - C.I.F. US Forces in Central America - has been seized by a band of revolutionaries and held captive in his own headquarters." + "\nBefore his final capture, he relayed a mayday which you and your buddies" +   " picked up. Your plane crash-lands in the jungle some distance from the headquarters.\nYou are deep in guerilla territory. On all sides gather trained marksmen and combateers," +   " determined to stop you.\nIt soon becomes apparent that you lack the supplies to win, " +   "but win through you must. Ambush enemy tanks and use them yourself.\nCollect fuel and " +   "grenades left by the enemy as they retreat. Show no mercy, for you are the Ikari Warrior." + "\n",

		"",
		"",
		"",
		"",	
		
		"Press RIGHT, LEFT, UP or DOWN on the D-Pad to move to the right, to the " +   "left, forward or backward. Press right softkey to pause the game." + "\nTo rotate and fire, first choose an input mode from the options menu." + "\n\nIn mode A press 7 to fire gun, 4 to turn counter-clockwise and 5 for " +   "clockwise. Press 8 to throw a grenade or to enter or leave a nearby tank." + "\n\nIn mode B press 9 to fire gun, 5 to turn counter-clockwise and 6 for " +   "clockwise. Press 8 to throw a grenade or to enter or leave a nearby tank." + "\n",
		
	
		"",
		"",
		
		"Ikari Warrior (or his tank) fires his weapons in the direction he is facing," + " rather than the direction he is moving in.\nAt the start of every level, Ikari Warrior" +   " will be temporarily invulnerable and his head will flash to indicate this." + "\nThe ammunition supplies are limited and need replenishing. And also the " +   "tank's fuel supplies are limited and need replenishing.\nFailure to refuel causes " +   "the tank to grind to a halt and to explode from over-heating.\nDestroying " +   "buildings may reveal secret hordes of fuel or ammunition which can be collected." + "\nHits by enemy grenades and artillery fire will damage the tank - causing it to " +   "smoke, slow down and eventually explode.\nWhen they are eliminated, the enemy " +   "soldiers with red or green berets may drop pick-ups.\nThe 'A' pick-up gives " +   "mega bullets, the 'R' pick-up mega grenades and the 'K' pick-up eliminates all " +   "enemy soldiers.\nIf you choose the 'Revised Game' in the options menu, you can " +   "collect each of the I  K  A  R  I pick-ups to get an extra life.\nAlso, for the 'Revised Game' " +   "only, collecting the 'I' pick-up gives temporary invulnerability." + "\n",

		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		""
	};


}

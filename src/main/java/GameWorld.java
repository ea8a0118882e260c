/**
 * Simulates a side-scrolling stage: up to 30 entities whose fields are bit-packed into entityData,
 * byte-coded behaviour scripts that drive them, per-area spawn lists, and the player's numeric
 * state machine with camera, collision and damage. bind or attach must supply the subsystems
 * first. initAnimations indexes the scripts once, and enterLevel builds the field layout through
 * resetEntities before loadAreaSprites loads sprites and sizes spawnedEntries. updateEntities
 * spawns visible entries, then moves, animates and scripts each slot. updatePlayer samples
 * terrain, runs the current state and calls checkHit, which fires handleTrigger for touched
 * entities; removed-entry flags live in the static spawn arrays until resetSpawnFlags.
 */
public final class GameWorld {
	public GameCore game;
	public SpriteScreen screen;
	public GameCanvasController input;
	public MapRenderer tileMap;
	public MenuScreen menu;
	public GameEngine random;
	/**
	 * Bit shift of each of the 52 field numbers within its word; resetEntities fills it together
	 * with bitMasks and bitOffsets. Before that every mask is 0, so getEntityField reads 0 and
	 * setEntityField changes nothing.
	 */
	public int[] bitShifts = new int[52];
	/**
	 * Mask applied after the shift: -1 marks a field that fills a whole int and keeps its sign,
	 * 255 a byte, 15 a nibble and 1 a single flag bit.
	 */
	public int[] bitMasks = new int[52];
	/**
	 * Index of the word, within a slot's 41 ints, that holds each field; several fields share a
	 * word, such as 18, 19, 20 and 40, which are the four bytes of word 14.
	 */
	public int[] bitOffsets = new int[52];
	// 30 entity slots of 41 ints each; fields are packed through bitOffsets, bitShifts and bitMasks
	public int[] entityData = new int[1230];
	public int activeCount;
	/**
	 * Written by advanceAnimation and read right after it by checkScriptTriggers for mode 59, so
	 * it only describes the slot animated last.
	 */
	public boolean animationEnded;
	/**
	 * Indexed by entity type; loadAreaSprites marks each type the current area spawns, and nothing
	 * in this class clears an entry.
	 */
	public boolean[] collected = new boolean[46];
	/**
	 * Rows of type, hit points and damage, built by the constructor and searched by tableLookup.
	 */
	public short[] typeStats;
	/**
	 * Image base name per entity type, with index 0 null. loadEntitySprites appends the part
	 * number for parts 1 to 3, so part 2 of type 2 loads "dog2".
	 */
	public static final String spriteNames[];
	// Behaviour scripts per entity type: 127,label opens a block, 127,127 ends the type
	public static final byte animationScript[] = {
			50, 127, 0, 80, 1, 127, 112, 67, 114, 48, 0, 2, 1, 57, 8, 113,
			127, 113, 1, 6, 20, 1, 113, 48, 2, 4, 1, 127, 114, 1, 16, 50,
			1, 114, 48, 2, 4, 1, 52, 115, 127, 115, 81, 127, 127, 1, 80, 0,
			127, 112, 67, 113, 49, 2, 114, 34, 10, 1, 5, 48, 0, 4, 1, 56,
			12, 112, 127, 113, 1, 10, 48, 5, 2, 1, 61, 40, 112, 127, 114, 1,
			14, 48, 4, 1, 1, 56, 1, 112, 127, 127, 2, 80, 1, 127, 112, 67,
			114, 53, 80, 113, 48, 0, 4, 1, 1, 23, 30, 4, 112, 127, 113, 68,
			-47, 48, 4, 1, 1, 1, 11, 18, 56, 4, 112, 127, 114, 1, 16, 55,
			1, 114, 48, 0, 4, 1, 52, 115, 127, 115, 81, 127, 127, 3, 80, 0,
			127, 112, 67, 113, 49, 3, 114, 34, 11, 1, 5, 48, 0, 4, 1, 56,
			16, 112, 127, 113, 1, 10, 48, 5, 3, 1, 61, 40, 112, 127, 114, 1,
			14, 48, 4, 1, 1, 56, 4, 112, 127, 127, 4, 80, 0, 127, 112, 67,
			113, 49, 3, 114, 34, 8, 1, 5, 48, 0, 4, 1, 56, 10, 112, 127,
			113, 1, 10, 48, 5, 2, 1, 61, 40, 112, 127, 114, 1, 14, 48, 4,
			1, 1, 56, 4, 112, 127, 127, 5, 80, 0, 127, 112, 67, 113, 49, 6,
			114, 54, 12, 34, 14, 1, 5, 48, 1, 3, 1, 56, 3, 112, 127, 113,
			1, 10, 48, 6, 2, 1, 127, 114, 1, 14, 48, 0, 1, 1, 56, 1,
			115, 127, 115, 1, 5, 48, 4, 2, 2, 59, 112, 127, 127, 6, 127, 112,
			1, 10, 127, 127, 7, 127, 112, 1, 10, 48, 0, 1, 1, 127, 127, 8,
			127, 112, 67, 113, 34, 0, 1, 17, 2, 25, 48, 2, 4, 1, 127, 113,
			1, 16, 50, 1, 113, 48, 2, 4, 1, 52, 114, 127, 114, 81, 127, 127,
			9, 127, 112, 67, 113, 34, 0, 1, 17, 2, 26, 48, 0, 4, 1, 68,
			-47, 127, 113, 1, 16, 65, 1, 113, 48, 0, 4, 1, 52, 114, 127, 114,
			81, 127, 127, 10, 80, 0, 127, 112, 67, 113, 49, 4, 114, 34, 11, 1,
			1, 48, 0, 4, 1, 56, 4, 112, 127, 113, 1, 10, 48, 6, 3, 1,
			61, 40, 112, 127, 114, 1, 5, 48, 4, 2, 1, 59, 115, 127, 115, 56,
			2, 112, 127, 127, 11, 80, 0, 127, 112, 67, 113, 49, 6, 114, 34, 12,
			1, 5, 48, 0, 4, 1, 56, 4, 112, 127, 113, 1, 10, 48, 6, 2,
			1, 61, 40, 112, 127, 114, 1, 14, 48, 4, 1, 1, 56, 1, 115, 127,
			115, 34, 15, 1, 5, 48, 4, 2, 1, 56, 2, 112, 127, 127, 12, 80,
			0, 127, 112, 67, 113, 49, 3, 114, 34, 12, 1, 5, 48, 0, 4, 1,
			56, 4, 112, 127, 113, 1, 10, 48, 5, 3, 1, 61, 40, 112, 127, 114,
			1, 14, 48, 4, 1, 1, 56, 4, 112, 127, 127, 13, 80, 0, 127, 112,
			67, 113, 49, 3, 114, 34, 7, 1, 5, 48, 0, 4, 1, 56, 4, 112,
			127, 113, 1, 10, 48, 5, 2, 1, 61, 40, 112, 127, 114, 1, 5, 48,
			4, 1, 1, 56, 2, 112, 127, 127, 14, 80, 0, 127, 112, 67, 113, 49,
			3, 114, 34, 10, 1, 5, 48, 0, 4, 1, 56, 4, 112, 127, 113, 1,
			10, 48, 5, 2, 1, 61, 40, 112, 127, 114, 1, 14, 48, 4, 1, 1,
			56, 2, 112, 127, 127, 15, 80, 0, 127, 112, 67, 113, 49, 3, 114, 34,
			10, 1, 1, 48, 0, 4, 1, 56, 4, 112, 127, 113, 1, 10, 48, 5,
			2, 1, 61, 40, 112, 127, 114, 1, 14, 48, 4, 1, 1, 56, 3, 112,
			127, 127, 16, 80, 0, 127, 112, 67, 113, 49, 3, 114, 54, 14, 34, 9,
			1, 5, 48, 0, 4, 1, 68, -48, 56, 4, 112, 127, 113, 1, 10, 48,
			5, 3, 1, 127, 114, 1, 14, 48, 4, 1, 1, 56, 4, 112, 127, 127,
			17, 127, 112, 1, 10, 127, 127, 18, 127, 112, 48, 0, 4, 1, 1, 10,
			127, 127, 19, 127, 112, 1, 10, 48, 0, 1, 1, 127, 127, 20, 127, 112,
			67, 115, 1, 15, 32, 8, 113, 48, 0, 4, 3, 127, 113, 53, 16, 112,
			1, 10, 56, 1, 114, 127, 114, 1, 11, 15, 51, 112, 127, 115, 1, 16,
			127, 5, 52, 116, 127, 116, 81, 127, 127, 21, 127, 112, 1, 9, 34, 24,
			35, -25, 52, 127, 127, 22, 80, 0, 127, 112, 67, 113, 49, 6, 114, 34,
			16, 1, 5, 48, 0, 4, 1, 56, 3, 112, 127, 113, 1, 10, 48, 5,
			2, 1, 61, 40, 112, 127, 114, 1, 14, 48, 4, 1, 1, 56, 1, 112,
			127, 127, 23, 127, 112, 48, 0, 3, 2, 35, -5, 59, 113, 127, 113, 81,
			127, 127, 24, 127, 112, 48, 0, 3, 2, 59, 113, 127, 113, 81, 127, 127,
			25, 127, 112, 1, 10, 127, 127, 26, 127, 112, 1, 10, 48, 0, 4, 1,
			127, 127, 27, 127, 112, 1, 10, 48, 0, 5, 1, 1, 10, 127, 127, 28,
			127, 112, 1, 10, 48, 0, 5, 1, 127, 127, 29, 127, 112, 1, 10, 48,
			0, 5, 1, 127, 127, 30, 127, 112, 1, 10, 48, 0, 5, 1, 127, 127,
			31, 80, 0, 127, 112, 67, 113, 49, 3, 114, 34, 14, 1, 1, 48, 0,
			4, 1, 56, 4, 112, 127, 113, 1, 10, 48, 5, 2, 1, 61, 40, 112,
			127, 114, 1, 14, 48, 4, 1, 1, 56, 4, 112, 127, 127, 32, 127, 112,
			34, -1, 1, 1, 48, 0, 1, 1, 60, 113, 127, 113, 1, 10, 48, 0,
			1, 1, 127, 127, 33, 127, 112, 1, 10, 48, 0, 1, 1, 127, 127, 34,
			80, 0, 127, 112, 1, 10, 48, 0, 1, 1, 57, 4, 114, 127, 113, 1,
			10, 48, 4, 2, 2, 59, 112, 127, 114, 34, -13, 1, 4, 48, 0, 4,
			1, 56, 20, 112, 127, 127, 35, 127, 112, 1, 10, 48, 0, 1, 1, 127,
			127, 36, 127, 112, 1, 10, 48, 0, 1, 1, 127, 127, 37, 127, 112, 1,
			10, 48, 0, 3, 2, 127, 127, 38, 127, 112, 1, 10, 48, 0, 3, 2,
			127, 127, 39, 127, 112, 1, 10, 48, 0, 1, 1, 127, 127, 40, 127, 112,
			1, 10, 48, 0, 3, 3, 127, 127, 41, 127, 112, 1, 10, 48, 0, 3,
			3, 127, 127, 42, 80, 0, 127, 112, 67, 113, 49, 6, 114, 34, 12, 1,
			5, 48, 0, 5, 1, 56, 4, 112, 127, 113, 1, 10, 48, 8, 2, 1,
			61, 40, 112, 127, 114, 1, 14, 48, 5, 1, 1, 56, 1, 115, 127, 115,
			34, 15, 1, 5, 48, 5, 3, 1, 59, 112, 127, 127, 43, 127, 112, 1,
			10, 48, 0, 5, 1, 1, 10, 127, 127 };
	/**
	 * Maps an entity type to its block in animationScript: type t uses block t − 1 for t from 1 to
	 * 44. Index 0 holds 50, which lies beyond the 44 entries of scriptOffsets, so only types 1 to
	 * 44 can be looked up.
	 */
	public static final byte animationIndex[] = { 50, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
			18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43 };
	/**
	 * Start index of each of the 44 blocks in animationScript, filled by initAnimations. When byte
	 * 1 of a block is 80, moveEntityTo reads byte 2 as the placement.
	 */
	public int[] scriptOffsets = new int[44];
	// Four bytes per entity type and sprite part: rows in the high nibble, columns in the low nibble
	public static final byte entityTypeData[] = {
			0, 0, 0, 0, 22, 0, 0, 0, 23, 0, 0, 0, 21, 0, 0, 0,
			24, 0, 0, 0, 23, 0, 0, 0, 24, 0, 0, 0, 17, 0, 0, 0,
			17, 0, 0, 0, 22, 0, 0, 0, 21, 0, 0, 0, 25, 0, 0, 0,
			24, 0, 0, 0, 24, 0, 0, 0, 23, 0, 0, 0, 23, 0, 0, 0,
			23, 0, 0, 0, 24, 0, 0, 0, 17, 0, 0, 0, 20, 0, 0, 0,
			17, 0, 0, 0, 21, 0, 0, 0, 17, 0, 0, 0, 23, 0, 0, 0,
			19, 0, 0, 0, 19, 0, 0, 0, 17, 0, 0, 0, 20, 0, 0, 0,
			21, 0, 0, 0, 21, 0, 0, 0, 21, 0, 0, 0, 21, 0, 0, 0,
			23, 0, 0, 0, 17, 0, 0, 0, 17, 0, 0, 0, 22, 0, 0, 0,
			17, 0, 0, 0, 17, 0, 0, 0, 19, 0, 0, 0, 19, 0, 0, 0,
			17, 0, 0, 0, 19, 0, 0, 0, 19, 0, 0, 0, 26, 0, 0, 0,
			21, 0, 0, 0 };
	/**
	 * Seven pairs of factors out of 256; setHomingTarget picks one pair at random and multiplies
	 * its x and y radii by them, so the pair 181, 181 scales both by 181/256.
	 */
	public static final int angleTable[] = { 0, 256, 66, 247, 128, 221, 181, 181, 221, 128, 247, 66, 256, 0 };
	public byte scratchBytes[] = new byte[84];
	/**
	 * One byte per entry of the current area's spawn list, set to 1 once that entry has spawned.
	 * loadAreaSprites allocates it and leaveLevel sets it to null.
	 */
	public byte spawnedEntries[];
	/**
	 * Number of entries in the current area's list, counted by loadAreaSprites to size
	 * spawnedEntries.
	 */
	public int entryCount;
	public int spareCount;
	/**
	 * Image handle per entity type and sprite part. enterLevel keeps a type's sizes only when bit
	 * 0x80 of its part-0 handle is set; drawing uses only the low seven bits.
	 */
	public byte spriteHandles[][] = new byte[46][4];
	public int spriteHeights[][] = new int[46][4];
	/**
	 * Frame width per type and part; 0 means the part is not loaded, which loadEntitySprites and
	 * spawnVisibleEntries both test.
	 */
	public int spriteWidths[][] = new int[46][4];
	public int timer;
	// Spawn entries of 9 bytes: tile x, tile y, kind, entity type, four extra bytes, removed flag; 127,127 ends a list
	public static final byte stage0Area0[] = {
			29, 18, 1, 26, 0, 0, 0, 0, 0,
			4, 6, 1, 26, 0, 0, 0, 0, 0,
			12, 8, 1, 26, 0, 0, 0, 0, 0,
			17, 8, 1, 1, 0, 0, 0, 0, 0,
			18, 8, 1, 1, 0, 0, 0, 0, 0,
			19, 8, 1, 1, 0, 0, 0, 0, 0,
			24, 8, 1, 1, 0, 0, 0, 0, 0,
			25, 8, 1, 1, 0, 0, 0, 0, 0,
			26, 8, 1, 1, 0, 0, 0, 0, 0,
			127, 127 };
	/**
	 * The position of an entry in its list is its spawn index: createEntity stores it in field 49,
	 * and setBit and clearBit address entries by it, so the hard-coded setBit and clearBit calls
	 * depend on this order.
	 */
	public static final byte stage0Area1[] = {
			13, 8, 1, 26, 0, 0, 0, 0, 0,
			11, 8, 1, 1, 0, 0, 0, 0, 0,
			12, 8, 1, 1, 0, 0, 0, 0, 0,
			19, 16, 1, 1, 0, 0, 0, 0, 0,
			21, 16, 1, 1, 0, 0, 0, 0, 0,
			20, 38, 1, 2, 0, 0, 0, 0, 0,
			31, 8, 1, 36, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage0Area2[] = {
			21, 30, 1, 26, 0, 0, 0, 0, 0,
			14, 4, 1, 19, 0, 0, 0, 0, 0,
			22, 30, 1, 20, 0, 0, 0, 0, 0,
			21, 26, 1, 39, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage0Area3[] = {
			25, 18, 1, 4, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage0Area4[] = {
			14, 18, 1, 2, 0, 0, 0, 0, 0,
			18, 18, 1, 2, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage0Area5[] = {
			10, 18, 1, 5, 0, 0, 0, 0, 0,
			20, 18, 1, 4, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage0Area6[] = {
			25, 8, 1, 3, 0, 0, 0, 0, 0,
			26, 8, 1, 3, 0, 0, 0, 0, 0,
			127, 127 };
	/**
	 * A list holding only the 127, 127 end pair makes readSpawnEntry return -1 at once, so the
	 * area spawns nothing and loadAreaSprites loads only types 24, 25 and 22.
	 */
	public static final byte stage0Area7[] = { 127, 127 };
	public static final byte stage0Area8[] = { 127, 127 };
	public static final byte stage0Area9[] = {
			24, 10, 1, 10, 0, 0, 0, 0, 0,
			20, 10, 1, 9, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage0Area10[] = { 127, 127 };
	/**
	 * Area lists of stage 0 in area-number order; the matching areaCounts value of 11 must equal
	 * this length.
	 */
	public static final byte stage0Areas[][] = { stage0Area0, stage0Area1, stage0Area2, stage0Area3,
			stage0Area4, stage0Area5, stage0Area6, stage0Area7, stage0Area8, stage0Area9, stage0Area10 };
	public static final byte stage1Area0[] = { 127, 127 };
	public static final byte stage1Area1[] = {
			15, 16, 1, 26, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage1Area2[] = {
			20, 18, 1, 27, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage1Area3[] = {
			10, 14, 1, 11, 0, 0, 0, 0, 0,
			16, 14, 1, 11, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage1Area4[] = { 127, 127 };
	public static final byte stage1Area5[] = {
			10, 14, 1, 11, 0, 0, 0, 0, 0,
			16, 14, 1, 11, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage1Area6[] = { 127, 127 };
	public static final byte stage1Area7[] = {
			12, 14, 1, 11, 0, 0, 0, 0, 0,
			16, 14, 1, 11, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage1Area8[] = {
			17, 16, 1, 3, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage1Area9[] = { 127, 127 };
	public static final byte stage1Area10[] = {
			10, 18, 1, 19, 0, 0, 0, 0, 0,
			3, 18, 1, 27, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage1Area11[] = { 127, 127 };
	public static final byte stage1Area12[] = {
			11, 16, 1, 34, 0, 0, 0, 0, 0,
			11, 14, 1, 41, 0, 0, 0, 0, 0,
			6, 18, 1, 27, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage1Area13[] = {
			70, 34, 1, 26, 0, 0, 0, 0, 0,
			16, 34, 1, 13, 0, 0, 0, 0, 0,
			40, 34, 1, 13, 0, 0, 0, 0, 0,
			54, 34, 1, 13, 0, 0, 0, 0, 0,
			10, 34, 1, 14, 0, 0, 0, 0, 0,
			30, 34, 1, 14, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage1Area14[] = {
			16, 6, 1, 13, 0, 0, 0, 0, 0,
			26, 6, 1, 13, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage1Area15[] = {
			16, 6, 1, 14, 0, 0, 0, 0, 0,
			26, 6, 1, 14, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage1Area16[] = {
			14, 34, 1, 13, 0, 0, 0, 0, 0,
			8, 34, 1, 14, 0, 0, 0, 0, 0,
			65, 34, 1, 14, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage1Area17[] = {
			5, 34, 1, 14, 0, 0, 0, 0, 0,
			20, 34, 1, 13, 0, 0, 0, 0, 0,
			50, 34, 1, 13, 0, 0, 0, 0, 0,
			57, 34, 1, 14, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage1Areas[][] = { stage1Area0, stage1Area1, stage1Area2, stage1Area3,
			stage1Area4, stage1Area5, stage1Area6, stage1Area7, stage1Area8, stage1Area9, stage1Area10,
			stage1Area11, stage1Area12, stage1Area13, stage1Area14, stage1Area15, stage1Area16, stage1Area17 };
	public static final byte stage2Area0[] = {
			104, 16, 1, 26, 0, 0, 0, 0, 0,
			92, 18, 1, 33, 0, 0, 0, 0, 0,
			78, 18, 1, 28, 0, 0, 0, 0, 0,
			40, 18, 1, 15, 0, 0, 0, 0, 0,
			50, 18, 1, 15, 0, 0, 0, 0, 0,
			25, 18, 1, 41, 0, 0, 0, 0, 0,
			97, 18, 1, 41, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage2Area1[] = {
			87, 18, 1, 29, 0, 0, 0, 0, 0,
			114, 18, 1, 15, 0, 0, 0, 0, 0,
			62, 18, 1, 15, 0, 0, 0, 0, 0,
			10, 18, 1, 15, 0, 0, 0, 0, 0,
			26, 19, 1, 42, 0, 0, 0, 0, 0,
			37, 19, 1, 41, 0, 0, 0, 0, 0,
			51, 19, 1, 41, 0, 0, 0, 0, 0,
			96, 19, 1, 42, 0, 0, 0, 0, 0,
			107, 19, 1, 41, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage2Area2[] = {
			60, 18, 1, 31, 0, 0, 0, 0, 0,
			48, 18, 1, 27, 0, 0, 0, 0, 0,
			92, 18, 1, 15, 0, 0, 0, 0, 0,
			100, 18, 1, 15, 0, 0, 0, 0, 0,
			25, 19, 1, 41, 0, 0, 0, 0, 0,
			40, 19, 1, 42, 0, 0, 0, 0, 0,
			68, 19, 1, 42, 0, 0, 0, 0, 0,
			79, 19, 1, 41, 0, 0, 0, 0, 0,
			107, 19, 1, 41, 0, 0, 0, 0, 0,
			114, 19, 1, 42, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage2Area3[] = {
			94, 18, 1, 27, 0, 0, 0, 0, 0,
			3, 18, 1, 30, 0, 0, 0, 0, 0,
			32, 18, 1, 15, 0, 0, 0, 0, 0,
			50, 18, 1, 15, 0, 0, 0, 0, 0,
			18, 19, 1, 42, 0, 0, 0, 0, 0,
			24, 14, 1, 3, 0, 0, 0, 0, 0,
			26, 14, 1, 3, 0, 0, 0, 0, 0,
			60, 19, 1, 42, 0, 0, 0, 0, 0,
			82, 19, 1, 42, 0, 0, 0, 0, 0,
			96, 14, 1, 3, 0, 0, 0, 0, 0,
			102, 14, 1, 3, 0, 0, 0, 0, 0,
			112, 18, 1, 44, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage2Areas[][] = { stage2Area0, stage2Area1, stage2Area2, stage2Area3 };
	public static final byte stage3Area0[] = { 127, 127 };
	public static final byte stage3Area1[] = {
			4, 9, 1, 16, 0, 0, 0, 0, 0,
			12, 9, 1, 32, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage3Area2[] = {
			31, 16, 1, 26, 0, 0, 0, 0, 0,
			4, 10, 1, 16, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage3Area3[] = {
			15, 10, 1, 12, 0, 0, 0, 0, 0,
			22, 10, 1, 16, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage3Area4[] = {
			28, 10, 1, 32, 0, 0, 0, 0, 0,
			19, 10, 1, 16, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage3Area5[] = {
			6, 18, 1, 8, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage3Area6[] = {
			12, 10, 1, 32, 0, 0, 0, 0, 0,
			28, 10, 1, 12, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage3Area7[] = {
			0, 18, 1, 37, 0, 0, 0, 0, 0,
			12, 10, 1, 12, 0, 0, 0, 0, 0,
			20, 10, 1, 12, 0, 0, 0, 0, 0,
			3, 18, 1, 26, 0, 0, 0, 0, 0,
			1, 14, 1, 38, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage3Area8[] = {
			8, 10, 1, 32, 0, 0, 0, 0, 0,
			24, 10, 1, 16, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage3Area9[] = { 127, 127 };
	public static final byte stage3Area10[] = {
			11, 10, 1, 16, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage3Area11[] = {
			38, 18, 1, 17, 0, 0, 0, 0, 0,
			28, 1, 1, 26, 0, 0, 0, 0, 0,
			45, 18, 1, 19, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage3Areas[][] = { stage3Area0, stage3Area1, stage3Area2, stage3Area3,
			stage3Area4, stage3Area5, stage3Area6, stage3Area7, stage3Area8, stage3Area9, stage3Area10,
			stage3Area11 };
	public static final byte stage4Area0[] = {
			1, 16, 1, 26, 0, 0, 0, 0, 0,
			8, 20, 1, 35, 0, 0, 0, 0, 0,
			30, 9, 1, 43, 0, 0, 0, 0, 0,
			40, 9, 1, 23, 0, 0, 0, 0, 0,
			52, 16, 1, 6, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage4Area1[] = {
			0, 15, 1, 26, 0, 0, 0, 0, 0,
			10, 9, 1, 21, 0, 0, 0, 0, 0,
			20, 9, 1, 21, 0, 0, 0, 0, 0,
			30, 9, 1, 21, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage4Area2[] = {
			59, 14, 1, 40, 0, 0, 0, 0, 0,
			20, 9, 1, 23, 0, 0, 0, 0, 0,
			40, 9, 1, 43, 0, 0, 0, 0, 0,
			127, 127 };
	public static final byte stage4Areas[][] = { stage4Area0, stage4Area1, stage4Area2 };
	/**
	 * Indexed by stage (game.level), then by area (game.scene).
	 */
	public static final byte areaSpawns[][][] = { stage0Areas, stage1Areas, stage2Areas, stage3Areas, stage4Areas };
	/**
	 * Number of area lists per stage. Each value must equal the length of the matching group in
	 * areaSpawns, because resetSpawnFlags iterates that many.
	 */
	public int[] areaCounts = { 11, 18, 4, 12, 3 };
	public int nearestDist;
	/**
	 * True until startPlayerState first runs; that call places the player on the stage's start
	 * tile and saves the point in game.entryX and game.entryY.
	 */
	public boolean firstFrame = true;
	/**
	 * When flying is true or flyState is 1, updatePlayer skips physics and collision and lets held
	 * direction keys move the player 4000 units per tick. Both are static, so every GameWorld
	 * shares them.
	 */
	public static boolean flying = false;
	public static int flyState = 0;
	public boolean stateActive = false;
	/**
	 * When true, checkHit stops at the first overlapped trigger and returns 0, and tryJump refuses
	 * a jump whose keys include the up bit.
	 */
	public boolean dying;
	/**
	 * blocked, goalReached, scripted and touchedWall are cleared at the start of every checkHit
	 * call, including the calls updateEntities makes for projectiles.
	 */
	public boolean blocked;
	/**
	 * Set by handleTrigger for types 18 and 26; while it is set and flag 0 is not, startPanel
	 * switches the player to state 8192, and in state 257 it stops the fire key from starting a
	 * shot.
	 */
	public boolean goalReached;
	/**
	 * While true, the camera follows focusX and focusY and the panel's surroundings are sampled
	 * into cutsceneSamples; startPanel sets it and the type 19 trigger in stage 0 clears it.
	 */
	public boolean frozen;
	public boolean scripted;
	public boolean touchedWall;
	/**
	 * One bit each for pickup types 28, 29, 30, 31 and 44; handleItemPickup compares it with 31 to
	 * see that all five are held. Static, so it outlives a GameWorld; resetSpawnFlags zeroes it.
	 */
	public static byte flagBits = 0;
	public static int mapStageOffset = 0;
	/**
	 * Player hit points, capped at maxHealth, which startLevel sets to 99; contact damage, fall
	 * damage and healing all change it directly.
	 */
	public int health;
	public int maxHealth;
	public int frameEvents;
	/**
	 * Above 30, updatePlayer switches to state 512 unless god mode and cheats are both on; this
	 * class only resets it.
	 */
	public int offEdgeTicks = 0;
	/**
	 * Set when a ledge grab starts; states 257, 258 and 66 then switch to 16386, and applyGravity
	 * clears it when the climb ends.
	 */
	public boolean pitHit;
	public boolean jumping;
	/**
	 * Surface y that a ledge climb ends on; drawPlayer positions the player relative to it
	 * throughout state 16386.
	 */
	public int landY = 0;
	/**
	 * Set when the facing changes in the air; while true, applyHorizontalInput halves airborne
	 * speed. State 257 clears it when the player leaves the ground.
	 */
	public boolean turning = false;
	/**
	 * Recomputed every tick: 0 for no wall, 1 when the head samples hit tile value 2, 2 when a
	 * ledge edge lies ahead at head height on the facing side.
	 */
	public byte wallState = 0;
	/**
	 * True for a wallState 2 grab; drawPlayer then shifts the player forward a quarter of its
	 * width at climb step 3.
	 */
	public boolean flagPad = false;
	/**
	 * Starts as neither "p" nor "f", so the first loadPlayerSprites or startPlayerState call
	 * always loads the sheets.
	 */
	public String spritePrefix = "0";
	/**
	 * Ticks a shooting state must last before the shot leaves; set to 3 whenever a shooting state
	 * begins.
	 */
	public int minFrames;
	/**
	 * Read by checkAction, checkCrouch, tryJump and drawPlayer to decide on door entry and its
	 * animation.
	 */
	public boolean nearUpDoor;
	public boolean nearDownDoor;
	/**
	 * Zeroed in state 257 and incremented on each switch into state 258.
	 */
	public byte jumpCount;
	/**
	 * Static world limits with a margin of unitSize/16 on each side, recomputed by
	 * startPlayerState.
	 */
	public static int cameraMaxX;
	public static int cameraMaxY;
	public static int cameraMinX;
	public static int cameraMinY;
	/**
	 * Ranges 0 to 15: the ticks the fire key is held in a shooting state; shootProjectile picks
	 * the shot speed from it in bands of five.
	 */
	public int shotCharge;
	/**
	 * False while the fire key is still charging; drawPlayer then holds the first frame of the
	 * shooting animation.
	 */
	public boolean shooting;
	/**
	 * Bit n forces terrainSamples[n] to 1 for one tick; triggers set bit 1 to block the player's
	 * left side and bit 2 to block the right.
	 */
	public int pendingFlags = 0;
	/**
	 * Set by barrier triggers; state 257 opens the barrier when the stage allows it and clears
	 * this as soon as the player moves.
	 */
	public boolean touchingBarrier = false;
	public boolean levelStartedFlag;
	/**
	 * Ticks spent descending outside the states that keep stateActive; applyGravity plays a sound
	 * at 18 and turns counts above 18 into fall damage on landing.
	 */
	public int fallTicks = 0;
	/**
	 * Numeric state of the player; updatePlayer switches on it and drawPlayer picks frames from
	 * it. Changes go through nextState and are copied in at the end of the tick, which resets
	 * stateFrames.
	 */
	public int playerState;
	public int nextState;
	/**
	 * Image ids of the player's five sheets of eight frames each; index 4 comes from "p5" and
	 * holds the ledge-climb frames 32 to 37.
	 */
	public int spriteIds[] = new int[5];
	public int playerWidth;
	public int playerHeight;
	/**
	 * Player position minus the scroll position, used by drawPlayer as screen coordinates.
	 */
	public int cameraOffsetX;
	public int cameraOffsetY;
	public int spriteSrcX;
	public int spriteSrcY;
	public int playerX;
	public int playerY;
	/**
	 * World position of the panel that state 8192 controls, moved by applyVerticalVelocity and
	 * applyFall.
	 */
	public int focusX;
	public int focusY;
	/**
	 * Panel position on screen, clamped by updatePlayer so the panel stays inside the view.
	 */
	public int panelX;
	public int panelY;
	public int animFrame;
	/**
	 * Ticks since playerState last changed; some input checks also reset it, and drawPlayer pins
	 * it in state 5.
	 */
	public int stateFrames;
	public int velocityX;
	public int velocityY;
	public int facingDir;
	public int prevFacing;
	/**
	 * Set to 15 when the facing changes and counted down each tick; while above 0 the camera
	 * scrolls faster.
	 */
	public int turnTimer;
	/**
	 * Counted down each tick; set to 2 when the player turns from a standstill, and while it is
	 * positive applyHorizontalInput holds velocityX at 0 on the ground.
	 */
	public int dirTimerX;
	public int prevDirX;
	public int dyingFrames;
	/**
	 * Tile values sampled around the player each tick: 0 head, 1 and 2 left and right at mid
	 * height, 3 and 4 right and left a quarter unit up, 5 and 6 just below and above the feet, 7 a
	 * quarter unit lower, 8 mid body, 9 a fifth of the height below the head.
	 */
	public byte terrainSamples[] = new byte[10];
	/**
	 * 257 while the panel in state 8192 is grounded and 258 while it is airborne.
	 */
	public int subState;
	/**
	 * Static handle of the "pan" image shared by all instances; loadPlayerSprites loads it when 0
	 * and leaveLevel frees it.
	 */
	public static int panIndex;
	public int panelWidth;
	public int panelHeight;
	public int panelSrcX;
	public int panelSrcY;
	public int panelFrame;
	public int frameCount;
	/**
	 * Vertical speed of the panel; applyFall adds 660 per tick up to 2560.
	 */
	public int fallSpeed;
	/**
	 * Horizontal speed of the panel, set by updateVerticalInput and tryClimb.
	 */
	public int horizVelocity;
	public int horizDir;
	public int dirTimerY;
	public int prevDirY;
	public int airTicks;
	/**
	 * The same samples as terrainSamples, taken around the panel while frozen; index 9 is kept at
	 * 0.
	 */
	public byte cutsceneSamples[] = new byte[10];
	public boolean animRestartFlag;
	/**
	 * Counted down every tick; while above 0 contact damage is ignored and drawPlayer skips some
	 * frames.
	 */
	public int hurtTimer;
	/**
	 * Eight ints per zone: stage, area, then left, top, right and bottom in whole units, then the
	 * camera point in units used while the player is inside. The 24 values define three zones.
	 */
	public static final int zoneBounds[] = { 0, 1, 10, 5, 13, 10, 11, 4, 0, 1, 11, 9, 14, 14, 11, 9, 0, 1, 11, 14, 14,
			16, 11, 12 };
	/**
	 * Start tile of each stage in whole units; startPlayerState faces the player right when the x
	 * is below 14.
	 */
	public static final int startTileX[] = { 15, 8, 52, 16, 1 };
	public static final int startTileY[] = { 10, 8, 3, 6, 8 };

	static {
		spriteNames = new String[] { null, "pigeon", "dog", "owl", "proff", "cook", "icebears", "alcove", "roger",
				"pigeon", "owl", "butler", "terrier", "docker", "cat", "cop", "nurse", "missc", "panicon", "key", "door",
				"witch", "stone", "wolf", "breath", "hitsplat", "cut_scr", "cour_up", "iorek_belly", "iorek_foot",
				"iorek_hand", "iorek_head", "guard", "icebear", "lock", "icebearg", "jc_allethiometer", "bvdoor",
				"leftarr", "rightarr", "asriel", "uparr", "downarr", "fox", "iorek_brain" };
	}

	public GameWorld() {
		// Rows of three: entity type, hit points, damage; 0x7fff ends the table
		typeStats = new short[] { 1, 25, 10, 2, 25, 12, 3, 25, 16, 4, 50, 18, 5, 50, 18, 6, 500, 80, 7, 0, 0, 8, 0, 0,
				9, 25, 10, 10, 25, 16, 11, 50, 17, 12, 25, 10, 13, 50, 25, 14, 25, 15, 15, 50, 20, 16, 50, 20, 17, 50, 25,
				18, 0, 0, 19, 0, 0, 20, 0, 0, 21, 50, 30, 22, 0, 25, 23, 30, 25, 24, 0, 0, 25, 0, 0, 26, 0, 0, 27, 0, 0, 28,
				0, 0, 29, 0, 0, 30, 0, 0, 31, 0, 0, 32, 50, 20, 33, 0, 0, 34, 0, 0, 35, 0, 0, 36, 0, 0, 37, 0, 0, 38, 0,
				0, 39, 0, 0, 40, 0, 0, 41, 0, 0, 42, 0, 0, 43, 30, 15, 44, 0, 0, 0x7fff };
	}

	/**
	 * Takes the subsystems from holder. It must run before any method that reads tileMap, screen,
	 * input, menu or random, since those stay null until set.
	 */
	public void bind(GameCore holder) {
		game = holder;
		screen = holder.renderer;
		tileMap = holder.map;
		input = holder.controller;
		random = holder.context;
		menu = holder.menu;
	}

	public boolean isActive() {
		return true;
	}

	/**
	 * Frees a slot by zeroing words 0 and 6, which hold the type (field 0) and kind (field 12)
	 * that createEntity tests; the other words keep their old values until createEntity zeroes the
	 * whole slot.
	 */
	public void clearEntity(int slot) {
		entityData[slot + 0] = 0;
		entityData[slot + 6] = 0;
	}

	/**
	 * Frees the lowest slot whose type matches, leaving any later slot of the same type; when
	 * nothing matches, slot ends at 1230 and nothing changes.
	 */
	public void removeEntityByType(int type) {
		boolean found = false;
		int slot = 0;
		while (!found && slot <= 1189) {
			if (getEntityField(slot, 0) == type) {
				found = true;
				continue;
			}
			slot += 41;
		}
		if (found) {
			entityData[slot + 0] = 0;
			entityData[slot + 6] = 0;
		}
	}

	/**
	 * slot is the base index of a slot, a multiple of 41, not a slot number. The value is masked
	 * to the field's width, so 300 written to a byte field stores 44. Returns the whole updated
	 * word, and slot -1 writes nothing and returns 0.
	 */
	public int setEntityField(int slot, int value, int field) {
		int shift = bitShifts[field];
		int index = bitOffsets[field] + slot;
		if (slot == -1)
			return 0;
		value &= bitMasks[field];
		entityData[index] &= ~(bitMasks[field] << shift);
		entityData[index] |= value << shift;
		return entityData[index];
	}

	/**
	 * The shift happens before the mask, so a whole-word field comes back unchanged with its sign,
	 * while byte fields come back as 0 to 255.
	 */
	public int getEntityField(int slot, int field) {
		if (slot == -1)
			return 0;
		else
			return entityData[slot + bitOffsets[field]] >> bitShifts[field] & bitMasks[field];
	}

	/**
	 * Edges that only touch count as overlap because each test uses a strict less-than: a box
	 * ending at x 100 and one starting at 100 overlap.
	 */
	public boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
		if (x1 + width1 < x2)
			return false;
		if (x2 + width2 < x1)
			return false;
		if (y1 + height1 < y2)
			return false;
		if (y2 + height2 < y1)
			return false;
		else
			return true;
	}

	/**
	 * (x, y) is an entity's bottom centre, so the box runs from x − width/2 and from y − height;
	 * it is tested against the scroll position with a view of 65536 by 87381 world units, and
	 * touching the edge still counts as visible.
	 */
	public boolean inCameraView(int x, int y, int width, int height) {
		int viewWidth = 65536;
		int viewHeight = 87381;
		int scrollX = tileMap.scrollX;
		int scrollY = tileMap.scrollY;
		int left = x - (width >> 1);
		int top = y - height;
		if (left + width < scrollX)
			return false;
		if (left > scrollX + viewWidth)
			return false;
		if (top + height < scrollY)
			return false;
		if (top > scrollY + viewHeight)
			return false;
		return true;
	}

	/**
	 * Walks animationScript once and records where each of the 44 blocks starts; a block ends at
	 * its first 127, 127 pair. resetSpawnFlags runs afterwards and reads game.level, so the stage
	 * must be set before this call.
	 */
	public void initAnimations() {
		int offset = 0;
		for (int type = 0; type < 44; type++) {
			scriptOffsets[type] = offset;
			while (animationScript[offset] != 127 || animationScript[offset + 1] != 127)
				offset++;
			offset += 2;
		}

		resetSpawnFlags();
	}

	/**
	 * Order matters: resetEntities sets up the field layout before anything reads a field, and
	 * loadAreaSprites allocates spawnedEntries before updateEntities spawns. Sprite widths are zeroed
	 * for types whose part-0 handle lacks bit 0x80, which lets loadEntitySprites load them again.
	 */
	public boolean enterLevel() {
		activeCount = 0;
		timer = 30;
		for (int type = 0; type < 46; type++)
			if ((spriteHandles[type][0] & 0x80) == 0)
				spriteWidths[type][0] = 0;

		input.resetInput();
		// All effects stop unless the door sound is playing, which is left to finish.
		if (!game.effects.isDoorSoundPlaying())
			game.effects.stopAll();
		resetEntities();
		loadAreaSprites();
		return true;
	}

	/**
	 * Scans from offset for the pair 127, label and returns the index right after it, or -1 on
	 * reaching the 127, 127 end pair. A label of 127 can never be found, since that pair is the
	 * end marker.
	 */
	public int findAnimOffset(byte script[], short label, int offset) {
		for (; script[offset + 1] != 127 || script[offset] != 127; offset++) {
			if (script[offset + 1] == label && script[offset] == 127)
				return offset + 2;
		}
		return -1;
	}

	/**
	 * Sets position fields 4 and 5 of a new entity. When byte 1 of its block is 80, byte 2 chooses
	 * the placement: 0 snaps to the surface findEdge returns, 1 hangs under the first solid tile
	 * above, and other values shift by nibbles.
	 */
	public void moveEntityTo(int type, int slot, int x, int y) {
		byte script[] = animationScript;
		int offset = scriptOffsets[animationIndex[type]];
		if (script[offset + 1] == 80) {
			byte placement = script[offset + 2];
			if (placement == 0) {
				// findEdge is asked from a quarter unit above the point, and x then moves left by
				// half the sprite width.
				y = tileMap.findEdge(x, y - tileMap.quarterUnit, 0);
				x -= spriteWidths[type][0] >> 1;
			} else if (placement == 1) {
				// walk upwards until a solid tile is found
				for (; (tileMap.tileAt(x, y) & 1 + 2) == 0 && y > 0; y -= tileMap.quarterUnit) {
				}
				// The loop leaves y on a tile with bit 1 or 2; a quarter unit plus the sprite
				// height below it puts the sprite's top just under that tile.
				y = y + tileMap.quarterUnit + spriteHeights[type][0];
				x -= spriteWidths[type][0] >> 1;
			} else {
				// The high nibble moves left and the low nibble moves down, in eighths of
				// unitSize: placement 0x21 moves two eighths left and one eighth down.
				x -= tileMap.unitSize * (placement >> 4 & 0xf) >> 3;
				y += tileMap.unitSize * (placement & 0xf) >> 3;
			}
		}
		// Fields 27 and 28 keep this spawn point; motions 15 and 17 and the trail drawing read it.
		setEntityField(slot, x, 4);
		setEntityField(slot, y, 5);
		setEntityField(slot, x, 27);
		setEntityField(slot, y, 28);
	}

	/**
	 * Advances the frame of the part chosen by field 40; the part index times 8 gives the bit
	 * position. animationEnded is set on the last tick of the last frame, which mode 59 waits for, so
	 * checkScriptTriggers must run right after this for the same slot.
	 */
	public void advanceAnimation(int slot) {
		int tick = getEntityField(slot, 8);
		int frames = getEntityField(slot, 11);
		int startFrame = getEntityField(slot, 18);
		int frameSpan = getEntityField(slot, 19);
		int speedShift = getEntityField(slot, 20);
		animationEnded = false;
		int shift = getEntityField(slot, 40) << 3;
		int frame;
		if (frameSpan == 0) {
			frame = startFrame;
		} else {
			// Example: startFrame 2, frameSpan 3, speedShift 1 and tick 9 give 2 + (9 >> 1) % 3 =
			// 3.
			frame = startFrame + (tick >> speedShift) % frameSpan;
		}
		if (frame == startFrame + frameSpan - 1) {
			// The mask is 2^speedShift − 1. With speedShift 2 the frame changes every 4 ticks, and
			// animationEnded is true when tick & 3 == 3. With 0 it is true on every tick of the last
			// frame.
			int mask = 255 >> 8 - speedShift;
			if ((tick & mask) == mask)
				animationEnded = true;
		}
		// Only the byte of the chosen part changes; with field 40 equal to 1 the frame goes to
		// bits 8 to 15 and the other parts keep theirs.
		setEntityField(slot, frames & ~(255 << shift) | frame << shift, 11);
	}

	/**
	 * Decides once per tick whether this entity runs another script label: first the death label
	 * in field 39 once hit points reach 0, then a one-shot reaction in field 50, then the wait
	 * mode in field 13. Each path that runs a label zeroes the tick counter so the new animation
	 * starts at its first frame.
	 */
	public void checkScriptTriggers(int slot) {
		int type = getEntityField(slot, 0);
		int mode = getEntityField(slot, 13);
		if (getEntityField(slot, 22) > 0)
			return;
		int event = getEntityField(slot, 39);
		if (event != 0) {
			// Bit 0x100000 marks the death label as already run; it lies above any label value.
			if ((event & 0x100000) == 0) {
				if (getEntityField(slot, 3) == 0) {
					int label = event;
					int sfx = 46;
					// The sound depends on type: 47 for types 1, 3, 9 and 10, 43 for 4, 11, 13, 15
					// and 32, 44 for 5, 16 and 21, and 46 for the rest.
					if (type != 1 && type != 3 && type != 9 && type != 10) {
						if (type != 4 && type != 11 && type != 13 && type != 15 && type != 32) {
							if (type == 5 || type == 16 || type == 21)
								sfx = 44;
						} else {
							sfx = 43;
						}
					} else {
						sfx = 47;
					}
					game.effects.playSfx(sfx);
					// The fired bit is set before the label runs; on later ticks only modes 61 and
					// 52 keep being processed, and mode 61's expiry keeps just the low byte again,
					// which re-arms the death label.
					setEntityField(slot, event | 0x100000, 39);
					runAnimScript(type, label, slot);
					setEntityField(slot, 0, 8);
					// The deaths of types 17 and 6 also start scene matches with fixed arguments.
					if (type == 17)
						game.matchScene(3, 11, 28, 16, true);
					else if (type == 6)
						game.matchScene(4, 0, 2, 2, false);
					return;
				}
			} else if (mode != 61 && mode != 52)
				return;
		}
		// Reactions wait while playerState has a bit of 0x804 set; of the states updatePlayer
		// uses, only 5 and 13 do. Field 50 is cleared once the reaction runs, so it fires at most
		// once per opcode 49.
		if ((event & 0x100000) == 0 && (playerState & 0x804) == 0) {
			int reaction = getEntityField(slot, 50);
			if (reaction != 0) {
				// Example: range 6 fires within six quarter units horizontally; vertical distance
				// is ignored.
				int range = getEntityField(slot, 51) * tileMap.quarterUnit;
				int dx = getEntityField(slot, 4) - playerX;
				// dx is entity minus player, so an entity facing left (field 21 negative) reacts
				// to a player on its left, where dx is positive.
				if (random.abs(dx) < range && random.sign(dx) != random.sign(getEntityField(slot, 21))) {
					runAnimScript(type, reaction, slot);
					setEntityField(slot, 0, 8);
					setEntityField(slot, 0, 50);
					return;
				}
			}
		}
		switch (mode) {
		case 51:
			// Gravity adds to y, so this fires once the entity is lower than the player's feet.
			if (getEntityField(slot, 5) > playerY) {
				runAnimScript(type, getEntityField(slot, 15), slot);
				setEntityField(slot, 0, 8);
			}
			break;

		// Mode 52 removes the entity as soon as it leaves the view, and it keeps running even
		// after the death label has fired.
		case 52:
			if (!inCameraView(getEntityField(slot, 4), getEntityField(slot, 5), spriteWidths[type][0],
					spriteHeights[type][0])) {
				clearEntity(slot);
				return;
			}
			break;

		case 56:
		case 61: {
			// Modes 56 and 61 count field 14 down once per tick and run the label in field 15 when
			// it reaches 0.
			int countdown = getEntityField(slot, 14);
			countdown--;
			setEntityField(slot, countdown, 14);
			if (countdown <= 0) {
				if (mode == 61) {
					// Mode 61 restores full hit points from typeStats and keeps only the low byte
					// of field 39, dropping the fired bit so the death label can run again.
					setEntityField(slot, tableLookup(type, 1, 0), 3);
					setEntityField(slot, getEntityField(slot, 39) & 0xff, 39);
				}
				runAnimScript(type, getEntityField(slot, 15), slot);
				setEntityField(slot, 0, 8);
			}
			break;
		}

		case 57: {
			int radius = getEntityField(slot, 14);
			int radiusSq = radius * radius;
			// Distances are reduced to quarter units before squaring; example: radius 4 fires when
			// dx² + dy² < 16, such as dx 3 and dy 2.
			int dx = (getEntityField(slot, 4) - playerX) / tileMap.quarterUnit;
			int dy = (getEntityField(slot, 5) - playerY) / tileMap.quarterUnit;
			if (dx * dx + dy * dy < radiusSq) {
				runAnimScript(type, getEntityField(slot, 15), slot);
				setEntityField(slot, 0, 8);
			}
			break;
		}

		case 59:
			// Mode 59 waits until advanceAnimation reports the last tick of the last frame.
			if (animationEnded) {
				runAnimScript(type, getEntityField(slot, 15), slot);
				setEntityField(slot, 0, 8);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Returns the given column of the typeStats row whose first value is id, or 0 when id is
	 * absent. For example, tableLookup(22, 2, 0) reads row 22, 0, 25 and gives 25, the power of
	 * the player's shot.
	 */
	public int tableLookup(int id, int column, int table) {
		int index = 0;
		int stride = 0;
		short entries[] = null;
		if (table == 0) {
			entries = typeStats;
			stride = 3;
		}
		// Steps three shorts at a time, comparing the first of each row; 32767 ends the search
		// with 0, so a type with no row gets 0 hit points and 0 damage.
		for (; entries[index] != id; index += stride) {
			if (entries[index] == 32767)
				return 0;
		}
		return entries[index + column];
	}

	/**
	 * Frees only part 0 of each type. spawnedEntries is dropped, so spawnVisibleEntries must not run
	 * until loadAreaSprites runs again.
	 */
	public void leaveLevel() {
		resetEntities();
		spawnedEntries = null;
		for (int type = 0; type < 46; type++) {
			screen.freeImage(spriteHandles[type][0]);
			spriteHandles[type][0] = 0;
			spriteWidths[type][0] = 0;
			spriteHeights[type][0] = 0;
		}
		// panIndex is static, so freeing it affects every GameWorld; loadPlayerSprites loads it
		// again when it is 0.
		screen.freeImage(panIndex);
		panIndex = 0;
	}

	/**
	 * Interprets the block of type starting at label: each byte is an opcode followed by its
	 * operands. Most opcodes write entity fields: motion in 9, velocity in 6 and 7, wait mode in
	 * 13 with its countdown in 14 and next label in 15.
	 */
	public void runAnimScript(int type, int label, int slot) {
		byte script[] = animationScript;
		int base = scriptOffsets[animationIndex[type]];
		int pos = findAnimOffset(script, (short) label, base);
		// Clearing mode and motion first means a label that sets neither leaves motion 0, where
		// updatePhysics only applies the current velocity, and mode 0, which checkScriptTriggers
		// ignores.
		setEntityField(slot, 0, 13);
		setEntityField(slot, 0, 9);
		int op;
		do {
			// Opcodes are read unsigned and the loop ends after any opcode of 112 or more, which
			// is where the next 127, label pair begins, so each label runs up to the next one.
			op = script[pos++] & 0xff;
			switch (op) {
			case 1: {
				byte motion = script[pos++];
				setEntityField(slot, motion, 9);
				// Motions 1, 3 and 5 keep the current speed but point it at the player.
				if (motion == 1 || motion == 3 || motion == 5) {
					int dx = playerX - getEntityField(slot, 4);
					int speed = getEntityField(slot, 6);
					setEntityField(slot, random.sign(dx) * random.abs(speed), 6);
				}
				if (motion == 8) {
					// n × unitSize >> 7 is n/128 of a unit per tick, so operand 64 gives half a
					// unit. The vertical part is random, below half that speed, and signed toward
					// the player.
					int speed = script[pos++] * tileMap.unitSize >> 7;
					int dx = playerX - getEntityField(slot, 4);
					setEntityField(slot, random.sign(dx) * speed, 6);
					int lift = random.randomBelow(speed >> 1);
					int dy = playerY - getEntityField(slot, 5);
					setEntityField(slot, random.sign(dy) * lift, 7);
				}
				// These motions read three operands in order: step count, range in units, then the
				// label to run when the steps run out.
				if (motion == 6 || motion == 7 || motion == 15 || motion == 16 || motion == 22 || motion == 23) {
					byte steps = script[pos++];
					setHomingTarget(slot, motion, script[pos++], steps, script[pos++]);
				}
				// Motion 11 aims at the player's middle; dx and dy are first divided by the
				// operand and then scaled into a fixed speed band.
				if (motion == 11) {
					byte divisor = script[pos++];
					int dx = (playerX - getEntityField(slot, 4)) / divisor;
					int dy = (playerY - (playerHeight >> 1) - getEntityField(slot, 5)) / divisor;
					int lengthSq;
					// Doubling stops once the squared length reaches 1,000,000 and halving once it
					// is at most 6,000,000. Example: dx 300, dy 400 gives 250,000, doubled once to
					// 600, 800 and 1,000,000, so the speed is 1000. A zero vector stays zero.
					for (lengthSq = dx * dx + dy * dy; lengthSq != 0 && lengthSq < 1000000; lengthSq = dx * dx + dy * dy) {
						dx <<= 1;
						dy <<= 1;
					}
					for (; lengthSq > 6000000; lengthSq = dx * dx + dy * dy) {
						dx >>= 1;
						dy >>= 1;
					}
					setEntityField(slot, dx, 6);
					setEntityField(slot, dy, 7);
				}
				// Motion 17 stores an amplitude of n units in field 25 and a shift in field 26,
				// which updatePhysics uses to swing y around the start y.
				if (motion == 17) {
					setEntityField(slot, script[pos++] * tileMap.unitSize, 25);
					setEntityField(slot, script[pos++], 26);
				}
				// Motion 19 stores an offset in quarter units; updatePhysics turns the entity
				// around so it paces about the point that far from the player.
				if (motion == 19) {
					setEntityField(slot, script[pos++], 30);
				}
				// Motion 18 stores an acceleration of n × 16 in field 25, the same field homing
				// uses for its target x.
				if (motion == 18) {
					setEntityField(slot, script[pos++] << 4, 25);
				}
				break;
			}
			case 32:
				// Opcode 32 sets horizontal speed to n/128 of a unit, keeping the current
				// direction of field 6.
				setEntityField(slot, (script[pos++] * tileMap.unitSize >> 7) * random.sign(getEntityField(slot, 6)), 6);
				break;
			case 33:
				// Sets vertical speed to n/128 of a unit per tick, signed as given, so negative
				// operands move upward.
				setEntityField(slot, script[pos++] * tileMap.unitSize >> 7, 7);
				break;
			case 34:
				// Opcode 34 sets a speed only while the entity is not moving horizontally, toward
				// the player or, for kind 11, along the player's facing; otherwise it skips its
				// operand so the reader stays aligned.
				if (getEntityField(slot, 6) == 0) {
					int speed = script[pos++] * tileMap.unitSize >> 7;
					if (getEntityField(slot, 12) == 11) {
						if (facingDir < 0)
							speed = -speed;
					} else if (playerX < getEntityField(slot, 4)) {
						speed = -speed;
					}
					setEntityField(slot, speed, 6);
					break;
				}
				pos++;
				break;
			case 35:
				// Opcode 35 sets a vertical speed only when none is set and otherwise skips its
				// operand.
				if (getEntityField(slot, 7) == 0) {
					setEntityField(slot, script[pos++] * tileMap.unitSize >> 7, 7);
					break;
				}
				pos++;
				break;
			// Opcode 38 turns on field 31, so updatePhysics adds a quarter-unit-tall rectangle at
			// the sprite's top each tick; opcode 39 turns on field 37 for a rectangle covering the
			// whole sprite.
			case 38:
				setEntityField(slot, 1, 31);
				break;
			case 39:
				setEntityField(slot, 1, 37);
				break;
			case 48:
				// Opcode 48 sets the animation: first frame, frame count, and the speed shift,
				// where each frame lasts 2^shift ticks.
				setEntityField(slot, script[pos++], 18);
				setEntityField(slot, script[pos++], 19);
				setEntityField(slot, script[pos++], 20);
				break;
			// The operand order is range then label, the reverse of the field numbers.
			// checkScriptTriggers fires the label once, when the player comes within range quarter
			// units on the side the entity faces.
			case 49:
				setEntityField(slot, script[pos++], 51);
				setEntityField(slot, script[pos++], 50);
				break;
			case 51:
				// Opcode 51 waits until the entity is below the player's feet, then runs the
				// label.
				setEntityField(slot, 51, 13);
				setEntityField(slot, script[pos++], 15);
				break;
			case 52:
				// Opcode 52 only sets the mode: remove the entity once it leaves the view.
				setEntityField(slot, op, 13);
				break;
			case 53:
				// random branch: jump to the label that follows the threshold
				if ((random.nextRandomByte() & 0x7f) > script[pos++]) {
					// Example: with threshold 100, masked values 101 to 127 jump, 27 of the 128
					// possible values.
					pos = findAnimOffset(script, script[pos], base);
					break;
				}
				pos++;
				break;
			case 54:
				// When the game flag in the operand is set, this jumps to the death label
				// directly: it marks field 39 as fired, sets hit points to 0 and continues in that
				// label.
				if (game.hasFlag(script[pos++])) {
					int resume = getEntityField(slot, 39) & ~0x100000;
					setEntityField(slot, resume | 0x100000, 39);
					setEntityField(slot, 0, 3);
					pos = findAnimOffset(script, (short) resume, base);
				}
				break;
			case 56:
			case 61:
				setEntityField(slot, op, 13);
				// The count is scaled by 17/4: operand 4 gives 17 ticks and operand 40 gives 170.
				setEntityField(slot, script[pos++] * 17 >> 2, 14);
				setEntityField(slot, script[pos++], 15);
				break;
			// The radius is in quarter units and is compared squared in checkScriptTriggers.
			case 57:
				setEntityField(slot, op, 13);
				setEntityField(slot, script[pos++], 14);
				setEntityField(slot, script[pos++], 15);
				break;
			case 58:
				setEntityField(slot, 58, 13);
				setEntityField(slot, script[pos++], 15);
				break;
			case 59:
				setEntityField(slot, 59, 13);
				setEntityField(slot, script[pos++], 15);
				break;
			case 60:
				// Unconditional jump to the operand's label within the same block.
				pos = findAnimOffset(script, script[pos], base);
				break;
			case 66:
				// Skips one operand byte and stores the next, read unsigned, in field 16.
				pos++;
				setEntityField(slot, script[pos++] & 0xff, 16);
				break;
			// This is the label run when hit points reach 0. checkScriptTriggers runs it once and
			// then sets bit 0x100000 in this field.
			case 67:
				setEntityField(slot, script[pos++], 39);
				break;
			case 68: {
				int sfx = script[pos++] & 0xff;
				game.effects.playSfx(sfx);
				break;
			}
			case 81:
				// Opcode 81 removes the entity and stops at once, so later opcodes in the label
				// are ignored.
				clearEntity(slot);
				return;
			case 82:
				// Creates an entity of the operand type at this entity's position with flags 0, so
				// kind 0 in the first free slot; the new entity runs its own label 112 inside
				// createEntity.
				createEntity(script[pos++] & 0xff, getEntityField(slot, 4), getEntityField(slot, 5), 0, -1);
				break;
			default:
				break;
			}
		} while (op < 112);
	}

	/**
	 * Picks a random point near the player for the homing motions and arms the countdown: mode 56
	 * runs nextLabel after steps ticks, while updatePhysics closes 1/steps of the remaining gap
	 * each tick. range is in whole units.
	 */
	public void setHomingTarget(int slot, int motion, int range, int steps, int nextLabel) {
		int distance = range * tileMap.unitSize;
		int height = spriteHeights[getEntityField(slot, 0)][0];
		int radiusX = motion == 6 ? (playerWidth >> 1) + distance : distance;
		int radiusY = motion == 6 ? (playerHeight >> 1) + (height >> 1) : distance;
		// % binds before &, so the remainder 0 to 13 is rounded down to an even index, and the
		// pair at index and index + 1 is used.
		int angle = random.nextRandomByte() % angleTable.length & ~1;
		int targetX = angleTable[angle] * radiusX >> 8;
		int targetY = angleTable[angle + 1] * radiusY >> 8;
		// Each axis is mirrored at random, so the point can fall on any side of the centre.
		if (random.nextRandomByte() < 128)
			targetX = -targetX;
		if (random.nextRandomByte() < 128)
			targetY = -targetY;
		switch (motion) {
		// Motion 6 circles the player's middle, its radius widened by half the player's width
		// horizontally and by half the player's and entity's heights vertically.
		case 6:
			targetX = playerX + targetX;
			targetY = playerY - (playerHeight >> 1) + (height >> 2) + targetY;
			break;
		case 7:
			// Motion 7 aims above the player's head by range units, within the same random spread.
			targetX = playerX + targetX;
			targetY = playerY - playerHeight - distance + targetY;
			break;
		case 23: {
			// side is +1 when the player is right of the view centre (half of 65536), so the
			// target lies range units, less a random part of a unit, toward the centre; on the
			// left the hit width in field 35 is also subtracted.
			int side = random.sign(cameraOffsetX - (65536 >> 1));
			targetX = playerX - side * (distance - random.randomBelow(tileMap.unitSize))
					- (side == -1 ? getEntityField(slot, 35) : 0);
			targetY = playerY - random.randomBelow(playerHeight);
			break;
		}
		default:
			break;
		}
		setEntityField(slot, targetX, 25);
		// Motion 15 keeps the start y as its target, so it only homes horizontally.
		if (motion == 15)
			setEntityField(slot, getEntityField(slot, 28), 26);
		else
			setEntityField(slot, targetY, 26);
		setEntityField(slot, steps, 24);
		// The countdown reuses the raw step count, without the 17/4 scaling opcode 56 applies.
		setEntityField(slot, 56, 13);
		setEntityField(slot, steps, 14);
		setEntityField(slot, nextLabel, 15);
	}

	/**
	 * Moves one entity by the motion in field 9. Each case may change the new position, reverse or
	 * clear velocity, or remove the entity, and the result is written back to fields 4 to 7;
	 * updateEntities skips the rest of the tick for an entity removed here.
	 */
	public void updatePhysics(int slot) {
		int x = getEntityField(slot, 4);
		int vx = getEntityField(slot, 6);
		int y = getEntityField(slot, 5);
		int vy = getEntityField(slot, 7);
		int oldX = x;
		int oldY = y;
		int worldWidth = tileMap.worldWidth;
		int motion = getEntityField(slot, 9);
		// Every motion starts from position plus current velocity; a velocity a case computes here
		// moves the entity on the next call.
		int newX = x + vx;
		int newY = y + vy;
		switch (motion) {
		case 1: {
			// Motion 1 follows the surface findEdge returns from a quarter unit above; when that
			// surface is above the feet, horizontal speed is set to 0.
			int ground = tileMap.findEdge(newX, newY - tileMap.quarterUnit, 0);
			if (ground < newY)
				vx = 0;
			newY = ground;
			break;
		}

		case 2: {
			int ground = tileMap.findEdge(newX, newY, 0);
			// Motion 2 keeps to the surface while it is within a unit of the feet and inside the
			// world; otherwise it turns back, steps back four ticks' worth, and is removed if
			// there is still no surface within a unit.
			if (random.abs(newY - ground) <= tileMap.unitSize && newX >= 0 && newX <= worldWidth) {
				newY = ground;
				break;
			}
			vx = -vx;
			newX += vx << 2;
			int retry = tileMap.findEdge(newX, newY, 0);
			if (random.abs(newY - retry) > tileMap.unitSize) {
				clearEntity(slot);
				return;
			}
			break;
		}

		case 3:
			// Motion 3 stops horizontally when the surface under the new point differs from the
			// current height; y itself is left alone.
			if (tileMap.findEdge(newX, newY - tileMap.quarterUnit, 0) != newY)
				vx = 0;
			break;

		case 4:
		case 5: {
			// Motions 4 and 5 probe 4000 units to each side and turn back at any drop, rise or
			// world edge; the entity is removed if the surface under it still differs after
			// turning.
			int left = tileMap.findEdge(newX - 4000, newY - tileMap.quarterUnit, 0);
			int right = tileMap.findEdge(newX + 4000, newY - tileMap.quarterUnit, 0);
			if (left != newY || right != newY || newX < 0 || newX > worldWidth) {
				vx = -vx;
				newX += vx << 1;
			}
			if (tileMap.findEdge(newX, newY - tileMap.quarterUnit, 0) != newY)
				clearEntity(slot);
			break;
		}

		case 15:
			setEntityField(slot, getEntityField(slot, 28), 26);
			// falls through to the homing motion
		case 6:
		case 7:
		case 23: {
			// The velocity is the remaining gap divided by field 24, which is not decremented.
			// Example: 100 away with 4 steps gives 25, then 75/4 = 18, then 57/4 = 14, so the
			// entity slows as it closes in.
			int targetX = getEntityField(slot, 25);
			int targetY = getEntityField(slot, 26);
			int dx = targetX - newX;
			int dy = targetY - newY;
			int steps = getEntityField(slot, 24);
			vx = dx / steps;
			vy = dy / steps;
			break;
		}

		case 9:
			// Motion 9 bounces on a tile with bit 1 or 2 just below, keeping two thirds of the
			// speed reversed: vy 900 becomes −600, and vy 200 becomes −134, which lies above −150
			// and removes the entity. Gravity of 330 per tick follows.
			if ((tileMap.tileAt(newX, newY + (tileMap.quarterUnit >> 1)) & 1 + 2) != 0) {
				vy = -(vy - vy / 3);
				if (vy > -150 && vy < 0)
					clearEntity(slot);
			}
			vy += 330;
			break;

		case 10:
			// Motion 10 stays in place; the velocity fields keep their values.
			newX = oldX;
			newY = oldY;
			break;

		case 12: {
			// Motion 12: a surface more than a unit above the feet is a wall and turns the entity
			// back; between a quarter unit and a unit it stops and steps up; closer it snaps to
			// it. When the surface is below, it falls at 41 per tick more.
			int ground = tileMap.findEdge(newX, newY, 0);
			if (newY - ground > tileMap.unitSize) {
				vx = -vx;
				newX += vx << 1;
			} else if (newY - ground > tileMap.quarterUnit) {
				vx = 0;
				newY = ground;
			} else if (ground < newY) {
				newY = ground;
				vy = 0;
			}
			if (ground > newY) {
				vy += 41;
			}
			break;
		}

		case 14: {
			// Motion 14 stands still, facing the player.
			int facing;
			if (playerX > newX)
				facing = 1;
			else
				facing = -1;
			setEntityField(slot, facing, 21);
			vx = 0;
			break;
		}

		case 16: {
			// Motions 16 and 22 reuse field 24 as a speed of steps × 16, moving away from the
			// player horizontally; 16 rises at that speed and 22 sinks at twice it.
			int speed = getEntityField(slot, 24) << 4;
			vx = random.sign(newX - playerX) * speed;
			vy = -speed;
			break;
		}

		case 17:
			// y = start y + sinSample(tick << field 26) × amplitude >> 12; x still moves by its
			// velocity.
			newY = getEntityField(slot, 28)
					+ (random.sinSample(getEntityField(slot, 8) << getEntityField(slot, 26)) * getEntityField(slot, 25) >> 12);
			break;

		case 18:
			// Motion 18 accelerates toward the player's middle by field 25 on both axes each tick,
			// with no speed limit applied here.
			vy += random.sign(playerY - (playerHeight >> 1) - newY) * getEntityField(slot, 25);
			vx += random.sign(playerX - newX) * getEntityField(slot, 25);
			break;

		case 19: {
			// Example: field 30 of 4 puts the pivot 4 quarter units right of the player; right of
			// it and moving right, the entity turns left, and left of it and moving left, it turns
			// right.
			int offset = getEntityField(slot, 4) - playerX - getEntityField(slot, 30) * tileMap.quarterUnit;
			if (random.sign(offset) == random.sign(vx))
				vx = -vx;
			break;
		}

		case 20: {
			// Motion 20 reverses vertically when the tile two quarter units below has bit 1 or 2,
			// or the tile 16 quarter units above has bit 1.
			byte below = tileMap.tileAt(newX, newY + (tileMap.quarterUnit << 1));
			byte above = tileMap.tileAt(newX, newY - (tileMap.quarterUnit << 4));
			if ((below & 1 + 2) == 0 && (above & 1) == 0)
				break;
			vy = -vy;
			newY += vy;
			break;
		}

		case 22: {
			int speed = getEntityField(slot, 24) << 4;
			vx = random.sign(newX - playerX) * speed;
			vy = speed << 1;
			break;
		}

		default:
			break;
		}
		// The rectangle is placed using this tick's vy; updatePlayer tests these rectangles with
		// containsPoint to block the player sideways, and updateEntities clears them every tick.
		if (getEntityField(slot, 31) == 1) {
			int width = spriteWidths[getEntityField(slot, 0)][0];
			tileMap.addRect(newX - (width >> 1), newY - spriteHeights[getEntityField(slot, 0)][0] + vy, width,
					tileMap.quarterUnit);
		}
		if (getEntityField(slot, 37) == 1) {
			int width = spriteWidths[getEntityField(slot, 0)][0];
			int height = spriteHeights[getEntityField(slot, 0)][0];
			tileMap.addRect(newX - (width >> 1), newY - height, width, height);
		}
		setEntityField(slot, newX, 4);
		setEntityField(slot, vx, 6);
		setEntityField(slot, newY, 5);
		setEntityField(slot, vy, 7);
		// Facing keeps the last non-zero horizontal velocity; drawEntity flips the sprite when it
		// is positive.
		if (vx != 0) {
			setEntityField(slot, vx, 21);
		}
	}

	/**
	 * Takes a free slot, zeroes it and sets up a new entity, returning the slot's base index or -1
	 * when all 30 slots are in use. For kinds 0 and 11 it also places the entity, loads its stats,
	 * runs its label 112 and sizes its hit box; other kinds get only type, kind and spawn index.
	 */
	public int createEntity(int type, int x, int y, int flags, int spawnIndex) {
		// Bits 0 to 3 give the kind, 0x20 lowers y by half the sprite height, and 0x80 searches
		// from the last slot. Example: shootProjectile passes 107, which is kind 11 with 0x20 set
		// and 0x80 clear.
		int centered = flags & 0x20;
		int start;
		int step;
		int end;
		// flag 0x80 searches for a free slot from the end
		if ((flags & 0x80) != 0) {
			start = 1189;
			step = -41;
			end = -41;
		} else {
			end = 1230;
			step = 41;
			start = 0;
		}
		int slot = -1;
		// A slot is free when words 0 and 6 are both 0, the words clearEntity zeroes.
		for (int candidate = start; candidate != end; candidate += step) {
			if (entityData[candidate + 0] == 0 && entityData[candidate + 6] == 0) {
				slot = candidate;
				break;
			}
		}

		if (slot == -1)
			return slot;
		int kind = flags & 0xf;
		for (int field = 0; field < 41; field++)
			entityData[slot + field] = 0;

		entityData[slot + 0] = type << 0;
		setEntityField(slot, kind, 12);
		// Keeps the homing step count non-zero until setHomingTarget sets it, since updatePhysics
		// divides by it.
		setEntityField(slot, -1, 24);
		setEntityField(slot, spawnIndex, 49);
		if (centered != 0)
			y += spriteHeights[type][0] >> 1;
		if (kind == 0 || kind == 11) {
			moveEntityTo(type, slot, x, y);
			// Type 18 gets neither hit points nor damage from typeStats.
			if (type != 18) {
				setEntityField(slot, tableLookup(type, 1, 0), 3);
				setEntityField(slot, tableLookup(type, 2, 0), 23);
			}
			// Label 112 runs inside this call, so the script can already set motion or create
			// further entities before the caller gets the slot.
			runAnimScript(type, 112, slot);
			int halfWidth = spriteWidths[type][0] >> 1;
			int hitWidth;
			// Example: a sprite 3000 wide gives halfWidth 1500; if that exceeds quarterUnit,
			// hitWidth is 1000, so field 35 holds 2000 and field 33 holds 500.
			if (halfWidth > tileMap.quarterUnit)
				hitWidth = halfWidth * 2 / 3;
			else
				hitWidth = halfWidth;
			setEntityField(slot, halfWidth - hitWidth, 33);
			setEntityField(slot, hitWidth * 2, 35);
			setEntityField(slot, spriteHeights[type][0], 36);
			// Field 38 is a bit set of visible parts; 1 shows only part 0.
			setEntityField(slot, 1, 38);
		}
		return slot;
	}

	/**
	 * One simulation tick for all entities: clears the collision rectangles, spawns entries that
	 * have come into view, then for each slot of kind 0 or 11 counts down the delay, moves,
	 * animates and checks triggers. Projectiles of kind 11 also deal damage through checkHit. The
	 * live count is not stored.
	 */
	public boolean updateEntities() {
		int live = 0;
		tileMap.clearRects();
		spawnVisibleEntries();
		for (int slot = 0; slot <= 1189; slot += 41) {
			int type = getEntityField(slot, 0);
			int kind = getEntityField(slot, 12);
			switch (kind) {
			case 0:
			case 11:
				if (type != 0) {
					live++;
					// Word 5 holds the animation tick in its low 16 bits (field 8), so
					// incrementing the word advances the tick.
					entityData[slot + 5]++;
					// Field 22 is a delay that counts down to 0 and stays there;
					// checkScriptTriggers does nothing while it is above 0.
					int delay = getEntityField(slot, 22);
					if (--delay >= 0)
						setEntityField(slot, delay, 22);
					updatePhysics(slot);
					// An entity that physics removed takes no further steps this tick.
					if (getEntityField(slot, 0) == 0)
						break;
					advanceAnimation(slot);
					checkScriptTriggers(slot);
					// A projectile is removed when it hurts something, enters a tile with bit 1,
					// or leaves the view; its hit box includes the offsets in fields 33 and 34.
					if (kind == 11) {
						int width = getEntityField(slot, 35);
						int height = getEntityField(slot, 36);
						if (checkHit(getEntityField(slot, 4) - (width >> 1) + getEntityField(slot, 33),
								getEntityField(slot, 5) - height + getEntityField(slot, 34), width, height,
								getEntityField(slot, 23)) > 0)
							clearEntity(slot);
						int ex = getEntityField(slot, 4);
						int ey = getEntityField(slot, 5);
						if ((tileMap.tileAt(ex, ey) & 1) != 0)
							clearEntity(slot);
						if (!inCameraView(ex, ey, spriteWidths[type][0], spriteHeights[type][0]))
							clearEntity(slot);
					}
					// The box also covers type 35 itself, but typeStats gives that type 0 hit
					// points, so it never counts toward damage.
					if (type == 35) {
						int width = getEntityField(slot, 35);
						int height = getEntityField(slot, 36);
						if (checkHit(getEntityField(slot, 4) - (width >> 1) + getEntityField(slot, 33),
								getEntityField(slot, 5) - height + getEntityField(slot, 34), width, height, 100) > 0) {
							game.effects.playSfx(213);
							runAnimScript(type, 113, slot);
							setEntityField(slot, 0, 8);
						}
					}
				}
				break;

			default: {
				// Any other kind only falls: 330 is added to vy each tick and y stops at the
				// surface findEdge returns.
				int ground = tileMap.findEdge(getEntityField(slot, 4), getEntityField(slot, 5), 0);
				int ey = getEntityField(slot, 5);
				int vy = getEntityField(slot, 7);
				vy += 330;
				int newY = ey + vy;
				if (ground < newY)
					newY = ground;
				setEntityField(slot, vy, 7);
				setEntityField(slot, newY, 5);
				break;
			}
			}
		}

		return true;
	}

	/**
	 * Marks every entry of the current stage's areas as present again, then forces three fixed
	 * entries and clears flagBits. It reads game.level, so the stage must be set first.
	 */
	public void resetSpawnFlags() {
		for (int area = 0; area < areaCounts[game.level]; area++) {
			byte spawns[] = areaSpawns[game.level][area];
			int offset = 0;
			// Each list is 9n + 2 bytes, so length / 9 is n: stage0Area0 has 83 bytes and 9
			// entries.
			for (int entry = 0; entry < spawns.length / 9; entry++) {
				spawns[offset + 8] = 0;
				offset += 9;
			}

		}

		// These three are forced whatever stage is current: entry 2 of stage 0 area 2 and of stage
		// 4 area 0 become present, and entry 2 of stage 3 area 11 becomes removed.
		clearBit(0, 2, 2);
		clearBit(4, 0, 2);
		setBit(3, 11, 2);
		flagBits = 0;
	}

	/**
	 * Byte 8 of each 9-byte entry is its removed flag; spawnVisibleEntries skips removed entries.
	 */
	public void setBit(int stage, int area, int entry) {
		areaSpawns[stage][area][entry * 9 + 8] = 1;
	}

	/**
	 * Marks the entry present again, so spawnVisibleEntries may create it.
	 */
	public void clearBit(int stage, int area, int entry) {
		areaSpawns[stage][area][entry * 9 + 8] = 0;
	}

	/**
	 * Decodes the entry at offset in the current area's list into out and returns the offset of
	 * the next one, or -1 at the end marker or past the array. out holds tile x, tile y, type,
	 * variant (0 here), removed flag and entry index.
	 */
	public int readSpawnEntry(int offset, int out[]) {
		byte spawns[] = areaSpawns[game.level][game.scene];
		if (offset < spawns.length && (spawns[offset + 0] != 127 || spawns[offset + 1] != 127)) {
			byte type = -1;
			int variant = 0;
			int extraA = (spawns[offset + 4] & 0xff) * 256 + (spawns[offset + 5] & 0xff);
			int extraB = (spawns[offset + 6] & 0xff) * 256 + (spawns[offset + 7] & 0xff);
			out[0] = spawns[offset + 0];
			out[1] = spawns[offset + 1];
			out[4] = spawns[offset + 8];
			out[5] = offset / 9;
			// Only kind byte 1 yields a type; any other kind gives -1, which callers skip.
			switch (spawns[offset + 2]) {
			case 1:
				type = spawns[offset + 3];
				break;
			default:
				break;
			}
			out[2] = type;
			out[3] = variant;
			offset += 9;
			return offset;
		}
		return -1;
	}

	/**
	 * Spawns entries that are in view, not removed and have a loaded sprite. spawnedEntries marks each
	 * entry once spawned, so it is not created again while the level is loaded. loadAreaSprites must
	 * allocate spawnedEntries first, one byte per entry.
	 */
	public void spawnVisibleEntries() {
		int entry[] = new int[6];
		// index counts entries in the same order loadAreaSprites counted them, so it matches the
		// bytes of spawnedEntries.
		int index = 0;
		int next = readSpawnEntry(0, entry);
		while (next != -1) {
			int width = tileMap.unitSize;
			int height = width;
			int type = entry[2];
			int variant = entry[3];
			// A type whose part 0 is not loaded (width 0) is treated as absent and skipped.
			if (type != -1 && entry[3] == 0) {
				width = spriteWidths[type][0];
				if (width != 0) {
					height = spriteHeights[type][0];
				} else {
					type = -1;
				}
			}
			if (type != -1 && spawnedEntries[index] == 0) {
				// A tile coordinate is half a unit: tile x 20 gives 320 × unitSize >> 5 = 10
				// units, plus half a unit to centre it, and tile y 18 gives 9 units.
				int tileX = entry[0] << 4;
				int tileY = entry[1] << 4;
				int spawnX = (tileX * tileMap.unitSize >> 5) + (tileMap.unitSize >> 1);
				int spawnY = tileY * tileMap.unitSize >> 5;
				// The entry is marked only when createEntity finds a slot, so with all 30 slots
				// taken it is tried again next tick.
				if (inCameraView(spawnX, spawnY, width, height) && entry[4] == 0
						&& createEntity(type, spawnX, spawnY, variant, entry[5]) != -1)
					spawnedEntries[index] = 1;
			}
			next = readSpawnEntry(next, entry);
			index++;
		}

	}

	/**
	 * Loads the sprites of every type the area spawns, then the types created at run time: 24 and
	 * 25 for landings and hits, and 22 for the player's shot. spawnedEntries gets one byte per entry,
	 * matching the index spawnVisibleEntries counts.
	 */
	public void loadAreaSprites() {
		short sceneCounter = game.counter;
		int entry[] = new int[6];
		entryCount = 0;
		spareCount = 0;
		int next = readSpawnEntry(0, entry);
		while (next != -1) {
			int type = entry[2];
			if (type != -1) {
				switch (entry[3]) {
				case 0:
					// loadEntitySprites returns at once when part 0 is already loaded, so a type
					// listed several times is loaded once.
					loadEntitySprites(0, type, 0);
					collected[type] = true;
					break;

				default:
					break;
				}
			}
			next = readSpawnEntry(next, entry);
			entryCount++;
		}
		// Types 24, 25 and 22 are loaded in every area whether or not the list names them.
		loadEntitySprites(0, 24, 0);
		loadEntitySprites(0, 25, 0);
		loadEntitySprites(11, 22, 0);
		// Sized from the count just taken and cleared, so every entry of the area may spawn again
		// after a level is entered.
		spawnedEntries = new byte[entryCount];
		random.clearBytes(spawnedEntries);
	}

	/**
	 * Zeroes every slot, then fills the field layout. Field 0 is the type in word 0; 4 to 7 are x,
	 * y, vx and vy in words 1 to 4; 8 is the tick and 9 the motion in word 5; 12 is the kind in
	 * the top byte of word 6; 3 is hit points in the top half of word 30; 11 holds the frames in
	 * word 31.
	 */
	public void resetEntities() {
		random.clearInts(entityData);
		bitMasks[0] = 255;
		bitShifts[0] = 0;
		bitOffsets[0] = 0;
		bitMasks[12] = 255;
		bitShifts[12] = 24;
		bitOffsets[12] = 6;
		bitMasks[1] = 255;
		bitShifts[1] = 8;
		bitOffsets[1] = 0;
		bitMasks[2] = 65535;
		bitShifts[2] = 0;
		bitOffsets[2] = 30;
		bitMasks[3] = 65535;
		bitShifts[3] = 16;
		bitOffsets[3] = 30;
		bitMasks[8] = 65535;
		bitShifts[8] = 0;
		bitOffsets[8] = 5;
		bitMasks[9] = 255;
		bitShifts[9] = 16;
		bitOffsets[9] = 5;
		bitMasks[10] = 65535;
		bitShifts[10] = 0;
		bitOffsets[10] = 6;
		bitMasks[12] = 255;
		bitShifts[12] = 24;
		bitOffsets[12] = 6;
		bitMasks[4] = -1;
		bitShifts[4] = 0;
		bitOffsets[4] = 1;
		bitMasks[5] = -1;
		bitShifts[5] = 0;
		bitOffsets[5] = 2;
		bitMasks[6] = -1;
		bitShifts[6] = 0;
		bitOffsets[6] = 3;
		bitMasks[7] = -1;
		bitShifts[7] = 0;
		bitOffsets[7] = 4;
		bitMasks[13] = -1;
		bitShifts[13] = 0;
		bitOffsets[13] = 9;
		bitMasks[14] = -1;
		bitShifts[14] = 0;
		bitOffsets[14] = 10;
		bitMasks[15] = -1;
		bitShifts[15] = 0;
		bitOffsets[15] = 11;
		bitMasks[16] = -1;
		bitShifts[16] = 0;
		bitOffsets[16] = 12;
		bitMasks[17] = -1;
		bitShifts[17] = 0;
		bitOffsets[17] = 13;
		// Fields 41 to 44 and 45 to 48 are byte-wide additions to each part's width and height,
		// which drawEntity adds to the frame size.
		bitOffsets[41] = 32;
		bitOffsets[42] = 32;
		bitOffsets[43] = 32;
		bitOffsets[44] = 32;
		bitMasks[41] = 255;
		bitMasks[42] = 255;
		bitMasks[43] = 255;
		bitMasks[44] = 255;
		bitShifts[41] = 0;
		bitShifts[42] = 8;
		bitShifts[43] = 16;
		bitShifts[44] = 24;
		bitOffsets[45] = 33;
		bitOffsets[46] = 33;
		bitOffsets[47] = 33;
		bitOffsets[48] = 33;
		bitMasks[45] = 255;
		bitMasks[46] = 255;
		bitMasks[47] = 255;
		bitMasks[48] = 255;
		bitShifts[45] = 0;
		bitShifts[46] = 8;
		bitShifts[47] = 16;
		bitShifts[48] = 24;
		bitMasks[49] = -1;
		bitShifts[49] = 0;
		bitOffsets[49] = 34;
		// The mask leaves the top bit out, so the fourth part's frame byte holds at most 127.
		bitMasks[11] = 0x7fffffff;
		bitShifts[11] = 0;
		bitOffsets[11] = 31;
		bitMasks[18] = 255;
		bitShifts[18] = 0;
		bitOffsets[18] = 14;
		bitMasks[19] = 255;
		bitShifts[19] = 8;
		bitOffsets[19] = 14;
		bitMasks[20] = 255;
		bitShifts[20] = 16;
		bitOffsets[20] = 14;
		bitMasks[40] = 255;
		bitShifts[40] = 24;
		bitOffsets[40] = 14;
		bitMasks[21] = -1;
		bitShifts[21] = 0;
		bitOffsets[21] = 17;
		bitMasks[22] = -1;
		bitShifts[22] = 0;
		bitOffsets[22] = 18;
		bitMasks[23] = -1;
		bitShifts[23] = 0;
		bitOffsets[23] = 19;
		bitMasks[24] = -1;
		bitShifts[24] = 0;
		bitOffsets[24] = 20;
		bitMasks[25] = -1;
		bitShifts[25] = 0;
		bitOffsets[25] = 21;
		bitMasks[26] = -1;
		bitShifts[26] = 0;
		bitOffsets[26] = 22;
		bitMasks[27] = -1;
		bitShifts[27] = 0;
		bitOffsets[27] = 23;
		bitMasks[28] = -1;
		bitShifts[28] = 0;
		bitMasks[33] = -1;
		bitShifts[33] = 0;
		bitOffsets[33] = 26;
		bitMasks[34] = -1;
		bitShifts[34] = 0;
		bitOffsets[34] = 27;
		bitMasks[35] = -1;
		bitShifts[35] = 0;
		bitOffsets[35] = 28;
		bitMasks[36] = -1;
		bitShifts[36] = 0;
		bitOffsets[36] = 29;
		bitOffsets[28] = 24;
		bitMasks[29] = 255;
		bitShifts[29] = 0;
		bitOffsets[29] = 25;
		bitMasks[30] = 255;
		bitShifts[30] = 8;
		bitOffsets[30] = 25;
		// Word 25 packs fields 29 (bits 0 to 7), 30 (8 to 15), 31 (16), 32 (17), 37 (18) and 38
		// (19 to 22).
		bitMasks[31] = 1;
		bitShifts[31] = 16;
		bitOffsets[31] = 25;
		bitMasks[38] = 15;
		bitShifts[38] = 19;
		bitOffsets[38] = 25;
		bitMasks[37] = 1;
		bitShifts[37] = 18;
		bitOffsets[37] = 25;
		bitMasks[32] = 1;
		bitShifts[32] = 17;
		bitOffsets[32] = 25;
		bitMasks[39] = -1;
		bitShifts[39] = 0;
		bitOffsets[39] = 35;
		bitMasks[39] = -1;
		bitShifts[39] = 0;
		bitOffsets[39] = 35;
		bitMasks[50] = 255;
		bitShifts[50] = 0;
		bitOffsets[50] = 39;
		bitMasks[51] = 255;
		bitShifts[51] = 0;
		bitOffsets[51] = 40;
	}

	/**
	 * Loads up to four sprite parts for type and records each part's handle and frame size. The
	 * loop stops at the first part that already has a width, so a type whose part 0 is loaded is
	 * left alone.
	 */
	public void loadEntitySprites(int kind, int type, int handleOffset) {
		for (int part = 0; part < 4; part++) {
			if (spriteWidths[type][part] != 0) {
				return;
			}

			String name = spriteNames[type];
			if (part != 0) {
				name = (new StringBuffer(String.valueOf(name))).append(part).toString();
			}
			byte layout = entityTypeData[(type << 2) + part];
			int rows = (layout >> 4) & 0xf;
			int columns = layout & 0xf;
			if (columns != 0) {
				int image = screen.loadImage(name) & 0xff;
				// Example: a layout byte of 0x24 means 2 rows and 4 columns, so a 400-wide,
				// 100-high image gives frames 100 wide and 50 high.
				int width = random.ceilDiv(screen.imageWidthUnits(image), columns);
				int height = random.ceilDiv(screen.imageHeightUnits(image), rows);
				// handleOffset is added to the handle byte; drawEntity keeps only the low seven
				// bits of it.
				spriteHandles[type][part] = (byte) ((image & 0xff) + handleOffset);
				spriteWidths[type][part] = width;
				spriteHeights[type][part] = height;
			}
		}

	}

	/**
	 * Draws each visible part at screen point (x, y), the bottom centre. Field 38 has one bit per
	 * part and field 11 one frame byte per part, and both are shifted along as the loop moves to
	 * the next part.
	 */
	public void drawEntity(int slot, int x, int y, int type, int layer) {
		int frames = getEntityField(slot, 11);
		int parts = getEntityField(slot, 38);
		for (int part = 0; part < 4; part++) {
			if ((parts & 1) != 0) {
				// Fields 41 to 44 and 45 to 48 enlarge each part, and the frame step in the source
				// image grows with the enlarged width.
				int width = spriteWidths[type][part] + getEntityField(slot, 41 + part);
				int height = spriteHeights[type][part] + getEntityField(slot, 45 + part);
				int srcX = (frames & 0xff) * width;
				int srcY = 0;
				int columns = entityTypeData[(type << 2) + part] & 0xf;
				int rows = (entityTypeData[(type << 2) + part] >> 4) & 0xf;
				// The sprite is flipped when facing (field 21) is positive.
				boolean flip = getEntityField(slot, 21) > 0;
				if (columns == 1)
					srcX = 0;
				if (rows == 1)
					srcY = 0;
				int image = spriteHandles[type][part] & 0x7f;
				screen.drawSprite(image, x - (width >> 1), y - height, width, height, srcX, srcY, flip);
			}
			parts >>= 1;
			frames >>= 8;
		}

	}

	/**
	 * Draws every live entity in view, trail copies first and the entity on top, then optional
	 * debug text.
	 */
	public boolean drawEntities(int pass) {
		for (int slot = 0; slot <= 1189; slot += 41) {
			int type = getEntityField(slot, 0);
			int kind = getEntityField(slot, 12);
			// Words 1 and 2 are fields 4 and 5, so these are x and y on screen.
			int screenX = entityData[slot + 1] - tileMap.scrollX;
			int screenY = entityData[slot + 2] - tileMap.scrollY;
			// Only kinds 0 and 11 with a type, in view and with a non-zero handle are drawn; kinds
			// that only fall are not drawn here.
			if ((kind == 0 || kind == 11) && type != 0
					&& inCameraView(getEntityField(slot, 4), getEntityField(slot, 5), spriteWidths[type][0],
							spriteHeights[type][0])
					&& (spriteHandles[type][0] & 0x7f) != 0) {
				int layer = getEntityField(slot, 32);
				int baseX = screenX;
				int baseY = screenY;
				// A non-zero field 29 draws ghost copies first; its low four bits become the frame
				// for all copies, and field 11 is restored afterwards.
				int trail = getEntityField(slot, 29);
				if (trail != 0) {
					int savedFrames = getEntityField(slot, 11);
					setEntityField(slot, trail & 0xf, 11);
					// With bit 7 set, four copies trail behind the direction of motion, two thirds
					// of the width apart, each snapped with findEdge.
					if ((trail & ~0x7f) != 0) {
						int stepX = spriteWidths[type][0] * 2 / 3;
						if (getEntityField(slot, 6) > 0)
							stepX = -stepX;
						for (int copy = 0; copy < 4; copy++) {
							screenX += stepX;
							screenY = tileMap.findEdge(screenX, screenY, 0);
							drawEntity(slot, screenX, screenY, type, layer);
						}
					} else {
						// Otherwise twelve copies step from the current point toward the spawn
						// point in fields 27 and 28; a gap of 1200 gives steps of 100.
						int stepX = (getEntityField(slot, 27) - getEntityField(slot, 4)) / 12;
						int stepY = (getEntityField(slot, 28) - getEntityField(slot, 5)) / 12;
						for (int copy = 0; copy < 12; copy++) {
							screenX += stepX;
							screenY += stepY;
							drawEntity(slot, screenX, screenY, type, layer);
						}
					}
					setEntityField(slot, savedFrames, 11);
				}
				drawEntity(slot, baseX, baseY, type, layer);
			}
		}

		// Stage, area and the player's map position are printed only when both showLocation and
		// cheats are on.
		if (menu.showLocation && random.cheatsEnabled) {
			screen.drawText((new StringBuffer("Stage: ")).append(game.level).append(" Area: ")
					.append(game.scene).toString(), 0, 0, 50, 10, 10);
			screen.drawText((new StringBuffer("mapX: ")).append(screen.unitsToPixelsRound(playerX)).append(" mapY: ")
					.append(screen.unitsToPixelsRound(playerY)).toString(), 0, 0, 50, 10, 30);
		}
		return true;
	}

	/**
	 * Runs the effect of touching an entity of type; checkHit calls it for each overlapped kind-0
	 * entity when probing with damage 0. Many cases play a scene on the first touch, remembered by
	 * a game flag, and act on later touches.
	 */
	public void handleTrigger(int type, int slot) {
		// Positions become half-unit tile coordinates, the scale the spawn lists use.
		int tileX = 2 * getEntityField(slot, 4) / tileMap.unitSize;
		int tileY = 2 * getEntityField(slot, 5) / tileMap.unitSize;
		switch (type) {
		case 8:
		case 36:
			handleStateTransition(slot, false);
			break;

		// Type 18: the first touch plays a scene at this tile and sets flag 1; later touches in
		// stage 0, while flag 0 is unset, set goalReached.
		case 18:
			if (!game.hasFlag(1)) {
				game.matchScene(game.level, game.scene, tileX, tileY, true);
				game.setFlag(1);
				break;
			}
			if (!game.hasFlag(0) && game.level == 0) {
				goalReached = true;
			}
			break;

		// Type 19 sets flag 0, then acts by stage: stage 0 removes two entries for good, unfreezes
		// the player and clears all input so no key carries over; stage 1 plays a scene; stage 3
		// marks two more entries removed.
		case 19:
			if (!game.hasFlag(0)) {
				game.effects.playSfx(131);
			}
			game.setFlag(0);
			scripted = true;
			switch (game.level) {
			case 0:
				setBit(0, 2, 0);
				removeEntityByType(18);
				setBit(0, 2, 1);
				removeEntityByType(19);
				frozen = false;
				nextState = 257;
				input.keyPrev = 0;
				input.keyPressed = 0;
				input.keyState = 0;
				input.clearKeyStack();
				return;

			case 1:
				setBit(1, 10, 0);
				removeEntityByType(19);
				game.matchScene(game.level, game.scene, tileX, tileY, false);
				return;

			case 3:
				setBit(3, 11, 2);
				setBit(3, 7, 3);
				removeEntityByType(19);
				return;

			default:
				return;
			}

		// Type 20 blocks the player's right side for this tick and marks touchingBarrier.
		case 20:
			pendingFlags |= 4;
			touchingBarrier = true;
			break;

		// Type 26 runs the two-touch transition and keeps its entry removed afterwards. In stage 0
		// area 2, when it stands on the first entry's tile, the player is moved onto it and
		// goalReached is set.
		case 26:
			handleStateTransition(slot, true);
			if (game.level == 0 && game.scene == 2) {
				int entry[] = new int[6];
				readSpawnEntry(0, entry);
				if (tileX == entry[0] && tileY == entry[1]) {
					touchingBarrier = false;
					playerX = tileX * tileMap.unitSize >> 1;
					goalReached = true;
					focusX = playerX;
					focusY = playerY;
					panelX = cameraOffsetX;
					panelY = cameraOffsetY;
				}
			}
			break;

		case 27:
			handleHealPickup(type, slot);
			break;

		case 28:
		case 29:
		case 30:
		case 31:
		case 44:
			handleItemPickup(type, slot);
			break;

		// Type 33 plays one scene on first touch, sets flags 4 and 5 and stops the player; a
		// second scene plays while flag 5 is unset. It also blocks the left side each tick it is
		// touched.
		case 33:
			if (!game.hasFlag(4)) {
				game.matchScene(game.level, game.scene, 92, 18, false);
				game.setFlag(4);
				game.setFlag(5);
				velocityX = 0;
			} else if (!game.hasFlag(5)) {
				game.matchScene(game.level, game.scene, 1, 1, false);
				game.setFlag(5);
			}
			pendingFlags |= 2;
			touchingBarrier = true;
			break;

		// Type 34: with flag 9 set it is removed for good with a sound; with flag 0 the first
		// touch sets flag 9 and plays a scene; without flag 0 it marks touchingBarrier and plays
		// another scene once, remembered by flag 10.
		case 34:
			if (game.hasFlag(9)) {
				setBit(1, 12, 0);
				removeEntityByType(34);
				game.effects.playSfx(97);
			}
			if (game.hasFlag(0)) {
				if (!game.hasFlag(9)) {
					game.setFlag(9);
					game.matchScene(game.level, game.scene, tileX, tileY, true);
				}
				break;
			}
			touchingBarrier = true;
			if (!game.hasFlag(10) && !game.hasFlag(9)) {
				game.setFlag(10);
				game.matchScene(game.level, game.scene, 2, 2, true);
			}
			break;

		// Type 37 blocks the left side like type 33, without the scenes.
		case 37:
			pendingFlags |= 2;
			touchingBarrier = true;
			break;

		// Type 40 plays three scenes on successive touches, remembered by flags 16, 17 and 18; the
		// first also stops all effects and plays sound 4.
		case 40:
			if (!game.hasFlag(16)) {
				game.effects.stopAll();
				game.effects.playSfx(4);
				game.matchScene(4, 2, 7, 7, false);
				game.setFlag(16);
				break;
			}
			if (!game.hasFlag(17)) {
				game.matchScene(4, 2, 8, 8, true);
				game.setFlag(17);
				break;
			}
			if (!game.hasFlag(18)) {
				game.matchScene(4, 2, 9, 9, true);
				game.setFlag(18);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The first touch plays a scene and sets flag 2 instead of healing; each later touch heals and
	 * removes the pickup for good.
	 */
	public void handleHealPickup(int type, int slot) {
		if (!game.hasFlag(2)) {
			int tileX = 2 * getEntityField(slot, 4) / tileMap.unitSize;
			int tileY = 2 * getEntityField(slot, 5) / tileMap.unitSize;
			game.matchScene(game.level, game.scene, tileX, tileY, true);
			game.setFlag(2);
		} else {
			game.effects.playSfx(130);
			// Heals a quarter of maxHealth: 99 >> 2 is 24, so 50 becomes 74 and 80 becomes 99
			// after the cap.
			health += maxHealth >> 2;
			if (health > maxHealth)
				health = maxHealth;
			int spawnIndex = getEntityField(slot, 49);
			setBit(game.level, game.scene, spawnIndex);
			// Frees the lowest slot holding type 27, which need not be the touched slot.
			removeEntityByType(27);
		}
	}

	/**
	 * Two-touch trigger on game flag 6: the first touch plays a scene here and sets the flag when
	 * matchScene returns true; the next touch removes the entity, marks its entry removed when
	 * persist is set, and toggles the flag back.
	 */
	public void handleStateTransition(int slot, boolean persist) {
		if (!game.hasFlag(6)) {
			int tileX = 2 * getEntityField(slot, 4) / tileMap.unitSize;
			int tileY = 2 * getEntityField(slot, 5) / tileMap.unitSize;
			if (game.matchScene(game.level, game.scene, tileX, tileY, true))
				game.setFlag(6);
		} else {
			int spawnIndex = getEntityField(slot, 49);
			int tileX = 2 * getEntityField(slot, 4) / tileMap.unitSize;
			int tileY = 2 * getEntityField(slot, 5) / tileMap.unitSize;
			if (persist)
				setBit(game.level, game.scene, spawnIndex);
			clearEntity(slot);
			game.toggleFlag(6);
		}
	}

	/**
	 * Records the touched pickup in flagBits, plays the introduction scene once (flag 3), and
	 * removes the entry for good. When all five bits are set, flag 6 decides between playing a
	 * scene and toggling the flag off.
	 */
	public void handleItemPickup(int type, int slot) {
		if (type == 28)
			flagBits |= 1;
		if (type == 29)
			flagBits |= 2;
		if (type == 30)
			flagBits |= 4;
		if (type == 31)
			flagBits |= 8;
		if (type == 44)
			flagBits |= 0x10;
		if (!game.hasFlag(3)) {
			int tileX = 2 * getEntityField(slot, 4) / tileMap.unitSize;
			int tileY = 2 * getEntityField(slot, 5) / tileMap.unitSize;
			game.matchScene(game.level, game.scene, tileX, tileY, true);
			game.setFlag(3);
		}
		game.effects.playSfx(130);
		int spawnIndex = getEntityField(slot, 49);
		int tileX = 2 * getEntityField(slot, 4) / tileMap.unitSize;
		int tileY = 2 * getEntityField(slot, 5) / tileMap.unitSize;
		setBit(game.level, game.scene, spawnIndex);
		clearEntity(slot);
		// all five pieces collected
		if (flagBits == 31)
			if (!game.hasFlag(6)) {
				game.matchScene(7, 7, 7, 7, true);
				game.setFlag(6);
			} else {
				game.toggleFlag(6);
			}
	}

	/**
	 * Tests a box against every kind-0 entity's hit box. With damage above 0 it hurts each
	 * overlapped entity that has hit points and returns the total dealt; with damage 0 it is the
	 * player's probe, calling handleTrigger for each overlapped entity and returning the sum of
	 * their damage fields.
	 */
	public int checkHit(int x, int y, int width, int height, int damage) {
		int damageDealt = 0;
		// These flags are cleared on every call, so a value handleTrigger sets lasts only until
		// the next checkHit.
		this.nearestDist = Integer.MAX_VALUE;
		blocked = false;
		goalReached = false;
		scripted = false;
		touchedWall = false;
		int playerDamage = 0;
		for (int slot = 0; slot <= 1189; slot += 41) {
			// Projectiles are never hit, so a shot cannot hit itself or another shot.
			int kind = getEntityField(slot, 12);
			if (kind == 11)
				continue;
			int type = getEntityField(slot, 0);
			if (type == 0 && kind == 0)
				continue;
			int ex = getEntityField(slot, 4);
			int ey = getEntityField(slot, 5);
			int hitWidth = 0;
			int hitHeight = 0;
			if (kind == 0) {
				hitWidth = getEntityField(slot, 35);
				hitHeight = getEntityField(slot, 36);
			}
			// Only kind 0 has a hit box; other kinds and entities with width 0 are skipped.
			if (hitWidth == 0)
				continue;
			int hitPoints = getEntityField(slot, 3);
			if (rectsOverlap(ex - (hitWidth >> 1), ey - hitHeight, hitWidth, hitHeight, x, y, width, height)) {
				if (damage > 0) {
					// Entities with 0 hit points, such as types 27 to 31, take no damage and add
					// nothing to the total.
					if (hitPoints > 0) {
						damageDealt += damage;
						int remaining = hitPoints - damage;
						if (remaining < 0)
							remaining = 0;
						// Each hit spawns a type 25 effect at the centre of the attacking box; the
						// total grows per entity, so two enemies hit by 25 return 50.
						createEntity(25, x + (width >> 1), y + (height >> 1), 0, 0);
						setEntityField(slot, remaining, 3);
						if (remaining > 0) {
							// A survivor reverses its horizontal speed, except type 6.
							if (getEntityField(slot, 0) != 6)
								setEntityField(slot, -getEntityField(slot, 6), 6);
							int sfx = -1;
							// Sound 45 for types 4, 11, 13, 15 and 32, 46 for 5, 16, 17 and 21,
							// none otherwise.
							if (type != 4 && type != 11 && type != 13 && type != 15 && type != 32) {
								if (type == 5 || type == 16 || type == 17 || type == 21)
									sfx = 46;
							} else {
								sfx = 45;
							}
							if (sfx != -1)
								game.effects.playSfx(sfx);
						}
					}
				} else if (kind == 0) {
					handleTrigger(getEntityField(slot, 0), slot);
					// When dying is set, or the touched entity's death label has already fired,
					// the probe stops with 0 and later entities are not checked this call.
					if (dying)
						return 0;
					if ((getEntityField(slot, 39) & 0x100000) != 0)
						return 0;
					playerDamage += getEntityField(slot, 23);
				}
			}
		}

		// Contact damage comes first; with damage 0 nothing is dealt, so the two sums never mix.
		if (playerDamage != 0)
			return playerDamage;
		return damageDealt;
	}

	/**
	 * Takes the same subsystem references as bind.
	 */
	public void attach(GameCore holder) {
		game = holder;
		screen = holder.renderer;
		random = holder.context;
		tileMap = holder.map;
		input = holder.controller;
		menu = holder.menu;
	}

	/**
	 * Stages 2 and 4 use the "f" sheets and the others "p"; sheets load only when the prefix
	 * changes and only into ids still 0. The frame size comes from sheet 0, four frames across and
	 * two down, and the panel's from "pan", eleven frames across.
	 */
	public void loadPlayerSprites() {
		if (!spritePrefix.equals(game.level != 2 && game.level != 4 ? "p" : "f")) {
			spritePrefix = game.level != 2 && game.level != 4 ? "p" : "f";
			for (int i = 0; i <= 3; i++)
				if (spriteIds[i] == 0)
					spriteIds[i] = screen.loadImage((new StringBuffer(String.valueOf(spritePrefix))).append(i + 1).toString());

			if (spriteIds[4] == 0)
				spriteIds[4] = screen.loadImage("p5");
		}
		playerWidth = random.ceilDiv(screen.imageWidthUnits(spriteIds[0]), 4);
		playerHeight = screen.imageHeightUnits(spriteIds[0]) >> 1;
		if (panIndex == 0)
			panIndex = screen.loadImage("pan");
		panelWidth = random.ceilDiv(screen.imageWidthUnits(panIndex), 11);
		panelHeight = screen.imageHeightUnits(panIndex);
	}

	/**
	 * Full health of 99, state 257 and facing left, with blocked and dying cleared.
	 */
	public boolean startLevel() {
		playerState = 257;
		maxHealth = 99;
		health = maxHealth;
		facingDir = -1;
		blocked = false;
		dying = false;
		return true;
	}

	/**
	 * Restores health to maxHealth and clears charge, hurt and off-edge counters, leaving position
	 * and facing as they are.
	 */
	public boolean resetPlayer() {
		playerState = 257;
		hurtTimer = 0;
		shotCharge = 0;
		offEdgeTicks = 0;
		health = maxHealth;
		return true;
	}

	/**
	 * Returns the first zone whose stage and area match and whose rectangle strictly contains (x,
	 * y), or -1; bounds are in whole units.
	 */
	public int findZone(int x, int y) {
		for (int zone = 0; zone < zoneBounds.length >> 3; zone++)
			if (game.level == zoneBounds[zone * 8 + 0]
					&& game.scene == zoneBounds[zone * 8 + 1]
					&& x > zoneBounds[zone * 8 + 2] * tileMap.unitSize
					&& y > zoneBounds[zone * 8 + 3] * tileMap.unitSize
					&& x < zoneBounds[zone * 8 + 4] * tileMap.unitSize
					&& y < zoneBounds[zone * 8 + 5] * tileMap.unitSize)
				return zone;

		return -1;
	}

	/**
	 * On the very first call the player starts at the stage's start tile. Later calls restore the
	 * position saved in game.entryX and game.entryY; on re-entry, entryEdge 0 places the player at
	 * the right edge and entryEdge 2 at the left edge.
	 */
	public boolean startPlayerState() {
		offEdgeTicks = 0;
		pitHit = false;
		flagPad = false;
		if (firstFrame) {
			firstFrame = false;
			levelStartedFlag = false;
			playerX = startTileX[game.level] * tileMap.unitSize;
			playerY = startTileY[game.level] * tileMap.unitSize;
			game.entryX = playerX;
			game.entryY = playerY;
			// Start tiles left of x 14 face right, others face left.
			if (startTileX[game.level] < 14)
				facingDir = 1;
			else
				facingDir = -1;
			playerY = tileMap.findEdge(playerX, playerY, 0);
		} else {
			playerX = game.entryX;
			playerY = game.entryY;
			// On re-entering the stage's start scene before levelStartedFlag is set, the player
			// goes back to the start tile.
			if (game.scene == MapRenderer.levelStartScenes[game.level] && !levelStartedFlag) {
				playerX = startTileX[game.level] * tileMap.unitSize;
				playerY = startTileY[game.level] * tileMap.unitSize;
				playerY = tileMap.findEdge(playerX, playerY, 0);
				if (startTileX[game.level] < 14)
					facingDir = 1;
				else
					facingDir = -1;
			} else {
				// Entering from one edge puts the player at the opposite side of the world: a unit
				// inside the right edge, or half a unit inside the left.
				if (game.entryEdge == MapRenderer.EDGE_LEFT)
					playerX = tileMap.worldWidth - tileMap.unitSize;
				if (game.entryEdge == MapRenderer.EDGE_RIGHT)
					playerX = (tileMap.unitSize >> 1) + 1;
				playerY = tileMap.findEdge(playerX, playerY, 0);
			}
			levelStartedFlag = true;
			menu.confirmed = false;
		}
		if (!spritePrefix.equals(game.level != 2 && game.level != 4 ? "p" : "f")) {
			spritePrefix = game.level != 2 && game.level != 4 ? "p" : "f";
			for (int i = 0; i <= 3; i++)
				if (spriteIds[i] == 0)
					spriteIds[i] = screen.loadImage((new StringBuffer(String.valueOf(spritePrefix))).append(i + 1)
							.toString());

			if (spriteIds[4] == 0)
				spriteIds[4] = screen.loadImage("p5");
		}
		// The camera may go a sixteenth of a unit beyond each world edge.
		int margin = tileMap.unitSize >> 4;
		cameraMaxX = tileMap.worldWidth + margin;
		cameraMaxY = tileMap.worldHeight + margin;
		cameraMinX = -margin;
		cameraMinY = -margin;
		tileMap.firstFrame = true;
		tileMap.scrollSpeed = 1;
		// The scroll puts the player half of the 65536 view width from the left and 49152 from the
		// top.
		tileMap.scrollTo(playerX - 32768, playerY - 49152);
		prevFacing = facingDir;
		playerState = 257;
		velocityX = 0;
		velocityY = 0;
		return true;
	}

	public boolean noOp() {
		return true;
	}

	/**
	 * One player tick: positions the camera, samples terrain, runs the current state, tests
	 * contact damage, advances timers and switches to nextState. In free mode (flying or flyState
	 * 1) only keys move the player; scene exits are checked in both modes.
	 */
	public boolean updatePlayer() {
		int held = input.keyState;
		int pressed = input.keyPressed;
		frameEvents = 0;
		if (facingDir == 0)
			facingDir = 1;
		// A changed facing restarts the turn timer that speeds up the camera.
		if (prevFacing != facingDir)
			turnTimer = 15;
		prevFacing = facingDir;
		nextState = playerState;
		if (!flying && flyState != 1) {
			if (frozen) {
				tileMap.scrollSpeed = 1;
				tileMap.scrollTo(focusX - 32768, focusY - 49152);
			} else {
				// Inside a zone the camera heads for the zone's fixed point at scroll speed 3.
				int zone = findZone(this.playerX, this.playerY);
				if (zone != -1) {
					tileMap.scrollSpeed = 3;
					tileMap.scrollTo(zoneBounds[zone * 8 + 6] * tileMap.unitSize,
							zoneBounds[zone * 8 + 7] * tileMap.unitSize);
				} else {
					// Speed 3 right after a turn and 2 while turnTimer runs down; in states 258,
					// 266 and 66, or while moving, it is 1; standing in states 5 and 13 gives 2;
					// otherwise it keeps its last value.
					if (turnTimer > 12) {
						tileMap.scrollSpeed = 3;
					} else if (turnTimer > 0) {
						tileMap.scrollSpeed = 2;
					} else if (playerState != 258 && playerState != 266 && playerState != 66) {
						if (velocityX != 0) {
							tileMap.scrollSpeed = 1;
						} else if (playerState == 5 || playerState == 13) {
							tileMap.scrollSpeed = 2;
						}
					} else {
						tileMap.scrollSpeed = 1;
					}
					// The view leads a quarter of its width (65536 >> 2) in the facing direction
					// and drops by playerHeight in states 5 and 13.
					tileMap.scrollTo(this.playerX - 32768 + (65536 >> 2) * facingDir,
							this.playerY - 49152 + (playerState != 5 && playerState != 13 ? 0 : playerHeight));
				}
			}
		} else {
			tileMap.scrollTo(this.playerX - 32768, this.playerY - 32768);
		}
		// Screen positions are taken after scrolling so drawing matches this tick's camera.
		cameraOffsetX = this.playerX - tileMap.scrollX;
		cameraOffsetY = this.playerY - tileMap.scrollY;
		panelX = focusX - tileMap.scrollX;
		panelY = focusY - tileMap.scrollY;
		int halfPanelHeight = panelHeight >> 1;
		int halfPanelWidth = panelWidth >> 1;
		// Keeps the panel at least half its size inside the 65536 by 87381 view, moving focusX or
		// focusY with it.
		if (panelX < halfPanelWidth) {
			panelX = halfPanelWidth;
			focusX = panelX + tileMap.scrollX;
		}
		if (panelY < halfPanelHeight) {
			panelY = halfPanelHeight;
			focusY = panelY + tileMap.scrollY;
		}
		if (panelX > 65536 - halfPanelWidth) {
			panelX = 65536 - halfPanelWidth;
			focusX = panelX + tileMap.scrollX;
		}
		if (panelY > 87381 - halfPanelHeight) {
			panelY = 87381 - halfPanelHeight;
			focusY = panelY + tileMap.scrollY;
		}
		if (!flying && flyState != 1) {
			if (frozen) {
				int fx = focusX;
				int fy = focusY;
				int quarter = tileMap.quarterUnit;
				int side = panelWidth * 5 / 8 >> 1;
				// The panel is sampled like the player; tryClimb and applyVerticalVelocity read
				// these values.
				cutsceneSamples[0] = tileMap.tileAt(fx, fy - panelHeight);
				cutsceneSamples[9] = 0;
				cutsceneSamples[1] = tileMap.tileAt(fx - side, fy - (panelHeight >> 1));
				cutsceneSamples[2] = tileMap.tileAt(fx + side, fy - (panelHeight >> 1));
				cutsceneSamples[4] = tileMap.tileAt(fx - quarter, fy - quarter);
				cutsceneSamples[3] = tileMap.tileAt(fx + quarter, fy - quarter);
				cutsceneSamples[6] = tileMap.tileAt(fx, fy - 50);
				cutsceneSamples[5] = tileMap.tileAt(fx, fy + 50);
				cutsceneSamples[7] = tileMap.tileAt(fx, fy + 50 + tileMap.quarterUnit);
				cutsceneSamples[8] = tileMap.tileAt(fx, fy - (panelHeight >> 1));
			}
			int px = this.playerX;
			int py = this.playerY;
			int quarter = tileMap.quarterUnit;
			int side = playerWidth * 5 / 8 >> 1;
			terrainSamples[0] = tileMap.tileAt(px, py - playerHeight);
			terrainSamples[1] = tileMap.tileAt(px - side, py - (playerHeight >> 1));
			terrainSamples[2] = tileMap.tileAt(px + side, py - (playerHeight >> 1));
			terrainSamples[4] = tileMap.tileAt(px - quarter, py - quarter);
			terrainSamples[3] = tileMap.tileAt(px + quarter, py - quarter);
			terrainSamples[6] = tileMap.tileAt(px, py - 50);
			terrainSamples[5] = tileMap.tileAt(px, py + 50);
			terrainSamples[7] = tileMap.tileAt(px, py + 50 + tileMap.quarterUnit);
			terrainSamples[8] = tileMap.tileAt(px, py - (playerHeight >> 1));
			terrainSamples[9] = tileMap.tileAt(px, py - playerHeight + playerHeight / 5);
			wallState = 0;
			if (terrainSamples[0] == 2 || terrainSamples[9] == 2)
				wallState = 1;
			// wallState 2 needs an empty tile at head height and a value-1 tile a fifth of the
			// height lower, on the side the player faces.
			if (tileMap.tileAt(px + side, py - playerHeight) == 0
					&& tileMap.tileAt(px + side, py - playerHeight + playerHeight / 5) == 1 && facingDir > 0
					|| tileMap.tileAt(px - side, py - playerHeight) == 0
							&& tileMap.tileAt(px - side, py - playerHeight + playerHeight / 5) == 1 && facingDir < 0)
				wallState = 2;
			// Entity rectangles from updatePhysics count as solid side samples.
			if (tileMap.containsPoint(px - quarter, py - (playerHeight >> 1)))
				terrainSamples[1] = 1;
			if (tileMap.containsPoint(px + quarter, py - (playerHeight >> 1)))
				terrainSamples[2] = 1;
			// In stage 4 area 0, until flag 12 is set, the player cannot move right past x 271939.
			if (game.level == 4 && game.scene == 0 && !game.hasFlag(12) && px >= 271939) {
				pendingFlags |= 4;
			}
			// Example: pendingFlags 4 sets terrainSamples[2], which stops rightward motion in
			// applyHorizontalVelocity.
			if (pendingFlags != 0) {
				for (int bit = 0; bit < 10; bit++)
					if ((pendingFlags & 1 << bit) != 0)
						terrainSamples[bit] = 1;

				pendingFlags = 0;
			}
			// Stays true only in states that do not clear it; while true, applyGravity does not
			// count fallTicks.
			stateActive = true;
			switch (playerState) {
			// State 5 keeps the player still; any key in 0x503, which includes up and down,
			// returns to 257, and fire starts the charged shot in state 13.
			case 5:
				jumping = false;
				applyHorizontalInput(false);
				applyGravity();
				velocityX = 0;
				if (nextState != 66 && (pressed & 0x503) != 0)
					nextState = 257;
				if ((pressed & 0x10) != 0) {
					shotCharge = 0;
					nextState = 13;
				}
				break;

			// States 13, 265 and 266 shoot from states 5, 257 and 258; 266 still steers, falls and
			// can land in 257 mid-shot.
			case 13:
			case 265:
			case 266:
				if (playerState == 266) {
					stateActive = false;
					applyHorizontalInput(true);
					applyHorizontalVelocity();
					if (applyGravity())
						nextState = 257;
				} else {
					applyGravity();
				}
				// holding fire charges the shot
				if ((input.keyState & 0x10) != 0 && shotCharge < 15) {
					shotCharge++;
					shooting = false;
					break;
				}
				shooting = true;
				// The shot leaves once the state has lasted more than minFrames ticks, and the
				// state returns: 265 to 257, 13 to 5, 266 to 258.
				if (stateFrames > 1 * minFrames) {
					int power = tableLookup(22, 2, 0);
					if (playerState == 265) {
						nextState = 257;
						shootProjectile(22, this.playerX + 5000 * facingDir, this.playerY - 12000, power);
					} else if (playerState == 13) {
						nextState = 5;
						shootProjectile(22, this.playerX + 5000 * facingDir, this.playerY - 9000, power);
					} else if (playerState == 266) {
						nextState = 258;
						shootProjectile(22, this.playerX + 5000 * facingDir, this.playerY - 12000, power);
					}
				}
				// shotCharge is cleared whether or not the shot left, so releasing fire within the
				// first minFrames ticks fires with charge 0.
				shotCharge = 0;
				break;

			// State 66 steers and falls like 258 and can start a ledge climb.
			case 66:
				stateActive = false;
				applyHorizontalInput(true);
				applyHorizontalVelocity();
				if (applyGravity())
					nextState = 257;
				if (pitHit) {
					nextState = 16386;
					if (wallState == 2) {
						stateFrames = 5;
						break;
					}
					stateFrames = 0;
				}
				break;

			// State 257 is the grounded state: it resets jump bookkeeping and runs the door, walk,
			// jump, crouch, gravity and panel checks.
			case 257:
				// A touched barrier opens when flag 0 is set, or always in stage 2: stages 0 and 3
				// clear flag 0 and remove two entries for good, and stage 2 toggles flag 5 if the
				// player was moving.
				if (touchingBarrier && (game.hasFlag(0) || game.level == 2)) {
					if (game.level == 0) {
						game.toggleFlag(0);
						setBit(0, 2, 2);
						removeEntityByType(20);
						setBit(0, 2, 3);
						removeEntityByType(39);
						game.effects.playSfx(97);
					} else if (game.level == 2) {
						if (velocityX != 0) {
							game.toggleFlag(5);
							velocityX = 0;
						}
					} else if (game.level == 3) {
						game.toggleFlag(0);
						setBit(3, 7, 0);
						removeEntityByType(37);
						setBit(3, 7, 4);
						removeEntityByType(38);
						game.effects.playSfx(97);
					}
				}
				jumping = false;
				jumpCount = 0;
				fallTicks = 0;
				// Order matters: a door choice, a jump or crouch and the panel switch each write
				// nextState, and later writes win; the jump sets velocityY before gravity runs.
				checkAction();
				applyHorizontalInput(false);
				tryJump(0);
				applyHorizontalVelocity();
				checkCrouch();
				applyGravity();
				startPanel();
				// Any movement ends the barrier contact; a trigger sets it again while still
				// touching.
				if (velocityX != 0 || velocityY != 0)
					touchingBarrier = false;
				// A ledge grab starts the climb state; a wallState 2 grab starts at stateFrames 5,
				// which is climb step 2.
				if (pitHit) {
					shotCharge = 0;
					nextState = 16386;
					if (wallState == 2) {
						stateFrames = 5;
						break;
					}
					stateFrames = 0;
					break;
				}
				// Leaving the ground switches to state 258 and ends a mid-air turn.
				if (velocityY != 0) {
					nextState = 258;
					turning = false;
				}
				// Fire starts state 265 unless goalReached is set.
				if ((pressed & 0x10) != 0 && !goalReached) {
					shotCharge = 0;
					nextState = 265;
				}
				break;

			// State 258 is airborne: it steers, may grab a ledge, lands back in 257, and fire
			// starts 266.
			case 258:
				stateActive = false;
				applyHorizontalInput(true);
				applyHorizontalVelocity();
				if (applyGravity())
					nextState = 257;
				if (pitHit) {
					shotCharge = 0;
					nextState = 16386;
					if (wallState == 2) {
						stateFrames = 5;
						break;
					}
					stateFrames = 0;
					break;
				}
				if ((pressed & 0x10) != 0) {
					shotCharge = 0;
					nextState = 266;
				}
				break;

			// Hurt state: horizontal speed halves each tick and the player returns to 257 after 5
			// ticks.
			case 272:
				shotCharge = 0;
				applyGravity();
				applyHorizontalVelocity();
				if (stateFrames > 4)
					nextState = 257;
				velocityX >>= 1;
				break;

			// State 512 fixes the frame and asks the game to show its retry screen every tick.
			case 512:
				animFrame = 1;
				game.showTryAgain();
				break;

			case 1024:
				animFrame = 1;
				game.showFail();
				break;

			// Door state: after 7 ticks tileMap.applyTrigger runs each tick.
			case 4096:
				if (stateFrames > 7)
					tileMap.applyTrigger();
				break;

			// The player stays put while the panel moves: grounded (257) it walks and can jump
			// through tryClimb, airborne (258) it steers and lands.
			case 8192:
				if (subState == 257) {
					updateVerticalInput(false);
					tryClimb(0);
					applyVerticalVelocity();
					applyFall();
					if (fallSpeed != 0)
						subState = 258;
					break;
				}
				if (subState == 258) {
					updateVerticalInput(true);
					applyVerticalVelocity();
					if (applyFall()) {
						subState = 257;
					}
				}
				break;

			// The climb is driven by drawPlayer; this state only waits for applyGravity to report
			// that playerY has reached landY.
			case 16386:
				jumping = true;
				stateActive = false;
				if (applyGravity())
					nextState = 257;
				break;

			default:
				break;
			}
			// Counted down every tick; contact damage below applies only once it is 0 or less.
			hurtTimer--;
			int hitWidth;
			int hitX;
			int hitHeight;
			int hitY;
			// The hit box is two thirds of the sprite width; it is half height in states 5 and 13
			// and three quarters while moving vertically. In state 8192 the panel's box is used
			// instead.
			if (playerState == 8192) {
				hitWidth = panelWidth * 2 / 3;
				hitX = focusX - (hitWidth >> 1);
				hitHeight = panelHeight;
				hitY = focusY - hitHeight;
				if (fallSpeed != 0)
					hitHeight = hitHeight * 3 / 4;
			} else {
				hitWidth = playerWidth * 2 / 3;
				hitX = this.playerX - (hitWidth >> 1);
				hitHeight = playerHeight;
				if (playerState != 5 && playerState != 13) {
					hitY = this.playerY - hitHeight;
					if (velocityY != 0)
						hitHeight = hitHeight * 3 / 4;
				} else {
					hitHeight >>= 1;
					hitY = this.playerY - hitHeight;
				}
			}
			// Damage 0 makes checkHit the player's probe: it fires triggers and returns contact
			// damage.
			int damage = checkHit(hitX, hitY, hitWidth, hitHeight, 0);
			// Damage counts only after the hurt timer runs out, not for the value 9999, and only
			// while playerX exceeds a quarter unit and cameraOffsetX stays a quarter unit below
			// worldWidth.
			if (hurtTimer <= 0 && damage > 0 && damage != 9999 && this.playerX > tileMap.quarterUnit
					&& cameraOffsetX < tileMap.worldWidth - tileMap.quarterUnit) {
				createEntity(25, this.playerX, this.playerY - (playerHeight >> 1), 0, 0);
				damage += 0;
				if (damage < 1)
					damage = 1;
				game.effects.playSfx(7);
				input.vibrate(500);
				if (!menu.godMode || !random.cheatsEnabled) {
					health -= damage;
				}
				// 40 ticks of immunity, during which drawPlayer skips frames.
				hurtTimer = 40;
				// At 0 health the player enters state 512 with a backward and upward push and is
				// lifted a quarter of its height.
				if (health <= 0 && 0 == 0) {
					health = 0;
					nextState = 512;
					velocityX = -375 * facingDir;
					velocityY = -1125;
					this.playerY -= playerHeight >> 2;
				} else {
					// Otherwise the hurt state 272 starts with horizontal speed 0.
					nextState = 272;
					velocityX = -facingDir * 0;
					hurtTimer = 40;
				}
			}
			// In god mode with cheats the player stops and the current stage and area are queued
			// as pending instead.
			if (offEdgeTicks > 30) {
				if (random.cheatsEnabled && menu.godMode) {
					velocityX = 0;
					velocityY = 0;
					game.pendingLevel = game.level;
					game.pendingScene = game.scene;
				} else {
					nextState = 512;
				}
			}
			// dirTimerX and dirTimerY may go below 0, while turnTimer stops at 0.
			stateFrames++;
			dyingFrames++;
			dirTimerX--;
			if (turnTimer > 0)
				turnTimer--;
			frameCount++;
			airTicks++;
			dirTimerY--;
			// A state change resets stateFrames; the shooting states also set minFrames to 3,
			// state 66 resets dyingFrames and state 258 counts a jump.
			if (nextState != playerState) {
				playerState = nextState;
				stateFrames = 0;
				switch (playerState) {
				case 13:
				case 265:
				case 266:
					minFrames = 3;
					animRestartFlag = false;
					break;

				case 66:
					dyingFrames = 0;
					break;

				case 258:
					jumpCount++;
					break;

				default:
					break;
				}
			}
		} else {
			// free camera movement
			if ((held & 4) != 0)
				this.playerX -= 4000;
			if ((held & 8) != 0)
				this.playerX += 4000;
			if ((held & 2) != 0)
				this.playerY += 4000;
			if ((held & 1) != 0)
				this.playerY -= 4000;
			// In free mode hurtTimer cycles from 40 down to 1 and back, so it stays positive.
			hurtTimer--;
			if (hurtTimer <= 0)
				hurtTimer = 40;
		}
		// Scene exits are checked after the player has moved.
		tileMap.checkSceneExits();
		return true;
	}

	/**
	 * Sets velocityX to 1645 left or right and facingDir from held keys.
	 */
	public boolean applyHorizontalInput(boolean airborne) {
		int held = input.keyState;
		int oldFacing = this.facingDir;
		int oldVelocity = this.velocityX;
		int leftMask = 4;
		int rightMask = 8;
		// In state 258 keys 0x100 and 0x400 also count as left and right.
		if (playerState == 258) {
			leftMask += 256;
			rightMask += 1024;
		}
		if ((held & leftMask) != 0) {
			this.velocityX = -1645;
			this.facingDir = -1;
		} else if ((held & rightMask) != 0) {
			this.velocityX = 1645;
			this.facingDir = 1;
		} else if (playerState != 5 && (!airborne || (held & 2) != 0)) {
			this.velocityX = 0;
			stateFrames = 0;
		}
		if (this.facingDir != oldFacing) {
			if (airborne) {
				turning = true;
			}
			// Turning from a standstill starts a 2-tick delay: dirTimerX counts down in
			// updatePlayer, and while it is positive on the ground with the new facing, velocityX
			// is held at 0.
			if (oldVelocity == 0) {
				dirTimerX = 2;
				prevDirX = oldFacing;
			}
		}
		// After a mid-air turn, every later airborne call halves the speed until turning is
		// cleared.
		if (airborne && turning) {
			this.velocityX /= 2;
		}
		if (dirTimerX > 0 && this.facingDir != prevDirX && velocityY == 0) {
			this.velocityX = 0;
		}
		return true;
	}

	/**
	 * Panel version of applyHorizontalInput: sets horizVelocity to 1410 left or right from held
	 * keys, with the same turn delay through dirTimerY and subState in place of playerState.
	 */
	public boolean updateVerticalInput(boolean airborne) {
		int held = input.keyState;
		int oldDir = horizDir;
		int oldVelocity = this.horizVelocity;
		int leftMask = 4;
		int rightMask = 8;
		if (subState == 258) {
			leftMask += 256;
			rightMask += 1024;
		}
		if ((held & leftMask) != 0) {
			this.horizVelocity = -1410;
			horizDir = -1;
		} else if ((held & rightMask) != 0) {
			this.horizVelocity = 1410;
			horizDir = 1;
		} else if (!airborne || (held & 2) != 0) {
			this.horizVelocity = 0;
		}
		if (horizDir != oldDir && oldVelocity == 0) {
			dirTimerY = 2;
			prevDirY = oldDir;
		}
		if (dirTimerY > 0 && horizDir != prevDirY && fallSpeed == 0) {
			this.horizVelocity = 0;
		}
		return true;
	}

	/**
	 * Starts a jump when a jump key (mask 0x501) was pressed, or grabs a ledge instead while
	 * jumping next to a wall. Returns true only when a jump starts.
	 */
	public boolean tryJump(int repeat) {
		if ((terrainSamples[0] & 1) != 0 && velocityY == 0) {
			return false;
		}
		int keys = input.keyPressed;
		// Reads as (!dying && !nearUpDoor) || up key not pressed.
		if (!dying && !nearUpDoor || (keys & 1) == 0) {
			// Pressing a jump key while already falling marks the player as jumping, which allows
			// a ledge grab.
			if ((keys & 0x501) != 0 && !jumping && velocityY > 0) {
				jumping = true;
			}
			// grab a ledge while jumping
			if (jumping && wallState != 0 && playerY > tileMap.findEdge(playerX, playerY - playerHeight, 0)) {
				pitHit = true;
				if (wallState == 2) {
					landY = tileMap.findEdge(playerX + (facingDir > 0 ? playerWidth * 5 / 8 >> 1 : -(playerWidth * 5 / 8 >> 1)),
							playerY - playerHeight, 0);
					flagPad = true;
				} else if (wallState == 1) {
					landY = tileMap.findEdge(playerX, playerY - playerHeight, 0);
					flagPad = false;
				} else {
					landY = tileMap.findEdge(playerX, playerY - playerHeight, 0);
					flagPad = false;
				}
				if (pitHit) {
					game.effects.playSfx(73);
				}
				return false;
			}
			// With repeat non-zero and the player falling, held keys count instead of fresh
			// presses; state 257 passes 0.
			if (repeat != 0 && velocityY > 0) {
				keys = input.keyState;
			}
			if ((keys & 0x501) != 0) {
				jumping = true;
				// A jump starts at −2475; key 0x100 also sets leftward speed and 0x400 rightward,
				// otherwise horizontal speed stops.
				velocityY = -2475;
				if ((keys & 0x100) != 0) {
					velocityX = -1645;
					facingDir = -1;
				} else if ((keys & 0x400) != 0) {
					velocityX = 1645;
					facingDir = 1;
				} else {
					velocityX = 0;
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Panel jump: unless the head sample is solid while grounded, a jump key sets fallSpeed to
	 * −3375 and horizontal speed from keys 0x100 and 0x400.
	 */
	public boolean tryClimb(int repeat) {
		if ((cutsceneSamples[0] & 1) != 0 && fallSpeed == 0) {
			return false;
		}
		int keys = input.keyPressed;
		if (repeat != 0 && fallSpeed > 0) {
			keys = input.keyState;
		}
		if ((keys & 0x501) != 0) {
			fallSpeed = -3375;
			if ((keys & 0x100) != 0) {
				horizVelocity = -1645;
				horizDir = -1;
			} else if ((keys & 0x400) != 0) {
				horizVelocity = 1645;
				horizDir = 1;
			} else {
				horizVelocity = 0;
			}
			return true;
		}
		return false;
	}

	/**
	 * A fresh down press enters state 5 unless near a down door, where checkAction already chose
	 * state 4096.
	 */
	public boolean checkCrouch() {
		if ((input.keyPressed & 2) != 0 && !nearDownDoor) {
			nextState = 5;
			stateFrames = 0;
		}
		return true;
	}

	/**
	 * Near a door, down or up enters state 4096, where drawPlayer animates and
	 * tileMap.applyTrigger later runs.
	 */
	public boolean checkAction() {
		int keys = input.keyPressed;
		if (nearDownDoor && (keys & 2) != 0) {
			nextState = 4096;
			stateFrames = 0;
		}
		if (nearUpDoor && (keys & 1) != 0) {
			nextState = 4096;
			stateFrames = 0;
		}
		return false;
	}

	/**
	 * When goalReached is set before flag 0, hands control to the panel: removes the type 18 entry
	 * for good and enters state 8192 with the panel grounded and the camera on it.
	 */
	public boolean startPanel() {
		if (goalReached && !game.hasFlag(0)) {
			setBit(0, 2, 0);
			removeEntityByType(18);
			nextState = 8192;
			stateFrames = 0;
			horizDir = 1;
			// The panel starts 4000 units right of the player, and three type-24 effects appear at
			// random near the player.
			focusX = playerX + 4000;
			focusY = playerY;
			frozen = true;
			subState = 257;
			for (int i = 0; i < 3; i++) {
				createEntity(24, playerX - 2000 + random.randomBelow(2000), playerY - random.randomBelow(5000), 0, 0);
			}
			return true;
		}
		return false;
	}

	/**
	 * Moves the player by velocityX unless the side sample ahead blocks: bit 1 blocks, bit 8 lets
	 * it be passed on the ground but not in state 258, where the lower sample ahead also blocks.
	 */
	public boolean applyHorizontalVelocity() {
		int sideSample = 1;
		int lowSample = 4;
		if (velocityX != 0) {
			if (velocityX > 0) {
				sideSample = 2;
				lowSample = 3;
			}
			if (((terrainSamples[sideSample] & 8) == 0 || playerState == 258) && (terrainSamples[sideSample] & 1) != 0) {
				velocityX = 0;
			}
			if (playerState == 258 && (terrainSamples[lowSample] & 1) != 0) {
				velocityX = 0;
			}
		}
		playerX += velocityX;
		return false;
	}

	/**
	 * Panel version: moves focusX by horizVelocity with the same rules on cutsceneSamples, using
	 * subState 258 for the air.
	 */
	public boolean applyVerticalVelocity() {
		int sideSample = 1;
		int lowSample = 4;
		if (horizVelocity != 0) {
			if (horizVelocity > 0) {
				sideSample = 2;
				lowSample = 3;
			}
			if (((cutsceneSamples[sideSample] & 8) == 0 || subState == 258) && (cutsceneSamples[sideSample] & 1) != 0) {
				horizVelocity = 0;
			}
			if (subState == 258 && (cutsceneSamples[lowSample] & 1) != 0) {
				horizVelocity = 0;
			}
		}
		focusX += horizVelocity;
		return false;
	}

	/**
	 * Picks the frame from the state and draws the player, plus the panel in state 8192. It also
	 * moves the player during the ledge climb, so state 16386 ends only after this has lifted
	 * playerY above landY.
	 */
	public boolean drawPlayer() {
		switch (playerState) {
		case 5:
			this.animFrame = 16;
			// State 5 shows frame 16 and from the second tick frame 17, pinning stateFrames at 2.
			if (stateFrames > 1) {
				stateFrames = 2;
				this.animFrame++;
			}
			break;

		case 13:
			if (!shooting) {
				this.animFrame = 21;
				break;
			}
			// Frames 21 to 23 cycle every two ticks once the shot is released.
			this.animFrame = 21 + stateFrames / 2 % 3;
			break;

		case 66:
			this.animFrame = 8;
			break;

		case 257:
			if (velocityX == 0) {
				this.animFrame = 10;
				break;
			}
			this.animFrame = 0 + stateFrames / 2 % 8;
			break;

		case 258:
			if (velocityY < 0) {
				this.animFrame = 15;
				break;
			}
			this.animFrame = 8;
			break;

		case 265:
			if (!shooting) {
				this.animFrame = 18;
				break;
			}
			this.animFrame = 18 + stateFrames / 2 % 3;
			break;

		case 266:
			if (!shooting) {
				this.animFrame = 26;
				break;
			}
			this.animFrame = 26 + stateFrames / 2 % 2;
			break;

		case 272:
			this.animFrame = 11;
			break;

		case 4096:
			if (nearDownDoor) {
				this.animFrame = 30 + stateFrames / 3 % 2;
			}
			if (nearUpDoor) {
				this.animFrame = 28 + stateFrames / 3 % 2;
			}
			break;

		case 8192:
			this.animFrame = 10;
			if (subState == 257) {
				if (horizVelocity == 0) {
					this.panelFrame = 8 + frameCount / 2 % 2;
					break;
				}
				this.panelFrame = 1 + frameCount / 2 % 4;
				break;
			}
			if (subState == 258) {
				if (fallSpeed < 0) {
					this.panelFrame = 3;
					break;
				}
				this.panelFrame = 4;
			}
			break;

		case 16386: {
			// pull up over the ledge step by step
			this.animFrame = 32 + stateFrames / 2;
			if (this.animFrame >= 38) {
				this.animFrame = 37;
			}
			int step = stateFrames / 2;
			if (step == 0) {
				// Each step lasts two ticks and lifts the player through fractions of its height
				// above landY; from step 6 playerY sits 10 above landY, which lets applyGravity
				// end the climb.
				playerY = landY + playerHeight - (playerHeight >> 4);
			} else if (step == 1) {
				playerY = landY + playerHeight * 2 / 3;
			} else if (step == 2) {
				playerY = landY + playerHeight / 3;
			} else if (step == 3) {
				playerY = landY + playerHeight / 5;
				if (flagPad) {
					playerX += (playerWidth >> 2) * facingDir;
				}
			} else if (step == 4) {
				playerY = landY + 100;
			} else if (step == 5) {
				playerY = landY + 100;
			} else {
				playerY = landY - 10;
			}
			cameraOffsetX = playerX - tileMap.scrollX;
			cameraOffsetY = playerY - tileMap.scrollY;
			break;
		}

		default:
			break;
		}
		// Frames run eight per sheet: frame / 8 picks the spriteIds entry, then four columns and
		// two rows. Example: frame 21 uses sheet 2, column 1, row 1.
		int sheet = this.animFrame / 8;
		this.animFrame %= 8;
		int frame = this.animFrame;
		spriteSrcX = frame % 4;
		spriteSrcX *= playerWidth;
		spriteSrcY = frame / 4 * playerHeight;
		// Addition binds first, so this masks hurtTimer with 1 + instanceCount, and frames where
		// those bits are clear are not drawn.
		if (hurtTimer <= 0 || (hurtTimer & 1 + GameCanvasController.instanceCount) != 0) {
			screen.drawSprite(spriteIds[sheet], cameraOffsetX - (playerWidth >> 1), cameraOffsetY - playerHeight,
					playerWidth, playerHeight, spriteSrcX, spriteSrcY, facingDir < 0);
			// The panel frame indexes an 11-column strip of "pan" and faces right when horizDir is
			// positive.
			if (playerState == 8192) {
				int panel = this.panelFrame;
				panelSrcX = panel % 11;
				panelSrcX *= panelWidth;
				panelSrcY = panel / 11 * panelHeight;
				screen.drawSprite(panIndex, panelX - (panelWidth >> 1), panelY - panelHeight, panelWidth, panelHeight,
						panelSrcX, panelSrcY, horizDir > 0);
			}
		}
		return true;
	}

	/**
	 * Panel gravity: 660 per tick up to 2560, landing on the surface findEdge gives in mode 1.
	 * Returns true on the landing tick.
	 */
	public boolean applyFall() {
		int ground = tileMap.findEdge(focusX, focusY, 1);
		fallSpeed += 660;
		if (fallSpeed > 2560) {
			fallSpeed = 2560;
		}
		focusY += fallSpeed;
		// Landing needs downward speed and the panel at or below the surface.
		if (fallSpeed > 0 && (subState != 66 || airTicks > 7) && focusY >= ground) {
			focusY = ground;
			fallSpeed = 0;
			return true;
		}
		return false;
	}

	/**
	 * Player gravity and landing: adds 330 per tick up to 2560, counts fall time, lands on the
	 * surface findEdge returns, applies fall damage and starts ledge grabs. Returns true on the
	 * tick the player lands or ends a climb.
	 */
	public boolean applyGravity() {
		int ground = tileMap.findEdge(playerX, playerY, 0);
		if (playerState == 16386) {
			if (playerY < landY) {
				playerY = landY;
				landY = 0;
				velocityY = 0;
				flagPad = false;
				pitHit = false;
				return true;
			}
			return false;
		}
		// fallTicks counts only in states that cleared stateActive, and resets while rising.
		if (!stateActive) {
			if (velocityY < 0) {
				fallTicks = 0;
			} else {
				fallTicks++;
			}
		}
		if (fallTicks == 18) {
			game.effects.playSfx(64);
		}
		velocityY += 330;
		if (velocityY > 2560) {
			velocityY = 2560;
		}
		playerY += velocityY;
		if ((input.keyPressed & 0x501) != 0 && velocityY > 0 && !jumping) {
			jumping = true;
		}
		// Landing needs downward speed, the first 7 ticks of state 66 to have passed, and feet
		// below the surface; a lower sample of value 2 on either side prevents it.
		if (velocityY > 0 && (playerState != 66 || dyingFrames > 7) && playerY > ground) {
			if (terrainSamples[4] != 2 && terrainSamples[3] != 2) {
				// In stage 0 areas 7 to 10 the player does not land while the tile at the previous
				// height has bit 1.
				if (game.level == 0
						&& (game.scene == 7 || game.scene == 8 || game.scene == 9 || game.scene == 10)
						&& (tileMap.tileAt(playerX, playerY - velocityY) & 1) != 0) {
					return false;
				}
				playerY = ground;
				jumping = false;
				// Landing at the full 2560 spawns a type 24 effect and plays a sound.
				if (velocityY == 2560) {
					createEntity(24, playerX, playerY, 0, 0);
					game.effects.playSfx(42);
				}
				velocityY = 0;
				boolean rumble = true;
				// long falls hurt
				if (fallTicks > 0) {
					// Damage is (ticks − 17) × 10 with ticks capped at 28: 19 ticks cost 20, and
					// 28 or more cost 110, which empties the 99 of a full bar.
					if (fallTicks > 18) {
						if (fallTicks > 28) {
							fallTicks = 28;
						}
						if (!menu.godMode || !random.cheatsEnabled) {
							health -= (fallTicks - 17) * 10;
						}
						if (rumble) {
							rumble = false;
							input.vibrate(health <= 0 ? 1000 : 500);
						}
						game.effects.playSfx(6);
					}
					fallTicks = 0;
					shotCharge = 0;
					if (health <= 0) {
						health = 0;
						nextState = 512;
						if (rumble) {
							input.vibrate(1000);
						}
						return false;
					}
				}
				return true;
			}
			return false;
		}
		// A grab needs jumping, an unchanged facing and a wall; in the last branch the grab is
		// dropped when the surface found is more than 1000 below the head line.
		if (jumping && prevFacing == facingDir && wallState != 0) {
			pitHit = true;
			if (wallState == 2) {
				landY = tileMap.findEdge(playerX + (facingDir > 0 ? playerWidth * 5 / 8 >> 1 : -(playerWidth * 5 / 8 >> 1)),
						playerY - playerHeight, 0);
				flagPad = true;
			} else if (wallState == 2) {
				landY = tileMap.findEdge(playerX, playerY - playerHeight, 0);
				flagPad = false;
			} else {
				landY = tileMap.findEdge(playerX, playerY - playerHeight, 0);
				flagPad = false;
				if (landY > playerY - playerHeight + 1000) {
					pitHit = false;
					landY = 0;
				}
			}
			if (pitHit) {
				game.effects.playSfx(fallTicks >= 7 ? 72 : 73);
			}
		} else {
			pitHit = false;
		}
		return false;
	}

	/**
	 * Creates a kind-11 shot of type at (x, y), lowered by half its height, with a speed set by
	 * shotCharge, and gives it the damage power. If no slot is free, createEntity returns -1 and
	 * setEntityField ignores the writes.
	 */
	public int shootProjectile(int type, int x, int y, int power) {
		loadEntitySprites(11, type, 0);
		int slot = createEntity(type, x, y, 107, -1);
		game.effects.playSfx(185);
		if (type == 22) {
			// Charge bands 0–4, 5–9, 10–14 and 15 give forward speeds of 8, 18, 30 and 50 and
			// upward speeds of 3, 14, 20 and 16, each in 128ths of a unit per tick.
			if (shotCharge >= 0 && shotCharge < 5) {
				setEntityField(slot, facingDir * 8 * tileMap.unitSize >> 7, 6);
				setEntityField(slot, -3 * tileMap.unitSize >> 7, 7);
			}
			if (shotCharge >= 5 && shotCharge < 10) {
				setEntityField(slot, facingDir * 18 * tileMap.unitSize >> 7, 6);
				setEntityField(slot, -14 * tileMap.unitSize >> 7, 7);
			}
			if (shotCharge >= 10 && shotCharge < 15) {
				setEntityField(slot, facingDir * 30 * tileMap.unitSize >> 7, 6);
				setEntityField(slot, -20 * tileMap.unitSize >> 7, 7);
			}
			if (shotCharge >= 15) {
				setEntityField(slot, facingDir * 50 * tileMap.unitSize >> 7, 6);
				setEntityField(slot, -16 * tileMap.unitSize >> 7, 7);
			}
		}
		// updateEntities passes field 23 to checkHit as the shot's damage.
		setEntityField(slot, power, 23);
		setEntityField(slot, facingDir, 21);
		return slot;
	}
}

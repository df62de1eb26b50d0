/**
 * Holds static tables the game reads by index: six tab titles; integer position tables for seats,
 * scores, slots, piles, stacks, headers and bubbles; and per-strategy data made of names, three
 * numeric weights, ids, descriptions and cleared flags. The class has no methods and keeps only
 * data.
 */
public final class GameData {
    public static final String[] tabTitles = {"解锁条件", "身份指数", "胜负指数（全局）", "胜负指数（地主）", "胜负指数（农民）", "牌品"};
    public static final int[] seatPositions = {12517393, 720913, 721074};
    public static final int[] scorePositions = {2752618, 9371754, 2752655, 9371791};
    public static final int[] slotPositions = {10747982, 13369376, 4784205, 1572895, 5308568, 1638593};
    public static final int[] pilePositions = {13303944, 6750249, 6750377};
    public static final int[] stackPositions = {12583050, 5767224, 5767333};
    public static final int[] stackStart = {50, 12, 12};
    public static final int[] headerPositions = {1966264, 3080211, 11272211};
    public static final int[] bubblePositions = {590010, 4194316, 11403276};
    /**
     * These four parallel arrays and descriptions hold eight entries each, all read by the same
     * strategy index.
     */
    private static final String[] strategyNames = {"随机得到牌", "随机得到牌", "随机得到牌", "对牌较多", "三张较多", "单顺较多", "双顺较多", "三顺较多"};
    private static final int[] strengthValues = {80, 50, 10, 50, 30, 25, 40, 5};
    private static final int[] longitudeValues = {20, 40, 70, 60, 10, 20, 20, 80};
    private static final int[] chunkSizeValues = {30, 40, 30, 20, 60, 70, 50, 10};
    /**
     * The ids run 7, 8, 6, 5, 4, 3, 2, 1, so an entry's id does not equal its array index.
     */
    public static final int[] strategyIds = {7, 8, 6, 5, 4, 3, 2, 1};
    public static final String[] descriptions = {"分敌我，喜欢拆牌出，对于对手的牌，能打住绝不手软。", "不分敌我，喜欢拆牌出，能打住就绝不手软。", "把牌都攒手里，等对手快发完时，才开始发牌。", "专打对手，本家牌一律不管。", "喜欢顶牌。", "喜欢顺牌。", "不分敌我，能打就打，但不乱拆牌。", "敌我分明，且不随意拆牌。"};
    /**
     * Every flag starts true; the array reference is final, but its elements can still be changed.
     */
    public static final boolean[] cleared = {true, true, true, true, true, true, true, true};
    /**
     * labelOffsetX and labelOffsetY are not final, so any code can reassign them at runtime.
     */
    public static int labelOffsetX = 51;
    public static int labelOffsetY = 15;
}

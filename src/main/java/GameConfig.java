/**
 * Static settings read elsewhere: integer values whose names describe health and difficulty,
 * boolean switches, and labelHeight, the shared font height plus 3, which drawLabel uses as its
 * tab height; every field except labelHeight is mutable.
 */
public final class GameConfig {
    public static boolean allUnlocked = false;
    
    public static boolean godMode = false;
    
    public static boolean musicEnabled = false;
    
    public static int playerHealth = 30;
    
    public static int armouredHealth = 45;
    
    public static int difficulty = 5;
    
    public static int barrelHealth = 9;
    
    public static int bunkerHealth = 3;
    
    public static int houseHealth = 4;
    
    public static int objectHealth = 3;
    
    public static boolean debugMode = false;
    
    public static boolean cheatsEnabled = false;
    
    // Height of drawn labels: font height plus padding
    public static final int labelHeight;
    
    static {
        labelHeight = GameAssets.fontHeight + 3;
    }
}

public final class GameConfig {
    public static boolean soundEnabled = false;
    
    public static boolean vibrationEnabled = false;
    
    public static boolean musicEnabled = false;
    
    public static int maxSpeed = 30;
    
    public static int jumpHeight = 45;
    
    public static int gridStep = 5;
    
    public static int tileSize = 9;
    
    public static int lives = 3;
    
    public static int maxLevel = 4;
    
    public static int startLives = 3;
    
    public static boolean debugMode = false;
    
    public static boolean cheatsEnabled = false;
    
    // Height of drawn labels: font height plus padding
    public static final int labelHeight;
    
    static {
        labelHeight = GameAssets.fontHeight + 3;
    }
}

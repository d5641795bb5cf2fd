/*
 * A full-screen canvas that runs the game's scene loop through static state shared in GameAssets.
 * init sizes the play area and loads scene 0. Each tick updates the current screen, and when
 * nextScene requests a change it runs a fade and swaps screens once the fade ends. paint draws the
 * screen, then any fade overlay, then the soft-key label bar below it. Key events are mapped to
 * game actions and passed to the current screen, but presses are dropped while a fade is drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas
{
  private static GameAssets currentScreen;

  public final void init()
  {
    setFullScreenMode(true);
    // The height passed in leaves fontHeight + 2 pixels at the bottom for the soft-key bar that
    // paint fills.
    GameAssets.initialize(getWidth(), getHeight() - (GameAssets.fontHeight + 2), this);
    // Must be set before changeScreen, which copies nextScene into sceneIndex.
    GameAssets.nextScene = 0;
    changeScreen();
  }

  // Takes the display back from the name form: the form leaves full-screen mode off.
  public final void reset()
  {
    setFullScreenMode(true);
  }

  public final void changeScreen()
  {
    // nextScene holds the requested scene index; -1 marks that no change is pending, which tick()
    // checks with nextScene >= 0.
    GameAssets.sceneIndex = GameAssets.nextScene;
    GameAssets.nextScene = -1;
    // Case 10 has no break, so after notifyDestroyed it still builds a GameScreen; currentScreen
    // is never left null before enter() runs.
    switch (GameAssets.sceneIndex) {
    case 10:
      Application.instance.notifyDestroyed();
    default:
      currentScreen = new GameScreen();
      break;
    case 20:
    case 21:
      currentScreen = new PlayScreen();
    }
    currentScreen.enter();
    // Clearing key state stops a key pressed in the old scene from reaching the new one.
    GameAssets.heldKey = 0;
    GameAssets.pressedKey = 0;
    GameAssets.sceneTicks = 0;
  }

  public final void tick()
  {
    GameAssets.sceneTicks += 1;
    currentScreen.update();
    // pressedKey lasts one tick, while heldKey stays set until keyReleased.
    GameAssets.pressedKey = 0;
    if (GameAssets.nextScene >= 0) {
      // A negative fadeCounter means no fade has begun. Later ticks step the fade and switch
      // scenes once stepFade returns true.
      if (GameAssets.fadeCounter < 0)
        GameAssets.startFade();
      else if (GameAssets.stepFade())
        changeScreen();
    }
    repaint();
    // Forces paint to finish inside this tick.
    serviceRepaints();
  }

  public final void paint(Graphics g)
  {
    g.setFont(GameAssets.font);
    g.setColor(0);
    currentScreen.render(g);
    if (GameAssets.fadeCounter > 0)
      GameAssets.drawFade(g);
    // Sets the clip to the bar so it is drawn whatever clip render left behind.
    g.setClip(0, GameAssets.screenHeight, GameAssets.screenWidth, getHeight() - GameAssets.screenHeight);
    g.setColor(6160384);
    g.fillRect(0, GameAssets.screenHeight, GameAssets.screenWidth, getHeight() - GameAssets.screenHeight);
    g.setColor(16776960);
    if ((GameAssets.softKeyCommands != null) && (GameAssets.softKeyCommands[0] != null))
      g.drawString(GameAssets.softKeyCommands[0].getLabel(), 1, getHeight() - 1, 36);
    if ((GameAssets.softKeyCommands != null) && (GameAssets.softKeyCommands[1] != null))
      g.drawString(GameAssets.softKeyCommands[1].getLabel(), GameAssets.screenWidth - 1, getHeight() - 1, 40);
  }

  public final int getGameAction(int keyCode)
  {
    int gameAction = 0;
    try {
      // super.getGameAction can throw IllegalArgumentException for an invalid code; the catch
      // keeps 0.
      gameAction = super.getGameAction(keyCode);
    }
    catch (Exception ex)
    {
    }
    // Keypad digits are forced to directions, and diagonals are zeroed so they pass through as raw
    // codes.
    switch (keyCode) {
    case KEY_NUM1:
    case KEY_NUM3:
    case KEY_NUM7:
    case KEY_NUM9:
      gameAction = 0;
      break;
    case KEY_NUM2:
      gameAction = UP;
      break;
    case KEY_NUM4:
      gameAction = LEFT;
      break;
    case KEY_NUM6:
      gameAction = RIGHT;
      break;
    case KEY_NUM8:
      gameAction = DOWN;
      break;
    case -6:
    case KEY_NUM5:
      gameAction = FIRE;
      break;
    case KEY_STAR:
      gameAction = KEY_STAR;
      break;
    case KEY_POUND:
      gameAction = KEY_POUND;
    }
    // Screens get either an action constant or the raw key code in one int; -7 always stays raw.
    if ((gameAction == 0) || (keyCode == -7)) {
      return keyCode;
    }
    return gameAction;
  }

  public final void keyPressed(int keyCode)
  {
    if (GameAssets.fadeCounter > 0) {
      return;
    }
    GameAssets.heldKey = (GameAssets.pressedKey = getGameAction(keyCode));
    currentScreen.onKey(GameAssets.heldKey);
  }

  public final void keyReleased(int keyCode)
  {
    GameAssets.heldKey = 0;
    currentScreen.onIdle();
  }
  public final void pointerPressed(int x, int y) {
  }

  public final void pointerReleased(int x, int y) {
  }

  public final void pointerDragged(int x, int y) {
  }

  public final void hideNotify() {
    Application.paused = true;
    // Clearing heldKey keeps a key from staying held while paused.
    GameAssets.heldKey = 0;
    currentScreen.onIdle();
  }

  public final void showNotify()
  {
    Application.paused = false;
  }
}

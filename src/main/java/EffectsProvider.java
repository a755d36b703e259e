/**
 * Game scene that GameMIDlet initializes at construction, starts when the menu hands over, and
 * stops on destroy.
 */
public abstract interface EffectsProvider extends SceneListener {
	public abstract void init(GameMIDlet game, ScriptScene menu, GameScreen2 canvas);
	public abstract void start();
	public abstract int submitScore(int level, int score);
	public abstract void stop();
}

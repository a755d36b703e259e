/**
 * Each method returns a new instance of a fixed implementation behind its declared type.
 */
public final class SceneFactory {
	public static GameScreen2 createStageLogic() {
		return new GameScreen();
	}

	public static Controller createController() {
		return new ControllerImpl();
	}

	public static EffectsProvider createEffectsProvider() {
		return new HighScoreScreen();
	}
}

/*
 * Runs the application lifecycle. The first start builds and initialises the single GameEngine and
 * prepares a link thread, and every start then resumes it. Pause and destroy are passed on to the
 * engine. The thread's run opens a configured address and then ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFAIM extends MIDlet implements Runnable {
	private static GameEngine gameEngine = null;
	
	public static GloftFAIM instance = null;
	
	public static Thread linkThread;

	public GloftFAIM() {
		instance = this;
	}

	public final void startApp() {
		if (gameEngine == null) {
			gameEngine = new GameEngine(instance, Display.getDisplay(instance));
			gameEngine.init();
			linkThread = new Thread(instance);
		}
		gameEngine.resume();
	}

	protected final void pauseApp() {
		GameEngine.pause();
	}

	public final void destroyApp(boolean unconditional) {
		if (gameEngine != null)
			GameEngine.exitCode = -1;
	}

	public final void run() {
		try {
			// State 13 opens the URL-SUPPORT property and waits longer; any other state opens
			// URL-OPERATOR. Exceptions are ignored, so the application is destroyed either way.
			if (GameEngine.state == 13) {
				platformRequest(getAppProperty("URL-SUPPORT"));
				Thread.sleep(1000L);
			} else {
				platformRequest(getAppProperty("URL-OPERATOR"));
				Thread.sleep(100L);
			}
		} catch (Exception e) {
		}
		notifyDestroyed();
	}
}

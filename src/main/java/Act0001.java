import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Act0001 extends MIDlet implements Runnable {

	static Act0001 instance;
	static Display display;
	
	volatile Thread thread = null;
	
    private ShooterCanvas canvas = null;

    public Act0001() {
		
    		display = Display.getDisplay(this);
		try {
			canvas = new ShooterCanvas(display, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The repaint loop starts at construction, before startApp is called.
		thread = new Thread(this);
		thread.start();
    }

    protected void pauseApp() {
    	
    		canvas.repaint();
    }
 

    protected void startApp() throws MIDletStateChangeException {}

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {

    		thread = null;
    		this.notifyDestroyed();
    }
    
	public void run() {

		// Repaint the canvas every 100 ms for as long as the MIDlet runs
		while (thread != null) {
			
			// Every exception is swallowed, so neither an interrupt nor a null canvas ends this
			// loop; only clearing thread, on destroy or the game's exit, does.
			try {

				thread.sleep(100);
				canvas.repaint();

			} catch (Exception e) {}
		}
	}
}

/*
 * MIDlet entry point: the first startApp fetches the Display and creates and starts one MainMenu,
 * which later calls reuse; pause and destroy do nothing.
 */
package cyroVio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainMenu;

public class ChiStoMidlet extends MIDlet{
	private MainMenu engine = null;
	private Display display;
	protected void destroyApp(boolean unconditional) {
		
	}
	protected void pauseApp() {
		
	}
	protected void startApp() {
		if(display==null)
			display = Display.getDisplay(this);
		if(engine==null){
			engine = new MainMenu(display, this);
			engine.start();
		}
	}

}

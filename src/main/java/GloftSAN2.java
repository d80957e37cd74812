/*
 * MIDlet lifecycle: startApp builds and initialises the Game once, attaches input for a 400 by 240
 * screen and resumes it on every call, while pause and destroy delegate to MathUtil.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** GloftSAN2 MIDlet entry point. */
public final class GloftSAN2 extends MIDlet {
	public static Game gameScreen;
  	public static GloftSAN2 instance;
   
  	public GloftSAN2() {
    	instance = this;
  	}
  
  	@Override
	public final void startApp() {
    	if (gameScreen == null) { 
      		gameScreen = new Game(this, Display.getDisplay(this));
      		gameScreen.init();
      		InputHandler.attach(instance, gameScreen, 
				400, 240);
		} 
    	gameScreen.resume();
  	} 
  
	@Override
  	public final void pauseApp() {
    	MathUtil.pause();
	}
  
  	@Override
  	public final void destroyApp(boolean unconditional) {
    	if (gameScreen != null) 
      		MathUtil.destroy();
  	}
}

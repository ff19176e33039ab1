/*
 * A timer callback that, when created with advanceGame true, advances the bubble animation and the
 * shared frame and blink counters and requests a repaint unless the menu is running. With
 * advanceGame false it does nothing.
 */
import java.util.TimerTask;

/**
 * Background timer task that advances bubble animation while the game is running.
 */
public final class GameTickTask extends TimerTask implements Runnable {
    boolean running;
    boolean advanceGame;
    
    GameTickTask(boolean advanceGame) {
        this.running = true;
        this.advanceGame = advanceGame;
    }
    
    public final synchronized void run() {
        try {
            if (running) {
                // running stays false while a tick works, and is restored afterwards even if that
                // work throws.
                running = false;
                
                if (advanceGame) {
                    MainCanvas.updateBubbles();
                    MainCanvas.frame++;
                    
                    if (MainCanvas.sceneActive) {
                        MainCanvas.blink++;
                    }
                    
                    if (!MenuScreen.running) {
                        MainCanvas.instance.requestRepaint();
                    }
                }
                
                running = true;
            }
        } catch (Exception e) {
            running = true;
        }
    }
}

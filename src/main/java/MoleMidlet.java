/*
 * Runs the game as a MIDlet. The first startApp builds a MoleGame canvas, shows it and starts a
 * thread whose run loop calls game.flushFrame until game.scoresSaved turns true, then ends the
 * app. pauseApp stops the music and sets repaintPending, which makes flushFrame return at once,
 * then moves the game into screen state 7. A later startApp clears the flag so frames resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MoleMidlet extends MIDlet
    implements Runnable
{

    public MoleMidlet()
    {
        game = null;
        gameThread = null;
        firstStart = true;
    }

    public final void pauseApp()
    {
        game.stopSound(game.musicTrack);
        game.repaintPending = true;
        // Returning early when already in state 7 keeps nextScreen from being overwritten with 7,
        // so the screen to return to survives a repeated pause.
        if(game.screenState == 7)
            return;
        game.nextScreen = game.screenState;
        game.screenState = 7;
        game.pauseStartTime = System.currentTimeMillis();
    }

    public final void destroyApp(boolean unconditional)
    {
        Display.getDisplay(this).setCurrent(null);
    }

    public final void startApp()
    {
        if(!firstStart)
        {
            // The resume path reuses the existing game and thread fields, and exceptions from
            // thread creation or start are ignored before resumeRequest is called.
            Display.getDisplay(this).setCurrent(game);
            game.repaintPending = false;
            try
            {
                if(gameThread == null)
                    gameThread = new Thread(this);
            }
            catch(Exception exception1) { }
            try
            {
                if(gameThread != null)
                    gameThread.start();
            }
            catch(Exception exception2) { }
            resumeRequest();
            return;
        }
        firstStart = false;
        game = new MoleGame();
        Display.getDisplay(this).setCurrent(game);
        game.display = Display.getDisplay(this);
        try
        {
            gameThread = new Thread(this);
            gameThread.start();
            return;
        }
        catch(Exception exception)
        {
            System.exit(0);
            return;
        }
    }

    public final void run()
    {
        while(!game.scoresSaved)
            game.flushFrame();
        notifyDestroyed();
    }

    public MoleGame game;
    public Thread gameThread;
    public boolean firstStart;
}

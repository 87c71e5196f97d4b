package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// CommandDispatcher
//-----------------------------------------------------------------------------------
// Forwards a menu command to the menu's command listener.
//-----------------------------------------------------------------------------------
//
final class CommandDispatcher implements Runnable, CommandListener {
    private int action;
    private MainScreen owner;

    public CommandDispatcher(MainScreen owner, int action) {
        this.owner = owner;
        this.action = 0;
        this.action = action;
    }
  
    /**
     * Actions 1 and 2 both send firstCommand, 3 sends secondCommand; any other value does nothing.
     */
    public final void run() {
        switch (action) {
            case 1:
                MainScreen.listener.commandAction(MainScreen.firstCommand, MainScreen.screenOf(owner));
                break;
            case 2:
                MainScreen.listener.commandAction(MainScreen.firstCommand, MainScreen.screenOf(owner));
                break;
            case 3:
                MainScreen.listener.commandAction(MainScreen.secondCommand, MainScreen.screenOf(owner));
                break;
        }
    } // run

    /**
     * The menu's own listener: Select is action 1, picking an entry 2, Exit 3, each run in a new
     * thread so that screens opening stores, files or the network are built off the event thread.
     */
    public final void commandAction(Command c, Displayable d) {
        int a = c == List.SELECT_COMMAND ? 2 : c == MainScreen.secondCommand ? 3 : 1;
        new Thread(new CommandDispatcher(owner, a)).start();
    }
  
} // CommandDispatcher

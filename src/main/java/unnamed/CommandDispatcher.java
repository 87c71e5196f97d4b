package unnamed;

// CommandDispatcher
//-----------------------------------------------------------------------------------
// Forwards a menu command to the menu's command listener.
//-----------------------------------------------------------------------------------
//
final class CommandDispatcher implements Runnable {
    private int action;
    private MenuScreen owner;

    public CommandDispatcher(MenuScreen owner, int action) {
        this.owner = owner;
        this.action = 0;
        this.action = action;
    }
  
    /**
     * Actions 1 and 2 both send firstCommand; any other value does nothing.
     */
    public final void run() {
        switch (action) {
            case 1:
                MenuScreen.listener.commandAction(MenuScreen.firstCommand, MenuScreen.screenOf(owner));
                break;
            case 2:
                MenuScreen.listener.commandAction(MenuScreen.firstCommand, MenuScreen.screenOf(owner));
                break;
            case 3:
                MenuScreen.listener.commandAction(MenuScreen.secondCommand, MenuScreen.screenOf(owner));
                break;
        }
    } // run
  
} // CommandDispatcher

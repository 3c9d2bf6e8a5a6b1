/**
 * Runs the deferred entry into logic.state off the calling thread.
 */
class StateThread extends Thread {

    private final Strategy2 logic;

    StateThread(Strategy2 logic) {
        this.logic = logic;
    }

    public void run() {
        switch (logic.state) {
            // States 17 to 20 pause for 500 ms before they are entered.
            case 17:
            case 18:
            case 19:
            case 20:
                try {
                    sleep(500);
                } catch (Exception e) {
                }
                break;
        }
        // busy is cleared before entering the state. state is reset to -1 only after
        // afterStateChange has run.
        logic.busy = false;
        logic.enterState(logic.state);
        logic.afterStateChange();
        logic.state = -1;
    }

}

/**
 * Runs the deferred entry into the pending state off the calling thread.
 */
class StateThread extends Thread {

    private final Strategy2 logic;

    StateThread(Strategy2 logic) {
        this.logic = logic;
    }

    public void run() {
        switch (Strategy2.getPendingState(logic)) {
            // The info, help, units and commands screens pause for 500 ms before they are entered.
            case Strategy2.INFO_SCREEN:
            case Strategy2.HELP_SCREEN:
            case Strategy2.UNITS_SCREEN:
            case Strategy2.GAME_COMMANDS:
                try {
                    sleep(500);
                } catch (Exception e) {
                }
                break;
        }
        // loading is cleared before entering the state. The pending state is reset to -1 only
        // after the state has been entered.
        Strategy2.setLoading(logic, false);
        logic.setScreen(Strategy2.getPendingState(logic));
        Strategy2.setPendingState(logic, -1);
    }

}

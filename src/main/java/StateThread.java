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
        // loading is cleared before entering the state. The pending state is reset to -1 only
        // after the state has been entered.
        Strategy2.setLoading(logic, false);
        logic.setScreen(Strategy2.getPendingState(logic));
        Strategy2.setPendingState(logic, -1);
    }

}

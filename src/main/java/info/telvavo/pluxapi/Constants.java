package info.telvavo.pluxapi;

/**
 * Values shared by the transports and the screen.
 */
public final class Constants {

    /**
     * Connection states. The id travels in the ACTION_STATE_CHANGED broadcast.
     */
    public enum States {
        LISTEN(0), CONNECTING(1), CONNECTED(2), DISCONNECTED(3), NO_CONNECTION(4),
        ACQUISITION_TRYING(5), ACQUISITION_OK(6), ACQUISITION_STOPPING(7);

        private final int id;

        States(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Returns null for an id that no state has.
         */
        public static States getStates(int id) {
            for (States state : States.values()) {
                if (state.id == id)
                    return state;
            }
            return null;
        }
    }
}

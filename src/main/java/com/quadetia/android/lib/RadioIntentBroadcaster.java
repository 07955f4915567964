package com.quadetia.android.lib;

/**
 * Anything that will broadcast Radio intents should use this interface
 */
public interface RadioIntentBroadcaster {
        /**
         * The radio action is for interacting with a Quadetia Radio station
         */
        public static final String RADIO_ACTION = "com.quadetia.android.action.RADIO_ACTION";

        /**
         * If a station is beginning to be tuned to. Tuning is a process that occurs before the radio player is started
         * for a new Quadetia Radio station
         */
        public static final String EXTRA_STATION_STARTING = "startingStation";

        /**
         * If an error occurred during tuning.
         */
        public static final String EXTRA_RADIO_ERROR = "radioError";

        /**
         * If tuning got to the point that the player was started for the Quadetia Radio station
         */
        public static final String EXTRA_RADIO_STARTED = "radioStarted";

        /**
         * The name of the station that is starting or stopping
         */
        public static final String EXTRA_STATION_NAME = "stationName";

        /**
         * If radio play was stopped
         */
        public static final String EXTRA_RADIO_STOPPED = "radioStopped";

        /**
         * If the radio recommendation queue is refreshed and there are no recommendations
         */
        public static final String EXTRA_NO_RADIO_RECS = "noRadioRecs";

        /**
         * If a toast for if radio is already tuned is needed.
         */
        public static final String EXTRA_RADIO_ALREADY_TUNED = "radioAlreadyTuned";

}

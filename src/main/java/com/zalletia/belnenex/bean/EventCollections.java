/*
 * Holds event classes; FinishActivityEvent carries an int type fixed at construction,
 * FINISH_DEFAULT being 0.
 */
package com.zalletia.belnenex.bean;

public class EventCollections {
    public static class FinishActivityEvent {
        public static final int FINISH_DEFAULT = 0;
        private final int type;

        public FinishActivityEvent(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}

package app.ad;

/**
 * Builds the default download settings the chain uses when the ad module gives none.
 */
public class AdSettingsBuilder {
    public static class Builder {
        private int type;

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public AdSettings build() {
            final int built = type;
            return new AdSettings() {
                @Override
                public int getType() {
                    return built;
                }
            };
        }
    }
}

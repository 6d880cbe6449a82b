package co.dravilor.app;

public final class Manifest {
    public final static class permission {
        /**
         * This is the message permission GCM expects, named as the package plus
         * .permission.C2D_MESSAGE.
         */
        public static final String C2D_MESSAGE = "co.dravilor.app.permission.C2D_MESSAGE";
    }
}

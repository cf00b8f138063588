package in.sydavel.android;

public final class Manifest {

    public static final class permission {
        /**
         * Permission name scoped to this package, in.sydavel.android.
         */
        public static final String C2D_MESSAGE = "in.sydavel.android.permission.C2D_MESSAGE";
    }
}

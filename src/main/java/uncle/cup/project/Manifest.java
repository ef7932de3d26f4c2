/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package uncle.cup.project;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="uncle.cup.project.permission.C2D_MESSAGE";
    }
}

/*
 * Holds a single permission-name string constant under a nested class.
 */
package local.zidooprobe;

public final class Manifest {
  public static final class permission {
    public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION
        = "local.zidooprobe.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
  }
}

package g2;

/**
 * Receives permission request results; returns true when it handled the result.
 */
public interface PermissionListener
{
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

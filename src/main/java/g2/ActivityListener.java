package g2;

import android.content.Intent;

/**
 * Receives activity results; returns true when it handled the result.
 */
public interface ActivityListener
{
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}

package org.ixsavo.camera;

import android.app.Activity;

/**
 * The gallery of the storage folder.
 */
public class Images extends Activity {
}

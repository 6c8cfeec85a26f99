package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

import org.robolectric.shadows.ShadowActivity;

/** Stand-in for the system folder picker: answers the activity's pending ACTION_OPEN_DOCUMENT_TREE. */
public final class FolderPicker {
    private FolderPicker() {}

    /** Picks the folder (served by LocalDocumentsProvider), or cancels if it is null. */
    public static void answer(Activity activity, File folder) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null || !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.intent.getAction())) {
            throw new IllegalStateException("no folder picker is open");
        }
        if (folder == null) {
            shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        Uri tree = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY,
            folder.getAbsolutePath());
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(tree).addFlags(flags));
    }
}

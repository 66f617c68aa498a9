/*
 * Helps an activity reach Google Drive: it checks Play services, lets the user pick an account,
 * and builds a credential and a Drive client. It also lists a folder's contents as DriveMedia
 * entries. Account selection launches an intent with startActivityForResult under request code 3.
 * When the activity implements IActivityResultRequest, a registered handler passes the chosen
 * account name to a GetAccountCallback. That name feeds createCredential, and getService wraps the
 * resulting credential in a Drive client. getFiles uses that client to page through a folder,
 * returning folders ahead of files.
 */
package android.support.v4.lib12.helper;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.lib12.R;
import android.support.v4.lib12.activity.IActivityResultCallback;
import android.support.v4.lib12.activity.IActivityResultRequest;
import android.support.v4.lib12.source.Library;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class GoogleDriveHelper {
    private static final String TAG = "GoogleDriveHelper";
    
    /**
     * Returns false and shows the error dialog only for a user-recoverable status code; every
     * other status, success included, yields true.
     */
    private static boolean checkGooglePlayServicesAvailable(final Activity act) {
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
        boolean res = true;

        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(act, connectionStatusCode);
            res = false;
        }
        return res;
    }

    /**
     * Shared by the account chooser and the recovery intent; both result handlers ignore any
     * result carrying another request code.
     */
    private static final int REQUEST_CODE_RESOLUTION = 3;

    public static void showGooglePlayServicesAvailabilityErrorDialog(
            final Activity act,
            final int connectionStatusCode) {
        
        // The dialog is built and shown inside a runnable posted to the activity's UI thread, so
        // this method can be called from any thread.
        act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Created but never registered
                IActivityResultCallback cb = new IActivityResultCallback() {
                    
                    @Override
                    public void onActivityResultCallback(int requestCode, int resultCode, Intent data) {
                    }
                };
                
                GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, act, 100001).show();
            }
        });
    }
    
    /**
     * In the code shown, onResult is only invoked with a null error and a non-null account name.
     */
    public static interface GetAccountCallback {
        public void onResult(Exception err, String result);
    }
    
    public static interface FilesCallback {
        public void onResult(Exception err, ArrayList<DriveMedia> found);
    }
    
    public static GoogleAccountCredential createCredential(final Activity act, String forAccount) {
        // Requests the full Drive scope and binds the credential directly to the given account
        // name, with no chooser involved.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(act, Collections.singleton(DriveScopes.DRIVE));
        credential.setSelectedAccountName(forAccount);
        
        return credential;
    }
    
    public static Drive getService(final Activity act, GoogleAccountCredential credential) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        // Uses an Android-compatible HTTP transport and Gson JSON parsing; the root URL comes from
        // the "drive-server" default shared preference, with a built-in default when that key is
        // unset.
        return new Drive.Builder(
                transport, jsonFactory, credential).setApplicationName("Slimtv")
                .setRootUrl(PreferenceManager.getDefaultSharedPreferences(act).getString("drive-server", "https://www.googleapis.com/")).build();
    }
    
    /**
     * Works like getAccount, but launches the caller's recovery intent instead of the account
     * chooser and updates no credential.
     */
    public static void recoverAccount(Activity ctx, Intent recoveryIntent, final GetAccountCallback cb) {
        final IActivityResultCallback activityResult = new IActivityResultCallback() {
            @Override
            public void onActivityResultCallback(int requestCode, int resultCode, Intent data) {
                // The callback fires only for request code 3, RESULT_OK, non-null extras and a
                // non-null account name; a cancelled or empty result never reaches cb.
                if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        String accountName =
                            data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            if (cb != null)
                                cb.onResult(null, accountName);
                        }
                    }
                }
            }
        };
        
        // If the activity does not implement IActivityResultRequest, the intent still starts, but
        // this handler is never registered to receive its result.
        if (ctx instanceof IActivityResultRequest) {
            IActivityResultRequest act = (IActivityResultRequest) ctx;
            act.registerActivityRequestHandler(activityResult);
        }
        
        ctx.startActivityForResult(recoveryIntent, REQUEST_CODE_RESOLUTION);        
    }


    public static void getAccount(Activity ctx, final GetAccountCallback cb) {
        final GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(ctx, Collections.singleton(DriveScopes.DRIVE));

        final IActivityResultCallback activityResult = new IActivityResultCallback() {
            @Override
            public void onActivityResultCallback(int requestCode, int resultCode, Intent data) {
                if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        String accountName =
                            data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            // Only the credential captured here gets the account; the caller
                            // receives just the name and must build its own credential, for
                            // example with createCredential.
                            credential.setSelectedAccountName(accountName);
                            if (cb != null)
                                cb.onResult(null, accountName);
                        }
                    }
                }
            }
        };
        
        if (ctx instanceof IActivityResultRequest) {
            IActivityResultRequest act = (IActivityResultRequest) ctx;
            act.registerActivityRequestHandler(activityResult);
        }
        
        ctx.startActivityForResult(credential.newChooseAccountIntent(), REQUEST_CODE_RESOLUTION);        
    }
    
    /**
     * One entry of a Drive folder listing, adding the Drive id, access token, MIME type and
     * filename to the library media fields.
     */
    public static class DriveMedia extends Library.Media {
        public String driveId = null;
        public Bitmap thumbnail = null;
        public String filename = "";
        public String token = "";
        public String mimeType = "*/*";
    }

    public static ArrayList<DriveMedia> getFiles(Drive service, String account, String token, String folderId) throws IOException {
        // A null folderId lists the top-level "root" folder.
        String parentId = "root";
        if (folderId != null)
            parentId = folderId;
        
        Drive.Files.List request = service.files().list();
        // Restricts the listing to direct children of parentId and leaves out trashed items.
        String query = "'" + parentId + "' in parents" +
            " and trashed=false";
        request.setQ(query);
        ArrayList<DriveMedia> res = new ArrayList<DriveMedia>();
        ArrayList<DriveMedia> resFiles = new ArrayList<DriveMedia>();

        do {
            // Each execute() fetches one page and may throw IOException, which propagates to the
            // caller and discards any pages already collected.
            FileList files = request.execute();
            for (File item : files.getItems()) {
                DriveMedia media = new DriveMedia();
                // Folders are recognised only by Drive's folder MIME type, compared without regard
                // to case.
                media.dir = item.getMimeType().equalsIgnoreCase("application/vnd.google-apps.folder");
                media.title = item.getTitle();
                media.driveId = item.getId();
                
                if (media.dir) {
                    media.location = "network://google-drive/" + account + "/" + media.driveId;
                }
                else {
                    media.location = service.getBaseUrl() + "files/" + media.driveId + "?alt=media";
                }
                
                media.pictureArt = item.getThumbnailLink();
                media.filename = item.getOriginalFilename();
                // The same token is copied onto every entry so each one carries what is needed to
                // fetch its own content.
                media.token = token;
                media.mimeType = item.getMimeType();

                // Items without an original filename fall back to their title, so filename is
                // non-null whenever the title is.
                if (media.filename == null)
                    media.filename = media.title;
                
                if (media.dir) {
                    media.icon = (R.drawable.ic_folder_open_white_24dp);
                    res.add(media);
                }
                else {
                    media.icon = (R.drawable.ic_insert_drive_file_white_24dp);
                    resFiles.add(media);
                }
            }
            // Paging ends when Drive returns no next-page token or an empty one.
            request.setPageToken(files.getNextPageToken());
        } while (request.getPageToken() != null &&
                request.getPageToken().length() > 0);
        
        // Folders first, then files
        res.addAll(resFiles);
        
        return res;
    }
}

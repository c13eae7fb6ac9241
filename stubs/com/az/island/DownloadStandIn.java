/*
 * STAND-IN for the system's download service, which is the host's (tests and the start only). Each
 * request that the app enqueued on Robolectric's DownloadManager is downloaded from its URI to the
 * destination that it names, registered with the package manager stand-in as the system's parser
 * would see it, then ACTION_DOWNLOAD_COMPLETE is broadcast with its id.
 */
package com.az.island;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;

public class DownloadStandIn {
    private long next;

    /** Runs the requests enqueued since the last call. */
    public void run(Context app) throws Exception {
        ShadowDownloadManager dm = Shadows.shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (; dm.getRequest(next) != null; next++) {
            ShadowDownloadManager.ShadowRequest r = Shadows.shadowOf(dm.getRequest(next));
            File dest = new File(r.getDestination().getPath());
            dest.getParentFile().mkdirs();
            try (InputStream in = new URL(r.getUri().toString()).openStream()) {
                Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            PackageManagerStandIn.register(app, dest);
            r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, next));
        }
    }
}

package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.File;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Caches uploaders by holder URI plus source path, so asking again for the same holder and file
 * returns the same instance.
 */
public class KiiUploaderFactory {
    /**
     * Weak keys: an entry can drop out once its key string is no longer strongly referenced.
     */
    static WeakHashMap<String, KiiUploaderImpl> map;
    static {
        map = new WeakHashMap<String, KiiUploaderImpl>();
    }

    public static KiiUploaderImpl newUploader(
            Context context,
            FileHolder fileHolder,
            File sourceFile) {
        FileHolderInternal fhInternal = new KiiCloudFileHolder(fileHolder);
        KiiUploaderImpl uploader = newUploaderInner(
                context, fhInternal, sourceFile,
                new KiiCloudUploaderLogicFactory(), KiiCloudRTransferInfoStore.getInstance(), new LWHashGenerator());
        return uploader;
    }

    public static KiiUploaderImpl newPhotoColleUploader(
            Context context,
            File sourceFile) {
        FileHolderInternal fhInternal = new PhotoColleFileHolder(sourceFile);
        KiiUploaderImpl uploader = newUploaderInner(
                context, fhInternal, sourceFile,
                new PhotoColleUploaderLogicFactory(),
                PhotoColleRTransferInfoStore.getInstance(),
                new LWHashGenerator());
        return uploader;
    }

    public static KiiUploaderImpl newPhotoColleUploader(
            Context context,
            PhotoColleFileHolder fileHolder,
            File sourceFile) {
        KiiUploaderImpl uploader = newUploaderInner(
                context, fileHolder, sourceFile,
                new PhotoColleUploaderLogicFactory(),
                PhotoColleRTransferInfoStore.getInstance(),
                new LWHashGenerator());
        return uploader;
    }

    /**
     * Synchronized so that concurrent requests for one key create only one instance.
     */
    private static synchronized KiiUploaderImpl newUploaderInner(
            Context context,
            FileHolderInternal fileHolderInternal,
            File sourceFile,
            UploaderLogicFactory<? extends UploaderLogic> uploadLogicFactory,
            RTransferUploadInfoStore rtInfoStore,
            HashGenerator hashGenerator) {

        // Search instance of UploaderImpl
        Uri holderUri = null;
        try {
            // An invalid holder is tolerated. The uploader still gets created, under a dummy URI.
            holderUri = fileHolderInternal.getHolderUri();
        } catch (InvalidHolderException ex) {
            // Ignore exception to generate instance of KiiUploader with
            // invalid holder.
        }
        if (holderUri == null) {
            // A random dummy URI makes the key unique, so such an uploader is never shared until
            // onRealUriGenerated re-keys it.
            holderUri = generateDummyUri();
        }
        String key = getKey(holderUri, sourceFile.getAbsolutePath());
        // A cached instance is returned as is, and the context, logic factory, store and hash
        // generator passed in are ignored.
        if (map.containsKey(key)) {
            return map.get(key); // return the instance
        }

        // generate new instance of KiiUploader
        KiiUploaderImpl impl = new KiiUploaderImpl(
                context,
                fileHolderInternal, sourceFile, uploadLogicFactory,
                rtInfoStore,
                hashGenerator);
        // Set before publishing, so getKey(impl) can later rebuild this same key.
        impl.setHolderUri(holderUri);
        impl.setKey(key);
        map.put(key, impl);
        return impl; 
    }

    private static Uri generateDummyUri() {
        return Uri.parse("kiidummy://uploader/"
                + UUID.randomUUID().toString());
    }

    private static String getKey(KiiUploaderImpl impl) {
        // Matches the stored key only while the impl's holder URI is still the one it was cached
        // under.
        return getKey(impl.getHolderUri(), impl.getSourceFile().getAbsolutePath());
    }

    private static String getKey(Uri holderUri, String sourceFilePath) {
        return holderUri.toString() + sourceFilePath;
    }

    /**
     * Callback when new Real Uri is generated. Cached UploaderImpl is removed
     * from the map because key is changed from Dummy Uri to new Real Uri.
     * 
     * When same File ID for the same body is uploaded, returned KiiUpload
     * instance must be same instance.
     */
    public static synchronized void onRealUriGenerated(KiiUploaderImpl impl, Uri realUri) {
        // Remove UploaderImpl from the map and put it again
        // with new key(Dummy Uri is changed to Real Uri).
        String oldKey = getKey(impl);
        // The old key comes from the impl's current holder URI. The holder URI is not updated
        // here, so re-keying again still sees the dummy URI.
        map.remove(oldKey);
        String newKey = getKey(realUri, impl.getSourceFile().getAbsolutePath());
        impl.setKey(newKey);
        map.put(newKey, impl);
    }

    public static synchronized void discardMap() {
    	// Replaced under the class lock. Uploaders already handed out keep working, but later requests
    	// create new instances.
    	map = new WeakHashMap<String, KiiUploaderImpl>();
    }
}

/*
 * Runs KiiUploaderImpl uploads of a 1300000-byte file against a CloudStandIn server on the
 * Robolectric main looper. Uploaders come from KiiUploaderFactory, either for a bucket object or
 * through newPhotoColleUploader for the logged-in user. startSlowly slows the server and cuts the
 * chunk to 256 KiB, so a test can suspend, terminate, interrupt or alter the file between chunks.
 * Suspended uploads are found again through KiiRTransferManagerImpl or
 * PhotoColleRTransferInfoStore and resumed until the server body equals the file, after which no
 * entry is listed. idleUntil pumps the main looper because the callbacks are delivered there.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransfer;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferManager;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferManagerCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class KiiUploaderImplTest {

    /**
     * 262144 bytes, so the 1300000-byte file goes up as four full chunks and a 251424-byte
     * remainder, and each stored offset is a multiple of it.
     */
    private static final int CHUNK = 256 * 1024;

    private CloudStandIn standIn;
    private Context context;

    @Before
    public void setUp() throws Exception {
        standIn = CloudStandIn.start();
        standIn.useAsSite();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Every file gets the same 1300000 bytes from seed 7, so in the PhotoColle test the suffix
     * alone separates the refused .txt from the accepted .jpg.
     */
    private File newFile(String suffix) throws Exception {
        File file = File.createTempFile("upload", suffix, context.getFilesDir());
        byte[] data = new byte[1300000];
        new Random(7).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }

    /** What the callbacks deliver, recorded on the main thread. */
    private static class Recorder extends KiiRTransferCallback {
        final List<Long> progress = new ArrayList<Long>();
        boolean onMainThread = true;
        boolean done;
        Exception exception;

        @Override
        public void onProgress(KiiRTransfer transfer, long completed, long total) {
            // Both callbacks fold their looper check into onMainThread, so a single call off the
            // main thread leaves it false.
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            progress.add(completed);
        }

        @Override
        public void onTransferCompleted(KiiRTransfer transfer, Exception e) {
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            exception = e;
            done = true;
        }
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Pumps the main looper before each check, so callbacks already posted are counted, then
     * retries every 20 ms; after 20 s the test fails instead of hanging.
     */
    private static void idleUntil(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Starts a slowed upload and waits until its first chunk is stored. */
    private static Recorder startSlowly(CloudStandIn standIn, KiiUploaderImpl uploader)
            throws InterruptedException {
        // The 500 ms delay holds each chunk request long enough for the test to act after the
        // first chunk is stored, and the smaller chunk size makes the stored offsets multiples of
        // CHUNK.
        standIn.setDelayMillis(500);
        uploader.setChunkSize(CHUNK);
        final Recorder recorder = new Recorder();
        uploader.transferAsync(recorder);
        idleUntil(new Condition() {
            public boolean holds() {
                return !recorder.progress.isEmpty();
            }
        });
        return recorder;
    }

    @Test
    public void uploadSendsTheFileInChunksWithProgressOnTheMainThread() throws Exception {
        File file = newFile(".bin");
        KiiObject object = Kii.bucket("x").object();
        // No setChunkSize here, so the default chunk gives progress 524288, 1048576, then the
        // 251424-byte remainder to reach 1300000.
        KiiUploaderImpl uploader = KiiUploaderFactory.newUploader(context, object, file);
        final Recorder recorder = new Recorder();
        uploader.transferAsync(recorder);
        idleUntil(new Condition() {
            public boolean holds() {
                return recorder.done;
            }
        });

        assertNull(recorder.exception);
        assertTrue(recorder.onMainThread);
        assertEquals("[524288, 1048576, 1300000]", recorder.progress.toString());
        // The body the server holds for the object URI must equal the source file byte for byte.
        assertArrayEquals(Files.readAllBytes(file.toPath()), standIn.body(object.toUri()));
        assertEquals(KiiRTransferStatus.NOENTRY, uploader.info().getStatus());
    }

    @Test
    public void suspendedUploadIsListedForItsBucketAndUserAndResumesFromTheStoredOffset()
            throws Exception {
        File file = newFile(".bin");
        KiiObject object = Kii.bucket("x").object();
        KiiUploaderImpl uploader = KiiUploaderFactory.newUploader(context, object, file);
        final Recorder first = startSlowly(standIn, uploader);

        assertEquals(KiiRTransferStatus.ONGOING, uploader.info().getStatus());
        try {
            // A second start on an ONGOING uploader is refused while the first one keeps running.
            uploader.transfer(null);
            fail("a second transfer started");
        } catch (AlreadyStartedException expected) {
        }
        uploader.suspend();
        idleUntil(new Condition() {
            public boolean holds() {
                return first.done;
            }
        });
        assertTrue(first.exception instanceof SuspendedException);
        final long stored = uploader.info().getCompletedSizeInBytes();
        assertEquals(KiiRTransferStatus.SUSPENDED, uploader.info().getStatus());
        // The offset is a whole number of CHUNK-sized pieces strictly inside the file, for example
        // 262144 or 524288, depending on how far the slowed upload got before the suspend.
        assertTrue(stored > 0 && stored < file.length() && stored % CHUNK == 0);

        // A new session finds the upload through the manager of its bucket.
        KiiUploaderFactory.discardMap();
        KiiRTransferManager manager = new KiiRTransferManagerImpl(Kii.bucket("x"),
                Uri.parse("brivelor://buckets/x"));
        // A manager for bucket y lists nothing, so upload entries are listed per bucket.
        assertEquals(0, new KiiRTransferManagerImpl(Kii.bucket("y"), Uri.parse("brivelor://buckets/y"))
                .listUploadEntries(context).size());
        final List<List<KiiUploader>> listed = new ArrayList<List<KiiUploader>>();
        // The asynchronous listing hands its result to this callback, which idleUntil then picks
        // up by pumping the main looper.
        manager.listUploadEntries(context, new KiiRTransferManagerCallback() {
            @Override
            public void listUploadEntriesCompleted(KiiRTransferManager m, List<KiiUploader> uploads,
                    Exception exception) {
                listed.add(uploads);
            }
        });
        idleUntil(new Condition() {
            public boolean holds() {
                return !listed.isEmpty();
            }
        });
        assertEquals(1, listed.get(0).size());
        // The synchronous listing has to agree with the callback's result.
        List<KiiUploader> uploads = manager.listUploadEntries(context);
        assertEquals(1, uploads.size());
        KiiUploaderImpl resumed = (KiiUploaderImpl) uploads.get(0);
        // The listed entry keeps the source path and the object URI of the original upload, so it
        // can be resumed from a new session.
        assertEquals(file.getAbsolutePath(), resumed.getSourceFile().getAbsolutePath());
        assertEquals(object.toUri(), resumed.getFileHolder().toUri());

        standIn.setDelayMillis(0);
        // Setting CHUNK again makes the first progress exactly one chunk past the stored offset;
        // if 524288 bytes were stored, that is 524288 + 262144 = 786432.
        resumed.setChunkSize(CHUNK);
        Recorder second = new Recorder();
        resumed.transfer(second);
        // transfer(...) returns once the upload is done, but its callbacks stay queued on the main
        // looper until this idle runs them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stored + CHUNK, (long) second.progress.get(0));
        assertArrayEquals(Files.readAllBytes(file.toPath()), standIn.body(object.toUri()));
        assertEquals(KiiRTransferStatus.NOENTRY, resumed.info().getStatus());
        // After completion the bucket's manager lists no upload entries.
        assertEquals(0, manager.listUploadEntries(context).size());
    }

    @Test
    public void interruptedCallerLeavesTheUploadSuspendedAndItsThreadEnds() throws Exception {
        File file = newFile(".bin");
        KiiObject object = Kii.bucket("x").object();
        KiiUploaderImpl uploader = KiiUploaderFactory.newUploader(context, object, file);
        standIn.setDelayMillis(500);
        uploader.setChunkSize(CHUNK);
        final Recorder recorder = new Recorder();
        List<Exception> thrown = new ArrayList<Exception>();
        Thread caller = KiiDownloaderImplTest.startTransferThread(uploader, recorder, thrown);
        idleUntil(new Condition() {
            public boolean holds() {
                return !recorder.progress.isEmpty();
            }
        });
        // Interrupting the caller blocked in transfer(...) suspends the upload instead of
        // terminating it, and the uploader's executor thread stops as well.
        caller.interrupt();
        caller.join();
        assertTrue(thrown.get(0) instanceof SuspendedException);
        assertEquals(KiiRTransferStatus.SUSPENDED, uploader.info().getStatus());
        // the task's thread ends with it
        assertTrue(uploader.getUploadFutureExecutor().executor
                .awaitTermination(5, TimeUnit.SECONDS));

        standIn.setDelayMillis(0);
        // A later synchronous transfer on the same uploader resumes and completes the body.
        uploader.transfer(null);
        assertArrayEquals(Files.readAllBytes(file.toPath()), standIn.body(object.toUri()));
    }

    @Test
    public void terminateAndAChangedFileEndTheUploadAndDropItsEntry() throws Exception {
        KiiObject terminatedObject = Kii.bucket("x").object();
        KiiUploaderImpl terminated = KiiUploaderFactory.newUploader(context, terminatedObject,
                newFile(".bin"));
        final Recorder first = startSlowly(standIn, terminated);
        // Terminating mid-upload also leaves no body at the object URI, not just no entry.
        terminated.terminate();
        idleUntil(new Condition() {
            public boolean holds() {
                return first.done;
            }
        });
        assertTrue(first.exception instanceof TerminatedException);
        assertEquals(KiiRTransferStatus.NOENTRY, terminated.info().getStatus());
        assertNull(standIn.body(terminatedObject.toUri()));

        File changing = newFile(".bin");
        KiiObject object = Kii.bucket("x").object();
        KiiUploaderImpl changed = KiiUploaderFactory.newUploader(context, object, changing);
        final Recorder second = startSlowly(standIn, changed);
        // Appending one byte after the first chunk changes the source's length; the upload then
        // ends with TerminatedException and leaves no server body.
        FileOutputStream out = new FileOutputStream(changing, true);
        out.write(1);
        out.close();
        idleUntil(new Condition() {
            public boolean holds() {
                return second.done;
            }
        });
        assertTrue(second.exception instanceof TerminatedException);
        assertEquals(KiiRTransferStatus.NOENTRY, changed.info().getStatus());
        assertNull(standIn.body(object.toUri()));
        // Neither the terminated upload nor the changed one leaves an entry for bucket x.
        assertEquals(0, new KiiRTransferManagerImpl(Kii.bucket("x"), Uri.parse("brivelor://buckets/x"))
                .listUploadEntries(context).size());
    }

    @Test
    public void photoColleUploadIsKeptForTheUserAndRefusesOtherThanPhotosAndVideos()
            throws Exception {
        // Logging in first gives the PhotoColle uploads a user; their entries are later looked up
        // by that user's URI.
        KiiUser user = KiiUser.logIn("alice", "secret");
        try {
            // The .txt source fails at once with TerminatedException, before any chunk is sent.
            KiiUploaderFactory.newPhotoColleUploader(context, newFile(".txt")).transfer(null);
            fail("a text file was uploaded");
        } catch (TerminatedException expected) {
        }

        File photo = newFile(".jpg");
        KiiUploaderImpl uploader = KiiUploaderFactory.newPhotoColleUploader(context, photo);
        final Recorder first = startSlowly(standIn, uploader);
        uploader.suspend();
        idleUntil(new Condition() {
            public boolean holds() {
                return first.done;
            }
        });
        // Entries started by this user are found through PhotoColleRTransferInfoStore by the
        // user's URI, not through a bucket manager.
        List<KiiUploader> listed = PhotoColleRTransferInfoStore.getInstance()
                .findUploadEntriesByInitiatorUri(context, user.toUri());
        assertEquals(1, listed.size());
        assertEquals(photo.getAbsolutePath(), listed.get(0).getSourceFile().getAbsolutePath());

        standIn.setDelayMillis(0);
        listed.get(0).transfer(null);
        // No object was passed in, so the test reads the target from the uploader's holder URI.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), standIn.body(uploader.getHolderUri()));
        // Once the resumed upload completes, no entry is left for this user.
        assertEquals(0, PhotoColleRTransferInfoStore.getInstance()
                .findUploadEntriesByInitiatorUri(context, user.toUri()).size());
    }
}

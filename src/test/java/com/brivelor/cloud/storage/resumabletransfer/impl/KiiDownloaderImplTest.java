/*
 * Runs KiiDownloaderImpl against a CloudStandIn server on the Robolectric main looper. It checks
 * that a 1300000-byte object body arrives in chunks, and that a download can be suspended, resumed
 * from its stored offset, terminated, or ended when the server body changes. setUp saves one
 * object in bucket x, stores its body on the server and picks a destination file in the cache
 * directory; each test then drives a downloader and reads that file back. Callbacks come through
 * the main looper, so every wait pumps it. startSlowly delays the server so a transfer is still
 * running when the test suspends or terminates it.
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
import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransfer;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferProgressCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.io.File;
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
public class KiiDownloaderImplTest {

    private CloudStandIn standIn;
    private Context context;
    private KiiObject object;
    private byte[] body;
    private File dest;

    @Before
    public void setUp() throws Exception {
        standIn = CloudStandIn.start();
        standIn.useAsSite();
        context = RuntimeEnvironment.getApplication();
        object = Kii.bucket("x").object();
        object.save();
        // 1300000 bytes are two full 524288-byte chunks plus 251424 bytes, which gives the
        // progress values 524288, 1048576 and 1300000 that the tests expect.
        body = bytes(1300000, 1);
        // The body is registered under the object's URI, so any downloader built for this object
        // fetches exactly these bytes until a test replaces them.
        standIn.putBody(object.toUri(), body);
        dest = new File(context.getCacheDir(), "body.bin");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * A seeded Random makes the content repeatable for a given seed; the tests use different seeds
     * so that a replaced body really differs from the one it replaces.
     */
    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** What the callbacks deliver, recorded on the main thread. */
    private static class Recorder extends KiiRTransferCallback {
        final List<Long> progress = new ArrayList<Long>();
        /**
         * Stays true only while every onProgress call ran on the main looper's thread;
         * onTransferCompleted does not take part in this check.
         */
        boolean onMainThread = true;
        boolean done;
        Exception exception;

        @Override
        public void onProgress(KiiRTransfer transfer, long completed, long total) {
            progress.add(completed);
            onMainThread &= Thread.currentThread() == Looper.getMainLooper().getThread();
        }

        @Override
        public void onTransferCompleted(KiiRTransfer transfer, Exception e) {
            done = true;
            exception = e;
        }

        /**
         * Pumps the main looper every 25 ms, at most 400 times (about 10 s), until either the
         * first progress value or the completion has arrived. On timeout it returns without
         * failing, so a stalled transfer surfaces as a failing assertion after the call.
         */
        void await(boolean untilDone) throws InterruptedException {
            for (int i = 0; i < 400 && (untilDone ? !done : progress.isEmpty()); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Starts a slow download and returns once its first chunk is stored. */
    private Recorder startSlowly(KiiDownloaderImpl downloader) throws InterruptedException {
        // A 500 ms server delay keeps the second chunk in flight, so the test can act between the
        // first and second chunk; the assertion makes every caller start from exactly one stored
        // 524288-byte chunk.
        standIn.setDelayMillis(500);
        Recorder recorder = new Recorder();
        downloader.transferAsync(recorder);
        recorder.await(false);
        assertEquals("[524288]", recorder.progress.toString());
        return recorder;
    }

    /** Runs transfer(callback) on a thread of its own, which records what the call throws. */
    static Thread startTransferThread(final KiiRTransfer transfer,
            final KiiRTransferProgressCallback callback, final List<Exception> thrown) {
        // A separate thread lets a test interrupt a blocking transfer(...) call; whatever the call
        // throws is collected in thrown, for the test to check after join.
        Thread caller = new Thread() {
            @Override
            public void run() {
                try {
                    transfer.transfer(callback);
                } catch (Exception e) {
                    thrown.add(e);
                }
            }
        };
        caller.start();
        return caller;
    }

    @Test
    public void downloadsTheBodyInChunksIntoAFreshFile() throws Exception {
        // a longer file left by an earlier download
        Files.write(dest.toPath(), bytes(2000000, 9));
        KiiDownloaderImpl downloader = new KiiDownloaderImpl(context, object, dest);
        Recorder recorder = new Recorder();
        downloader.transferAsync(recorder);
        recorder.await(true);

        assertNull(recorder.exception);
        assertEquals("[524288, 1048576, 1300000]", recorder.progress.toString());
        assertTrue(recorder.onMainThread);
        // Comparing whole files shows the older 2000000-byte content was cut to the new length,
        // not merely overwritten at its front.
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        // A finished download leaves no stored entry behind.
        assertEquals(KiiRTransferStatus.NOENTRY, downloader.info().getStatus());
    }

    @Test
    public void suspendedDownloadIsListedAndResumesFromItsOffset() throws Exception {
        KiiDownloaderImpl downloader = new KiiDownloaderImpl(context, object, dest);
        Recorder recorder = startSlowly(downloader);
        try {
            // transfer(null) is refused while the asynchronous download started by startSlowly is
            // still running.
            downloader.transfer(null);
            fail();
        } catch (AlreadyStartedException expected) {
        }
        downloader.suspend();
        recorder.await(true);
        assertTrue(recorder.exception instanceof SuspendedException);
        KiiRTransferInfo info = downloader.info();
        assertEquals(KiiRTransferStatus.SUSPENDED, info.getStatus());
        // Only the first chunk was stored before the suspend, so the saved offset is one
        // DEFAULT_CHUNK_SIZE, the 524288 bytes seen in the first progress value.
        assertEquals(KiiDownloaderImpl.DEFAULT_CHUNK_SIZE, info.getCompletedSizeInBytes());

        // A separate manager for bucket x finds the suspended entry and returns a KiiDownloader
        // for the same destination file.
        KiiRTransferManagerImpl manager = new KiiRTransferManagerImpl(Kii.bucket("x"),
                Uri.parse("brivelor://buckets/x"));
        List<KiiDownloader> entries = manager.listDownloadEntries(context);
        assertEquals(1, entries.size());
        assertEquals(dest, entries.get(0).getDestFile());

        standIn.setDelayMillis(0);
        Recorder resumed = new Recorder();
        // The synchronous transfer finishes before returning, but its progress callbacks wait on
        // the main looper, hence the idle before reading them; progress starts at 1048576 because
        // the first 524288 bytes are not fetched again.
        entries.get(0).transfer(resumed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1048576, 1300000]", resumed.progress.toString());
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        // Completing the download removes its entry from the listing.
        assertTrue(manager.listDownloadEntries(context).isEmpty());
    }

    @Test
    public void resumedDownloadSuspendedAgainKeepsItsEntry() throws Exception {
        KiiDownloaderImpl downloader = new KiiDownloaderImpl(context, object, dest);
        startSlowly(downloader);
        downloader.suspend();
        Recorder resumed = new Recorder();
        // Resuming on the same downloader continues from 524288; the second suspend lands after
        // the next chunk, which leaves 1048576 stored.
        downloader.transferAsync(resumed);
        resumed.await(false);
        downloader.suspend();
        resumed.await(true);
        assertTrue(resumed.exception instanceof SuspendedException);
        KiiRTransferInfo info = downloader.info();
        assertEquals(KiiRTransferStatus.SUSPENDED, info.getStatus());
        assertEquals(1048576, info.getCompletedSizeInBytes());
        assertEquals(1, new KiiRTransferManagerImpl(Kii.bucket("x"),
                Uri.parse("brivelor://buckets/x")).listDownloadEntries(context).size());

        standIn.setDelayMillis(0);
        Recorder last = new Recorder();
        // A brand-new downloader for the same object and destination picks up the stored offset,
        // so only the last 251424 bytes are fetched and a single progress value is reported.
        new KiiDownloaderImpl(context, object, dest).transfer(last);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1300000]", last.progress.toString());
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void interruptedResumeLeavesTheDownloadSuspendedAndItsThreadEnds() throws Exception {
        KiiDownloaderImpl downloader = new KiiDownloaderImpl(context, object, dest);
        startSlowly(downloader);
        downloader.suspend();
        Recorder recorder = new Recorder();
        List<Exception> thrown = new ArrayList<Exception>();
        Thread caller = startTransferThread(downloader, recorder, thrown);
        recorder.await(false);
        // Interrupting the thread blocked in transfer(...) makes the call throw SuspendedException
        // and leaves a resumable entry instead of dropping it.
        caller.interrupt();
        caller.join();
        assertTrue(thrown.get(0) instanceof SuspendedException);
        assertEquals(KiiRTransferStatus.SUSPENDED, downloader.info().getStatus());
        // the task's thread ends with it
        assertTrue(downloader.getDownloadFutureExecutor().executor
                .awaitTermination(5, TimeUnit.SECONDS));

        standIn.setDelayMillis(0);
        // With the delay removed, a plain transfer(null) on the same downloader resumes and
        // completes synchronously.
        downloader.transfer(null);
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void terminateDropsTheEntry() throws Exception {
        KiiDownloaderImpl downloader = new KiiDownloaderImpl(context, object, dest);
        Recorder recorder = startSlowly(downloader);
        // Terminating mid-way ends the running transfer with TerminatedException and deletes its
        // entry, so a second terminate finds no entry to act on.
        downloader.terminate();
        recorder.await(true);

        assertTrue(recorder.exception instanceof TerminatedException);
        assertEquals(KiiRTransferStatus.NOENTRY, downloader.info().getStatus());
        try {
            downloader.terminate();
            fail();
        } catch (NoEntryException expected) {
        }
    }

    @Test
    public void changedBodyTerminatesAndTheNextDownloadTakesTheNewOne() throws Exception {
        KiiDownloaderImpl downloader = new KiiDownloaderImpl(context, object, dest);
        startSlowly(downloader);
        downloader.suspend();
        // A 1200000-byte body under a new seed, so the offset stored for the old body no longer
        // matches what the server holds.
        byte[] replaced = bytes(1200000, 2);
        standIn.putBody(object.toUri(), replaced);
        try {
            // the ETag check before resuming
            downloader.transfer(null);
            fail();
        } catch (TerminatedException expected) {
        }
        // the entry is gone: nothing is listed, and a new downloader fetches the new body whole
        assertTrue(new KiiRTransferManagerImpl(Kii.bucket("x"), Uri.parse("brivelor://buckets/x"))
                .listDownloadEntries(context).isEmpty());
        // With the entry gone, a new downloader starts from zero and the file ends up holding
        // exactly the replaced body.
        downloader = new KiiDownloaderImpl(context, object, dest);
        standIn.setDelayMillis(0);
        downloader.transfer(null);
        assertArrayEquals(replaced, Files.readAllBytes(dest.toPath()));

        // The same downloader, now finished, is started again; startSlowly lets it store the first
        // chunk of the 1200000-byte body.
        Recorder recorder = startSlowly(downloader);
        byte[] changed = bytes(700000, 3);
        // the chunk on its way is sent with If-Match of the replaced body
        standIn.putBody(object.toUri(), changed);
        recorder.await(true);
        assertTrue(recorder.exception instanceof TerminatedException);
        // The termination carries FileModifiedException as its cause, and the entry is dropped
        // just as terminate() drops it.
        assertTrue(recorder.exception.getCause() instanceof FileModifiedException);
        assertEquals(KiiRTransferStatus.NOENTRY, downloader.info().getStatus());

        standIn.setDelayMillis(0);
        // A further transfer fetches the 700000-byte body from the start and leaves the file equal
        // to it.
        downloader.transfer(null);
        assertArrayEquals(changed, Files.readAllBytes(dest.toPath()));
    }
}

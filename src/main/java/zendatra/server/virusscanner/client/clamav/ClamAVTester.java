/*
 * Manual command-line check of a clamd instance on localhost at the default port. It prints the
 * supported commands, calls ping, version and stats, and runs a multithreaded path scan of /bin on
 * the daemon host. It then streams a clean string, a test pattern and two base64-encoded payloads,
 * and finally scans random temporary files of growing size both through an InputStream and through
 * a Path. Each scan prints either the detection or "No virus detected". The static initializer
 * sends this package's logging to the console at full detail before main runs.
 */
package zendatra.server.virusscanner.client.clamav;

import zendatra.server.libserver.util.LibraryServerIOUtilities;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Random;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClamAVTester {

    static{
        //Ask for the JDK logger to be used
        System.setProperty("docs.force.jdk.logger", "true");

        // Only loggers under the client package are configured. Turning off parent handlers keeps
        // records from also reaching the root console handler, which would print them twice.
        Logger rootLogger = Logger.getLogger("zendatra.server.virusscanner.client.clamav");
        rootLogger.setLevel(Level.ALL);
        rootLogger.setUseParentHandlers(false);

        ConsoleHandler consoleHandler = new ConsoleHandler();
        // Both the logger and the handler need ALL, because a ConsoleHandler publishes only INFO
        // and above by default.
        consoleHandler.setLevel(Level.ALL);

        rootLogger.addHandler(consoleHandler);
    }

    /**
     * Run this method to test your local configuration of ClamAV, i.e. to check if ClamAV is available on your machine
     * and in a scanable state.
     *
     * @param argv
     * @throws Exception
     */
    public static void main(final String[] argv) throws Exception {

        // The constructor already contacts clamd, so main stops here with an exception if the
        // daemon is not reachable.
        ClamAVClient scanner = new ClamAVClient("localhost", ClamAVClient.DEFAULT_CLAMD_LISTEN_PORT);
        System.out.println(scanner.getAvailableCommands());
        scanner.ping();
        // The returned text is dropped; the version and stats calls only show that the commands
        // complete without an exception.
        scanner.version();
        scanner.stats();

        // The "/bin" path is resolved on the clamd host, and its result is discarded.
        scanner.pathScan("/bin", ClamAVClient.PATH_SCANMODE.MULTITHREAD_CONTINUEONVIRUS);

        testCleanBytes(scanner);
        testVirusBytes(scanner);
        testVirusBytes2(scanner);
        testVirusBytes3(scanner);

        // The sizes run from 5,000,000 to 400,000,000 bytes, and each size creates a new temporary
        // file for each of the two tests.
        final long[] fileTestSizes = new long[] {
                5000000,
                10000000,
                20000000,
                50000000,
                150000000,
                400000000
            };

        // Only ClamAVException is caught, so a failed scan at one size lets the loop continue,
        // while an IOException ends main.
        for(long testFileSize : fileTestSizes) {
            //test1
            try {
                testBigFile(scanner, testFileSize);
            }
            catch(ClamAVException e) {
                e.printStackTrace();
            }

            //test2
            try {
                testBigFile2(scanner, testFileSize);
            }
            catch(ClamAVException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks between scanning through an InputStream that this method opens and handing the client
     * a Path to read itself.
     */
    private static void testFile(final ClamAVClient scanner, final String filepath, final boolean useStreams) throws IOException {
        if(useStreams){
            testFileUsingStream(scanner, filepath);
        }
        else {
            testFileUsingBuffer(scanner, filepath);
        }
    }

    private static void testFileUsingStream(final ClamAVClient scanner, final String filepath) throws IOException {

        final File file = new File(filepath);
        FileInputStream fis = null;
        try {

            fis = new FileInputStream(file);

            ClamAVResult result = scanner.streamScan(fis, file.getName());

            if(!result.isOKResponse()) {
                ClamAVResult.VirusDetected virusResult = (ClamAVResult.VirusDetected)result;
                System.out.println(virusResult);
            }
            else {
                System.out.println("No virus detected");
            }

        }finally {
            // Runs even when the scan throws, so the file handle is released on every path.
            LibraryServerIOUtilities.streamClose(fis);
        }

    }

    private static void testFileUsingBuffer(final ClamAVClient scanner, final String filepath) throws IOException {

        final File file = new File(filepath);

        ClamAVResult result = scanner.streamScan(file.toPath(), file.getName());

        if(!result.isOKResponse()) {
            ClamAVResult.VirusDetected virusResult = (ClamAVResult.VirusDetected)result;
            System.out.println(virusResult);
        }
        else {
            System.out.println("No virus detected");
        }

    }

    private static void testCleanBytes(final ClamAVClient scanner) {
        // getBytes uses the platform default charset.
        final byte[] bytes = "Hello World".getBytes();

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        // No description is given, so a detection would print without a source part.
        ClamAVResult result = scanner.streamScan(bais);

        if(!result.isOKResponse()) {
            ClamAVResult.VirusDetected virusResult = (ClamAVResult.VirusDetected)result;
            System.out.println(virusResult);
        }
        else {
            System.out.println("No virus detected");
        }
    }


    /*
     * EICAR antivirus test pattern
     */
    private static void testVirusBytes(final ClamAVClient scanner) {

        // The standard EICAR test pattern is streamed from memory, so nothing is written to disk.
        final byte[] bytes = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        ClamAVResult result = scanner.streamScan(bais, "eicar test pattern");

        if(!result.isOKResponse()) {
            ClamAVResult.VirusDetected virusResult = (ClamAVResult.VirusDetected)result;
            System.out.println(virusResult);
        }
        else {
            System.out.println("No virus detected");
        }
    }

    private static void testVirusBytes2(final ClamAVClient scanner) {

        final String eicarcomzipb64 = "UEsDBAoAAAAAAOCYuCg8z1FoRAAAAEQAAAAJAAAAZWljYXIuY29tWDVPIVAlQEFQWzRcUFpYNTQoUF4pN0NDKTd9JEVJQ0FSLVNUQU5EQVJELUFOVElWSVJVUy1URVNULUZJTEUhJEgrSCpQSwECFAAKAAAAAADgmLgoPM9RaEQAAABEAAAACQAAAAAAAAABACAA/4EAAAAAZWljYXIuY29tUEsFBgAAAAABAAEANwAAAGsAAAAAAA==";
        // The embedded base64 text is decoded to bytes in memory and streamed as is.
        final byte[] bytes = LibraryServerIOUtilities.fromBase64(eicarcomzipb64);

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        ClamAVResult result = scanner.streamScan(bais, "eicar test pattern in zip");

        if(!result.isOKResponse()) {
            ClamAVResult.VirusDetected virusResult = (ClamAVResult.VirusDetected)result;
            System.out.println(virusResult);
        }
        else {
            System.out.println("No virus detected");
        }
    }

    private static void testVirusBytes3(final ClamAVClient scanner) {

        //zip within a zip
        final String eicarcom2zipb64 = "UEsDBAoAAAAAADKs6yjRINsxuAAAALgAAAANAAAAZWljYXJfY29tLnppcFBLAwQKAAAAAADgmLgoPM9RaEQAAABEAAAACQAAAGVpY2FyLmNvbVg1TyFQJUBBUFs0XFBaWDU0KFBeKTdDQyk3fSRFSUNBUi1TVEFOREFSRC1BTlRJVklSVVMtVEVTVC1GSUxFISRIK0gqUEsBAhQACgAAAAAA4Ji4KDzPUWhEAAAARAAAAAkAAAAAAAAAAQAgAP+BAAAAAGVpY2FyLmNvbVBLBQYAAAAAAQABADcAAABrAAAAAABQSwECFAAKAAAAAAAyrOso0SDbMbgAAAC4AAAADQAAAAAAAAAAACAAtoEAAAAAZWljYXJfY29tLnppcFBLBQYAAAAAAQABADsAAADjAAAAAAA=";
        // Same decode-and-stream steps as the previous test, with a different payload and
        // description.
        final byte[] bytes = LibraryServerIOUtilities.fromBase64(eicarcom2zipb64);

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        ClamAVResult result = scanner.streamScan(bais, "eicar test pattern in zip 2");

        if(!result.isOKResponse()) {
            ClamAVResult.VirusDetected virusResult = (ClamAVResult.VirusDetected)result;
            System.out.println(virusResult);
        }
        else {
            System.out.println("No virus detected");
        }
    }

    private static void testBigFile(final ClamAVClient scanner, final long fileSize) throws IOException {

        File tempFile = null;
        FileInputStream fis = null;
        try {
            // Deletion at JVM exit is requested as a backstop to the explicit cleanup in finally.
            tempFile = ClamAVTester.generateTempFileWithRandomContent("virustest", ".tmp", fileSize, true);

            fis = new FileInputStream(tempFile);

            ClamAVResult result = scanner.streamScan(fis, "big file test - size " + fileSize);
            if(!result.isOKResponse()) {
                ClamAVResult.VirusDetected virusResult = (ClamAVResult.VirusDetected)result;
                System.out.println(virusResult);
            }
            else {
                System.out.println("No virus detected");
            }

        }
        finally {

            LibraryServerIOUtilities.streamClose(fis);

            if(tempFile != null) {
                // Opening in append mode leaves the content in place until truncate(0) empties it,
                // so the space is freed even if the delete below fails.
                try(FileChannel fileChannel = new FileOutputStream(tempFile, true).getChannel())
                {
                    fileChannel.truncate(0);
                }

                // The delete result is ignored; the file was already emptied and is still
                // registered for deletion at exit.
                tempFile.delete();
                tempFile = null;
            }
        }

    }

    private static void testBigFile2(final ClamAVClient scanner, final long fileSize) throws IOException {

        File tempFile = null;

        try {
            tempFile = ClamAVTester.generateTempFileWithRandomContent("virustest", ".tmp", fileSize, true);
            // Unlike testBigFile, the client is given the Path and opens the file itself, so this
            // method closes no stream.
            ClamAVResult result = scanner.streamScan(tempFile.toPath(), "big file test - size " + fileSize);

            if(!result.isOKResponse()) {
                ClamAVResult.VirusDetected virusResult = (ClamAVResult.VirusDetected)result;
                System.out.println(virusResult);
            }
            else {
                System.out.println("No virus detected");
            }


        }
        finally {
            if(tempFile != null) {

                // The same empty-then-delete cleanup as in testBigFile.
                try(FileChannel fileChannel = new FileOutputStream(tempFile, true).getChannel())
                {
                    fileChannel.truncate(0);
                }

                tempFile.delete();
                tempFile = null;
            }
        }
    }

    /**
     * Generate a temporary file exactly the same number of bytes specified with random content of that number of bytes.
     * this method returns an empty file if the file size value is 0 or less.
     *
     *
     * @param filePrefix
     * @param fileSuffix
     * @param fileSize
     * @param deleteOnJvmExit
     * @return the generated file
     * @throws IOException
     */
    public static File generateTempFileWithRandomContent(final String filePrefix, final String fileSuffix, final long fileSize, final boolean deleteOnJvmExit)
    throws IOException {

        File file = null;

        OutputStream os = null;

        try {
            // The buffer is capped at 524288 bytes, and sizes of 0 or less give a zero-length
            // buffer.
            int byteArrayLength = fileSize > 524288L ? 524288 : (int)Math.max(fileSize, 0L);

            // For 5,000,000 bytes this gives 9 full writes of 524288 (4,718,592 bytes) plus
            // 281,408 extra bytes. With an empty buffer the count is forced to 0, which avoids
            // dividing by zero.
            long fullByteArrayWritesRequired = byteArrayLength > 0 ? fileSize / byteArrayLength : 0L;
            // For a size of 0 or less this equals the size itself, so nothing is written and the
            // file stays empty.
            int additionalBytes = (int)(fileSize - (fullByteArrayWritesRequired * byteArrayLength));

            byte[] bytes = new byte[byteArrayLength];

            Random random = new Random();
            // One random block is filled and reused for every write, so large files repeat the
            // same 524288-byte pattern.
            random.nextBytes(bytes);

            // The file is created only after the size arithmetic, so no file is made before the
            // buffer is allocated.
            file = File.createTempFile(filePrefix, fileSuffix);

            if(deleteOnJvmExit) {
                file.deleteOnExit();
            }

            os = new BufferedOutputStream(new FileOutputStream(file));

            for(long x = 1; x <= fullByteArrayWritesRequired; x++ ) {
                os.write(bytes);
            }

            if(additionalBytes > 0) {
                os.write(bytes, 0, additionalBytes);
            }

            // Flushing pushes buffered bytes to the file before close runs in finally.
            os.flush();

            bytes = null;

        }
        finally {
            // Closes the stream even when a write fails. The file may then be left partly written,
            // apart from its delete-on-exit registration.
            LibraryServerIOUtilities.streamClose(os);
        }

        // The caller owns the returned file and is responsible for deleting it, as the big-file
        // tests do.
        return file;
    }

    public static Object idcVersionInfo(Object object) {
        return "releaseInfo=dev,releaseRevision=$Rev: 173458 $";
    }
}

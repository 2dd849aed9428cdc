/*
 * Exercises two local log tools. The first is AdminChannel's -xol, which extracts OE log lines
 * from archived .nrl files and the current log. The second is FileMon, which prints a file and
 * then follows what is appended to it. Test files are written with the write helper, which joins
 * lines with "\n" and encodes them in a chosen charset.
 */
package welredex.ml.rs;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalToolsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File f, String charset, String... lines) throws Exception
    {
        Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(charset));
    }

    @Test
    public void xolExtractsArchivedAndCurrentOELogLines() throws Exception
    {
        File dir = tmp.newFolder("oe");
        // z is the default zone's offset on the test date, so the dated lines parse to the
        // intended local times in any JVM zone.
        String z = new java.text.SimpleDateFormat("Z").format(java.sql.Timestamp.valueOf("2011-07-17 09:00:00"));
        // The 08:00 line comes before the 09:00 start bound and is dropped, while the continuation
        // line travels with the matching 10:00 line.
        write(new File(dir, "11071701.nrl"), "US-ASCII",
            "I. 2011-07-17 08:00:00.000" + z + " too early farm f0",
            "I. 2011-07-17 10:00:00.000" + z + " farm f0 up",
            "   continuation of the match");
        // The encoding header line never reaches the output, and the non-matching 10:30 line takes
        // its continuation with it.
        write(new File(dir, "11071702.nrl"), "ISO-8859-1",
            "Character encoding: ISO-8859-1",
            "I. 2011-07-17 10:30:00.000" + z + " other line",
            "   continuation of the other line",
            "I. 2011-07-17 11:00:00.000" + z + " farm f0 cafe");
        File current = new File(dir, "rsoe.log");
        // The 13:00 line lies past the 12:00 end bound.
        write(current, "US-ASCII",
            "I. 2011-07-17 11:30:00.000" + z + " farm f0 current",
            "I. 2011-07-17 13:00:00.000" + z + " farm f0 too late");
        File out = new File(tmp.getRoot(), "out.txt");
        // The arguments are the output file, the current log, a start bound given here without a
        // zone, an end bound with a zone, the pattern count and the pattern.
        String printed = Capture.of(() -> AdminChannel.main(new String[] { "-xol", out.getPath(), current.getPath(),
            "2011-07-17 09:00:00.000", "2011-07-17 12:00:00.000" + z, "1", "farm f0" }));
        assertTrue(printed, printed.contains("Local OE log extraction succeed."));
        String nl = System.getProperty("line.separator");
        // Archived files come before the current log, and each line is written with the platform
        // line separator.
        assertEquals("I. 2011-07-17 10:00:00.000" + z + " farm f0 up" + nl
            + "   continuation of the match" + nl
            + "I. 2011-07-17 11:00:00.000" + z + " farm f0 cafe" + nl
            + "I. 2011-07-17 11:30:00.000" + z + " farm f0 current" + nl,
            new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void fileMonPrintsFileThenWhatIsAppended() throws Exception
    {
        File f = tmp.newFile("followed.log");
        write(f, "US-ASCII", "first line");
        // Output is caught by hand instead of through Capture, since FileMon never returns and
        // Capture would wait for it.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(bytes, true));
        Thread mon = new Thread(() -> {
            try
            {
                FileMon.main(new String[] { f.getPath() });
            }
            catch (Exception e)
            {
                // the interrupt below ends FileMon's endless loop
            }
        });
        try
        {
            mon.start();
            // The pause lets FileMon print the existing content before the append.
            Thread.sleep(1500);
            try (FileOutputStream append = new FileOutputStream(f, true))
            {
                append.write("appended line\n".getBytes());
            }
            // Waits up to 50 × 100 ms = 5 s for the appended line to show up.
            for (int i = 0; i < 50 && !bytes.toString().contains("appended line"); i++)
                Thread.sleep(100);
            mon.interrupt();
            // Joining before System.out is restored ensures that the thread has stopped writing
            // into the buffer.
            mon.join();
        }
        finally
        {
            System.setOut(out);
        }
        String printed = bytes.toString();
        assertTrue(printed, printed.contains("# Starting FileMon( " + f.getPath() + " )"));
        // If the appended line never arrived, its indexOf is -1 and this assertion fails.
        assertTrue(printed, printed.indexOf("first line\n") < printed.indexOf("appended line\n"));
    }
}

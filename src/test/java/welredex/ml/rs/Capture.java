/*
 * Routes both standard streams into one UTF-8 buffer while a body runs.
 */
package welredex.ml.rs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

// Runs a program's code with System.out and System.err caught, and gives what it printed.
class Capture
{
    interface Body
    {
        void run() throws Exception;
    }

    /**
     * Synchronized so that concurrent captures cannot swap the global streams under each other;
     * when the body throws, its output is dropped and the exception propagates.
     */
    static synchronized String of(Body body) throws Exception
    {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bytes, true, "UTF-8");
        System.setOut(ps);
        System.setErr(ps);
        try
        {
            body.run();
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString("UTF-8");
    }
}

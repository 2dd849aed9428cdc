/*
 * Echoes a file to standard output as bytes arrive, sleeping a second when none are available; the
 * constructor loops forever, reopening the file after each pass.
 */
package welredex.ml.rs;

import java.io.FileInputStream;

public class FileMon 
{
    FileMon(String fname) throws Exception
    {
        for (;;)
        {
            System.out.println("################################################\n" +
                               "# Starting FileMon( " + fname + " )\n" +
                               "################################################");
	    fname = Resource.cleanseForFortify(fname);
	    FileInputStream fs = new FileInputStream(fname);
            byte[] buf = new byte[1024];
            int len;
            for (;;)
            {
                // Reading only when bytes are available keeps the read from blocking; each chunk
                // is decoded with the platform default charset.
                if (fs.available() == 0)
                    Thread.sleep(1000);
                else if ((len = fs.read(buf, 0, 1024)) < 0)
                    break;
                else
                    System.out.print(new String(buf, 0, len));
            }
            fs.close();
        }
    }

    public static void main(String[] args) 
        throws Exception
    {
        // Running with no arguments throws ArrayIndexOutOfBoundsException.
        new FileMon(args[0]);
    }

}

/*
 * Fetches a file's bytes from the server through Resources.RQ.R_GetFileEx and writes them to a
 * local path, logging each failure to WriteLogFile instead of throwing. The result is true only
 * when the request returned enough data and both the write and the close succeed.
 */
package ua.jalnedex.nokk.cb.data.service;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import my.Vega.Verr;
import my.pack34.Resources;
import my.pack34.WriteLogFile;

public class DownloadManager
{
    private static final DownloadManager ourInstance = new DownloadManager();

    public static DownloadManager getInstance()
    {
        return ourInstance;
    }

    private DownloadManager()
    {
    }

    public boolean downloadFileFromServer(String serverFileName, String localFileName, String localPath)
    {
        // Create directory
        File dir = new File(localPath);
        // The mkdirs result is ignored; if the directory cannot be made, opening the output stream
        // fails and that error is logged.
        dir.mkdirs();

        boolean success = false;
        // Starting with an empty array lets a failed request fall through to the length check
        // below and return false.
        byte[] data =  new byte[0];

        try
        {
            data = Resources.RQ.R_GetFileEx(Resources.Id, serverFileName, 2);
        }
        catch ( Verr e )
        {
            WriteLogFile.getInstance().Write("DownloadManager.downloadFileFromServer. Filename: " + serverFileName + ". Error: " + e + ". Error code: " + e.V_Err);
        }

        // Data of 16 bytes or fewer writes nothing and creates no file. Example: 116 bytes
        // returned lead to 100 bytes written.
        if (data.length > 16)
        {
            BufferedOutputStream outputStream = null;
            try
            {
                // The local path and name are joined with "/", and an existing file of that name
                // is overwritten.
                outputStream = new BufferedOutputStream(new FileOutputStream(localPath + "/" + localFileName));
            }
            catch (FileNotFoundException e)
            {
                WriteLogFile.getInstance().Write("DownloadManager.downloadFileFromServer. Filename: " + localFileName + ". Error: " + e);
            }

            if (outputStream != null)
            {
                try
                {
                    // the last 16 bytes are not written to the file
                    outputStream.write(data, 0, data.length - 16);
                    success = true;
                }
                catch (IOException e)
                {
                    WriteLogFile.getInstance().Write("DownloadManager.downloadFileFromServer. Filename: " + localFileName + ". Error: " + e);
                }
                finally
                {
                    try
                    {
                        // Closing in finally releases the file handle even when the write failed;
                        // a failed write can leave a partly written file in place.
                        outputStream.close();
                    }
                    catch (IOException e)
                    {
                        // close writes what is still buffered; if that fails the file is incomplete
                        success = false;
                    }
                }
            }
        }

        return success;
    }
}

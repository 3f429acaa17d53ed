/*
 * Appends timestamped lines to client.llg in a Logs folder under Resources.WDir through one
 * instance created when the class loads. The constructor creates the folder and file, and during
 * the first days of a month may archive the previous month's log before new writes. If setup fails
 * it only prints a message and returns, leaving Name unset, so each later Write just prints its
 * error.
 */
package my.pack34;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

public class WriteLogFile {
    private static final WriteLogFile ourInstance = new WriteLogFile(Resources.WDir, "client.llg");
    public final String[] months = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    public String rndVer = "";
    public int rnd = 0;
    private byte[] bAdd = "\r\n".getBytes();
    private String Name;

    private WriteLogFile() {
    }

    private WriteLogFile(String pathToDir, String fileName) {
        // rndVer, made from a random number, prefixes every line Write produces.
        rnd = UT.getIRND();
        rndVer = UT.getRND(false, rnd);
        if (pathToDir.charAt(pathToDir.length() - 1) != '/') pathToDir += "/";
        File mDir = new File(pathToDir + "Logs");
        try {
            if (!mDir.exists()) if (!mDir.mkdirs()) {
                System.out.println("Ошибка создания папки логов");
                return;
            }
        } catch (Exception e) {
            System.out.println("Ошибка создания папки логов e=" + e.toString());
            return;
        }
        Name = mDir.getPath() + "/" + fileName;
        File mFile = new File(Name);
        try {
            if (!mFile.exists()) {
                if (!mFile.createNewFile()) {
                    System.out.println("Ошибка создания файла логов");
                    return;
                }
            }
        } catch (Exception e) {
            System.out.println("Ошибка создания файла логов e=" + e.toString());
            return;
        }
        Date cDate = new Date();
        int day = cDate.getDate();
        System.out.println("y "+ day);
        // Rotation runs only on days 1 to 6; getMonth is zero-based, so subtracting 1 gives the
        // previous month, and in January m becomes -1, wrapping to 11 (Dec) with the year
        // decremented.
        if ((day >= 1) && (day <= 6)) {
            int m = cDate.getMonth()-1;
            int yy = (cDate.getYear()+1900);
            if (m < 0) {
                yy--;
                m = 11;
            }
            String suffix = "_" + months[m] + "_" + yy;
            String fn = Name + suffix;
            File mf = new File(fn);
            // The log is renamed only when no file with this suffix exists, so later starts in the
            // same window skip rotation while that file is there.
            if (!mf.exists()) {
                if (new File(Name).renameTo(new File(fn))) {
                    try {
                        System.out.println("stf " + fn);
                        String nfn = fn + ".zip";
                        // file to re-archive if the first archive fails
                        String src = fn;
                        // If zipping or reopening the archive fails, src holds the raw file or the
                        // archive, whichever was current, and it is zipped again under a name
                        // ending in .zip plus the suffix.
                        try {
                            UT.zip(fn, fileName + suffix, nfn);
                            src = nfn;
                            new RandomAccessFile(nfn, "r").close();
                        } catch (Exception e) {
                            System.out.println("ee "+e.toString());
                            UT.zip(src, src, src + ".zip" + "_" + months[m] + "_" + yy);
                            new RandomAccessFile(src + ".zip" + "_" + months[m] + "_" + yy, "r").close();
                        }
                        // The renamed raw file is removed once archiving is done.
                        File f = new File(Name + "_" + months[m] + "_" + yy);
                        if (f.exists())
                                f.delete();
                    } catch (IOException e) {
                        System.out.println("io " + e.toString());
                    }
                }
            }
        }

    }
    public static WriteLogFile getInstance() {
        return ourInstance;
    }

    public void Write(String str) {
        Date cDate = new Date();
        str = rndVer + " " + UT.Date(cDate, "/") + " "
                + UT.Time(cDate) + " " + str;
        // Two extra bytes hold the CRLF from bAdd after the converted text.
        byte[] b = new byte[str.length() + 2];
        UT.UNICODEtoASCII(str, b);
        b[b.length-2] = bAdd[0];
        b[b.length-1] = bAdd[1];
        RandomAccessFile file = null;
        try {
            // Each call opens the file, seeks to its end to append, and closes it in finally.
            file = new RandomAccessFile(Name, "rw");
            file.seek(file.length());
            file.write(b);
        } catch (Exception e) {
            System.out.println("WriteLogFile Write() e=" + e.toString());
        } finally {
            if (file != null) try {file.close();} catch (Exception ignored) {}
        }
    }

}

/*
 * Immutable pair of version codes, a version code and an important version code, fixed at
 * construction and read through getters.
 */
package ua.jalnedex.nokk.cb.data;

public class ApplicationVersion
{
    private final int versionCode;
    private final int importantVersionCode;

    public ApplicationVersion(int versionCode, int importantVersionCode)
    {
        this.versionCode = versionCode;
        this.importantVersionCode = importantVersionCode;
    }

    public int getVersionCode()
    {
        return versionCode;
    }

    public int getImportantVersionCode()
    {
        return importantVersionCode;
    }
}

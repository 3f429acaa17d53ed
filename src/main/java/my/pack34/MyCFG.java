/*
 * Loads, holds and saves settings for a list of key entries kept in a file named keys.ini, read
 * from and written to WDir. Each entry has a key, a display name, main and additional HTTP address
 * and port, Acc, Sub, a directory, a mask, levels and a set of account rows. The data lives in
 * parallel arrays indexed by entry id, so every per-entry array must keep the same length.
 * getConfig rebuilds them through InitDataArrays, addNewSK grows them by one, and saveConfig
 * writes them back. NumCurrentSK selects the entry that ReNewArrays and saveConfig's naming rule
 * act on. WDir is joined to "keys.ini" with no separator, so it must end with one.
 */
package my.pack34;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import my.fileLib.CheckDir;

public class MyCFG {
    private int Language;
    /**
     * Set to 1 by callers to leave StartSK out of the next saveConfig output.
     */
    public int skipStartSK = 0;
    protected String[] Mask = new String[1];
    /**
     * Defaults given to every new or reset entry's main and additional address and port.
     */
    private String IpS = "203.0.113.1";
    private String PortS = "15010";
    private String defaultAdditionalIpAddress = "203.0.113.2";
    private String defaultAdditionalPort = "15010";
    private String[] MyName = new String[1];

    private String[] SKey = new String[1];

    private String[] IpHTTP = new String[1];
    private String[] PortHTTP = new String[1];
    private String[] additionalIpAddresses = new String[1];
    private String[] additionalPorts = new String[1];
    private String[] Acc = new String[1];
    private String[] Sub = new String[1];
    private String[] MyDir = new String[1];
    private String[] NumAllAcc = new String[1];
    /**
     * Per-entry account rows: the first index is the entry id and the second is the account number
     * within that entry. All five tables are resized together per entry.
     */
    private String[][] N = new String[1][1];
    private String[][] NSum = new String[1][1];
    private String[][] NSumDate = new String[1][1];
    private String[][] NOwner = new String[1][1];
    private String[][] NAccOKPO = new String[1][1];
    private String[] levels = new String[1];
    private Conv converter = new Conv();
    public String DataSendModel = "";
    private String WDir;
    private int NumStartSK;
    private int NumberSK;
    private int NumCurrentSK;
    private int NumCurrentAcc;
    private boolean loadTreeMenu;
    private boolean loadListValNames;

    /**
     * Starts with one empty entry whose address fields hold the defaults, so the getters work
     * before any config is loaded.
     */
    public MyCFG(String WDir1) {
        WDir = WDir1;
        NumStartSK = 0;
        NumberSK = 1;
        NumCurrentSK = 0;
        NumCurrentAcc = -1; //по умолчанию в программе считаем неопределенным
        loadTreeMenu = false;
        loadListValNames = false;

        SKey[0] = "";

        MyName[0] = "";

        IpHTTP[0] = IpS;
        PortHTTP[0] = PortS;
        additionalIpAddresses[0] = defaultAdditionalIpAddress;
        additionalPorts[0] = defaultAdditionalPort;
        Acc[0] = "";
        Sub[0] = "";
        MyDir[0] = "";
        NumAllAcc[0] = "0";
        N[0][0] = "";
        NSum[0][0] = "";
        NSumDate[0][0] = "";
        NOwner[0][0] = "";
        NAccOKPO[0][0] = "";
        levels[0] = "000";
        Mask[0] = "0,0";
    }

    public boolean getConfig() {
        return getConfig(0);
    }

    /**
     * second_crypt_id is added to the stored NumberSK, so that many more entries are read past the
     * saved count. Returns true when the file has no content, because File.length gives 0 for a
     * missing file as well. In that case the defaults set by the constructor stay in place.
     */
    public boolean getConfig(int second_crypt_id) {
        File fcfg = new File(WDir + "keys.ini");
        if (fcfg.length() == 0) {
            return true;
        }

        CheckDir cfg = new CheckDir(WDir + "keys.ini");
        try {
            int loadResult = cfg.load();
            // Any load result other than 0 counts as a failure and leaves the current arrays
            // untouched.
            if (loadResult == 0) {
                DataSendModel = cfg.get("DataSendModel").trim();
                // с какой дирректории начинать работу
                String tempStartSK = cfg.get("StartSK").trim();
                // A missing StartSK means start at entry 0, and a missing NumberSK means one
                // entry. setNumberSK also raises values below 1 to 1.
                tempStartSK = "".equals(tempStartSK) ? "0" : tempStartSK;
                setStartSK( Integer.valueOf(tempStartSK) );

                String tempNumberSK = cfg.get("NumberSK").trim();
                tempNumberSK = "".equals(tempNumberSK) ? "1" : tempNumberSK;
                setNumberSK( Integer.valueOf(tempNumberSK) );
                // The extra count is added after the clamp. For example NumberSK=2 with
                // second_crypt_id 1 gives 3, so keys SK1 to SK3 are read.
                NumberSK += second_crypt_id;

                setNumCurrentSK(getStartSK());
                String tempNumSK;
                // счетчик записей в файле
                int aNumSK = getNumberSK();

                // Replaces every per-entry array with fresh defaults sized to the entry count. An
                // exception later in the loop, such as a non-numeric NumAllAcc, returns false with
                // the arrays only partly filled.
                InitDataArrays(aNumSK);

                int i;
                for (i = 1; i <= aNumSK; i++) {
                    int id = i - 1;
                    tempNumSK = Integer.toString(i);
                    // Keys in the file are numbered from 1 while array ids start at 0. For example
                    // id 0 reads SK1, MyName1 and so on.
                    setSK(cfg.get("SK" + tempNumSK).trim(), id);

                    setMyName(cfg.get("MyName" + tempNumSK).trim(), id);
                    setIpHTTP(cfg.get("IpHTTP" + tempNumSK).trim(), id);
                    setPortHTTP(cfg.get("PortHTTP" + tempNumSK).trim(), id);
                    setAdditionalIp(cfg.get("IpHTTP2" + tempNumSK).trim(), id);
                    setAdditionalPort(cfg.get("PortHTTP2" + tempNumSK).trim(), id);
                    setAcc(cfg.get("Acc" + tempNumSK).trim(), id);
                    setSub(cfg.get("Sub" + tempNumSK).trim(), id);
                    // The mask is set after setIpHTTP and setPortHTTP because those reset it to
                    // "0,0" whenever the address or port changes. This order keeps the mask from
                    // the file.
                    setMask(cfg.get("Mask" + tempNumSK).trim(), id);

                    setNumAllAcc(cfg.get("NumAllAcc" + tempNumSK).trim(), id);
                    // Each entry's account tables are sized from its NumAllAcc value. A missing
                    // value becomes 1 in setNumAllAcc.
                    N[id] = new String[getNumAllAcc(id)];
                    NOwner[id] = new String[getNumAllAcc(id)];
                    NAccOKPO[id] = new String[getNumAllAcc(id)];
                    NSum[id] = new String[getNumAllAcc(id)];
                    NSumDate[id] = new String[getNumAllAcc(id)];

                    int r = 1;
                    while (r <= getNumAllAcc(id)) {

                        // Account keys combine the account number and the entry number. For
                        // example account 2 of entry 3 reads N2N3, N2A3, N2Okpo3, N2S3 and N2D3.
                        setAccFor(cfg.get("N" + r + "N" + tempNumSK).trim(), id, r - 1);
                        String tempConvOwner = cfg.get("N" + r + "A" + tempNumSK).trim();
                        // The owner and the sum are passed through converter.convertUTF as bytes
                        // in the platform default charset before they are stored.
                        setAccOwner(converter.convertUTF(tempConvOwner.getBytes()), id, r - 1);

                        setAccOKPO(cfg.get("N" + r + "Okpo" + tempNumSK).trim(), id, r - 1);

                        String convHolder = cfg.get("N" + r + "S" + tempNumSK).trim();
                        setSumAccFor(converter.convertUTF(convHolder.getBytes()), id, r - 1);
                        setDateForSumAcc(cfg.get("N" + r + "D" + tempNumSK).trim(), id, r - 1);
                        r = r + 1;
                    }


                }
                // A lone entry with an empty key gets no display name, even if MyName1 was
                // present.
                if (aNumSK == 1 && "".equals(getSK(0))) {
                    setMyName("", 0);
                }
                cfg.unload();
                return true;
            }
            cfg.unload();
            return false;
        } catch (Exception e) {
            cfg.unload();
        }
        return false;
    }

    /**
     * Инициализация массивов информации о счетах по расчитанному количеству активных
     * ключей
     *
     * @param MAX - размерность массивов
     */
    private void InitDataArrays(int MAX) {
        SKey = new String[MAX];

        MyName = new String[MAX];

        IpHTTP = new String[MAX];
        PortHTTP = new String[MAX];
        additionalIpAddresses = new String[MAX];
        additionalPorts = new String[MAX];
        Acc = new String[MAX];
        Sub = new String[MAX];
        MyDir = new String[MAX];
        NumAllAcc = new String[MAX];
        N = new String[MAX][1];
        NSum = new String[MAX][1];
        NSumDate = new String[MAX][1];
        NOwner = new String[MAX][1];
        NAccOKPO = new String[MAX][1];
        levels = new String[MAX];
        Mask = new String[MAX];
        for (int i = 0; i < MAX; i++) {
            SKey[i] = "";
            MyName[i] = "";
            IpHTTP[i] = IpS;
            PortHTTP[i] = PortS;
            additionalIpAddresses[i] = defaultAdditionalIpAddress;
            additionalPorts[i] = defaultAdditionalPort;
            Acc[i] = "";
            Sub[i] = "";
            MyDir[i] = "";
            NumAllAcc[i] = "0";
            N[i][0] = "";
            NSum[i][0] = "";
            NSumDate[i][0] = "";
            NOwner[i][0] = "";
            NAccOKPO[i][0] = "";
            levels[i] = "000";
            Mask[i] = "0,0";
        }
    }

    /**
     * Rebuilds the whole file from memory and overwrites keys.ini, since FileOutputStream
     * truncates it. Returns false on any exception.
     */
    public boolean saveConfig() {
        BufferedOutputStream o = null;
        try {

            int numvalid = 0;
            int curvalid = -1;


            int i = 0;
            String content = "";

            while (i < NumberSK)
            {
                // Entries whose key is the text "null", in any case, are left out.
                if (!"null".equalsIgnoreCase(getSK(i).trim())) {

                    String temp = getMyName(i, false);
                    // An entry with no name is dropped unless it is the current entry. The current
                    // entry is saved with its key as its name, and that name is also stored back
                    // in memory.
                    if (temp.isEmpty()) {
                        if (NumCurrentSK == i) {
                            temp = getSK(i);
                            setMyName(temp, i);
                        } else {
                            i++;
                            continue;
                        }
                    }
                    numvalid++;
                    curvalid++;
                    // Saved entries are renumbered in a row from 1. For example, if entry 1 of
                    // entries 0 to 2 is dropped, entries 0 and 2 are written as SK1 and SK2.
                    String indx = String.valueOf(curvalid + 1) + "=";
                    content += "SK" + indx + getSK(i).trim() +
                            "\r" + "MyName" + indx + temp +
                            "\r" + "IpHTTP" + indx + getIpHTTP(i).trim() +
                            "\r" + "PortHTTP" + indx + (Integer.valueOf(getPortHTTP(i))).intValue() + "" +
                            "\r" + "IpHTTP2" + indx + additionalIpAddresses[i].trim() +
                            "\r" + "PortHTTP2" + indx + additionalPorts[i].trim() +

                            "\r" + "Acc" + indx + getAcc(i).trim() +
                            "\r" + "Sub" + indx + getSub(i).trim() +
                            "\r" + "MyDir" + indx + getMyDir(i).trim() +

                            "\r" + "Mask" + indx + getMask(i).trim() +
                            "\r" + "\r";


                }
                i++;
            }

            // The header goes in only when at least one entry is kept, and NumberSK holds that
            // kept count. With no kept entries the file is written empty, which getConfig then
            // treats as success with defaults.
            if (numvalid > 0) {
                // Every header piece begins with "\r", and lines are split by "\r" alone. The
                // order is LoadTreeMenu, LoadListValNames, DataSendModel, StartSK, then NumberSK.
                content = getLoadTreeMenuForWrite() + getLoadListValNamesForWrite() +
                        getDataSendModel() +
                        getStartSKForWrite() + "\r" +
                        "NumberSK=" + numvalid + "" +
                        "\r" + "\r"
                        + content;
            }
            // skipStartSK == 1 leaves StartSK out of this one save only. It is cleared here and also on
            // failure.
            skipStartSK = 0;

            File cfgFile = new File(WDir + "keys.ini");
            o = new BufferedOutputStream(new FileOutputStream(cfgFile), 8192);
            converter.writeUTF8(o, content);

        } catch (Exception e) {
            skipStartSK = 0;
            System.out.println(e.toString());
            return false;

        } finally {
            //  Закрываем файлы
            try {
                // The stream is flushed and closed even after a failed write. Errors while closing
                // are ignored and do not change the result.
                if (o != null) {
                    o.flush();
                    o.close();
                }
            } catch (Exception cl) {}
        }
        return true;
    }

    public String getLevels(int id) {
        if (levels[id].length() > 3) {
            levels[id] = levels[id].substring(0, 2);
        }
        return levels[id];
    }

    public int getStartSK() {
        return NumStartSK;
    }

    public void setStartSK(int snsc) {
        NumStartSK = snsc;
    }

    /**
     * Only a positive start index is written. A missing StartSK reads back as 0, so nothing is
     * lost by omitting it.
     */
    private String getStartSKForWrite() {
        if (skipStartSK == 1) {
            return "";
        } else {
            if (NumStartSK > 0) {
                return "\r" + "StartSK=" + NumStartSK + "";
            } else {
                return "";
            }

        }
    }

    public int getNumCurrentAcc() {
        return NumCurrentAcc;
    }

    public void setNumCurrentAcc(int curr) {
        NumCurrentAcc = curr;
    }

    public int getNumCurrentSK() {
        return NumCurrentSK;
    }

    public void setNumCurrentSK(int curr) {
        NumCurrentSK = curr;
    }

    /**
     * Matches the key without regard to case. When keys repeat, the last matching index is
     * returned. Null, empty or unknown input gives -1.
     */
    public int getNumSK(String nsc) {
        int result = -1;
        if (nsc == null || nsc.length() == 0) {
            return -1;
        }
        //находим по nsc нужный индекс (Номер ключа пользователя)
        for (int i = 0; i < SKey.length; i++) {
            if (nsc.equalsIgnoreCase(SKey[i])) {
                result = i;
            }

        }
        return result;
    }

    /**
     * An index out of range gives "" instead of an exception. saveConfig relies on this when
     * NumberSK is larger than the arrays.
     */
    public String getSK(int numsk) {

        try {
            return SKey[numsk];
        } catch (Exception e) {
            return "";
        }

    }

    public String getIpHTTP(int numsk) {
        return IpHTTP[numsk];
    }

    public String getPortHTTP(int numsk) {
        return PortHTTP[numsk];
    }

    public String getSub(int numsk) {
        return Sub[numsk];
    }

    public String getAcc(int numsk) {
        return Acc[numsk];
    }

    public int getNumberSK() {
        return NumberSK;
    }

    /**
     * Values below 1 become 1, so there is always at least one entry.
     */
    public void setNumberSK(int nsc) {
        if (nsc < 1) {
            nsc = 1;
        }
        NumberSK = nsc;
    }

    public String getMyDir(int numsk) {
        return MyDir[numsk];
    }

    /**
     * Parses the stored text each call, so a non-numeric value throws NumberFormatException.
     */
    public int getNumAllAcc(int id) {
        return (Integer.valueOf(NumAllAcc[id])).intValue();
    }

    public String getAccFor(int numsk, int numacc) {
        return N[numsk][numacc];
    }

    public String getSumAccFor(int numsk, int numacc) {
        return NSum[numsk][numacc];
    }

    public String getDateForSumAcc(int numsk, int numacc) {
        return NSumDate[numsk][numacc];
    }

    private String getMask(int id) {
        return Mask[id];
    }

    /**
     * Splits "a,b" at the first comma. For example "3,5" gives [3, 5]. Text with no comma,
     * including "", fails and gives [0, 1], while the default "0,0" gives [0, 0].
     */
    public int[] getMaskInt(int id) {
        String buffer = Mask[id];
        int[] result = new int[2];
        try {
            result[0] = (Integer.valueOf(buffer.substring(0, buffer.indexOf(",")))).intValue();
            result[1] = (Integer.valueOf(buffer.substring(buffer.indexOf(",") + 1))).intValue();
        } catch (Exception e) {
            result[0] = 0;
            result[1] = 1;
        }
        return result;
    }

    /**
     * Trims on read, so an element left null after ReNewArrays throws here until it is set.
     */
    public String getAccOwner(int numsk, int numacc) {
        return NOwner[numsk][numacc].trim();
    }

    public String getAccOKPO(int numsk, int numacc) {
        return NAccOKPO[numsk][numacc];
    }

    /**
     * An empty model is left out of the file, and getConfig reads a missing DataSendModel back as
     * empty text.
     */
    private String getDataSendModel() {
        if ("".equals(DataSendModel)) {
            return "";
        }
        return "\r" + "DataSendModel=" + DataSendModel;
    }

    private String getLoadListValNamesForWrite() {
        if(loadListValNames) {
            return "\r" + "LoadListValNames=true";
        }
        return "";
    }

    public boolean getLoadTreeMenu() {
        return loadTreeMenu;
    }

    public String getLoadTreeMenuForWrite() {
        if(loadTreeMenu) {
            return "\r" + "LoadTreeMenu=true";
        }
        return "";
    }

    //SetWrite

    public void setSK(String nsc, int id) {
        if (SKey.length == 0) {
            return;
        }

        if (!("".equals(SKey[id])) && ("".equals(nsc))) {
            return;
        }

        // The first 8 characters of a key other than "null" become MyDir. A shorter key, the
        // empty one included, leaves MyDir as it is.
        SKey[id] = nsc;
        if (!nsc.equalsIgnoreCase("null") && nsc.length() >= 8) {
            // For example the key "ABCDEFGH12" sets MyDir to "ABCDEFGH".
            MyDir[id] = nsc.substring(0, 8);
        }


    }

    /**
     * Empty input keeps the current address, or the default if the current one is empty too. A
     * real change also resets the mask to "0,0".
     */
    public void setIpHTTP(String sts, int id) {
        if (sts.equals("")) {
            if (IpHTTP[id].equals("")) {
                IpHTTP[id] = IpS;
            }
            sts = IpHTTP[id];
        }
        if (!IpHTTP[id].equals(sts))
        {
            setMask("0,0", id);
            IpHTTP[id] = sts;
        }
    }

    /**
     * Empty input or "0" becomes "9997", not the PortS default. A changed port resets the mask to
     * "0,0" just like an address change.
     */
    public void setPortHTTP(String stp, int id) {
        if ("".equals(stp) || "0".equals(stp)) {
            stp = "9997";
        }
        if (!PortHTTP[id].equals(stp))
        {
            setMask("0,0", id);
            PortHTTP[id] = stp;
        }
    }

    /**
     * Empty input keeps the current value, which after InitDataArrays is the default additional
     * address or port.
     */
    private void setAdditionalIp(String additionalIp, int idSK) {
        if (!additionalIp.equals(""))
            additionalIpAddresses[idSK] = additionalIp;
    }

    private void setAdditionalPort(String additionalPort, int idSK) {
        if (!additionalPort.equals(""))
            additionalPorts[idSK] = additionalPort;
    }

    public void setAcc(String acc, int id) {
        Acc[id] = acc;
    }

    public void setSub(String sub, int id) {
        Sub[id] = sub;
    }

    /**
     * Empty input becomes "0,0". The comparison ignores case, so a value differing only in case is
     * kept as stored.
     */
    public void setMask(String msk, int id) {
        if ("".equals(msk)) {
            msk = "0,0";
        }
        if (!Mask[id].equalsIgnoreCase(msk)) {
            Mask[id] = msk;
        }

    }

    /**
     * Empty input becomes "1", so getConfig reads one account row for an entry with no count.
     */
    public void setNumAllAcc(String NAA, int id) {
        if ("".equals(NAA)) {
            NAA = "1";
        }
        NumAllAcc[id] = NAA;
    }

    public void setAccFor(String NN, int numsk, int numacc) {
        N[numsk][numacc] = NN;
    }

    public void setSumAccFor(String NNS, int numsk, int numacc) {
        NSum[numsk][numacc] = NNS;
    }

    public void setDateForSumAcc(String NND, int numsk, int numacc) {
        NSumDate[numsk][numacc] = NND;
    }

    public void setAccOwner(String NNO, int numsk, int numacc) {
        NOwner[numsk][numacc] = NNO;
    }

    public void setAccOKPO(String NNOKPO, int numsk, int numacc) {
        NAccOKPO[numsk][numacc] = NNOKPO;
    }

    /**
     * With shortForm true a name is cut to 10 characters. Otherwise only names over 20 characters are
     * cut, to 20. An index out of range or a null name gives "".
     */
    public String getMyName(int id, boolean shortForm) {
        // For example, a 15-character name gives its first 10 characters in short form and all 15
        // otherwise. A 25-character name gives 20 characters in the long form.
        try {
            if (MyName[id].length() > 10) {
                if (shortForm) {
                    return MyName[id].substring(0, 10);
                }
                if (MyName[id].length() > 20) {
                    return MyName[id].substring(0, 20);
                }
            } else {
                return MyName[id];
            }
            return MyName[id];
        } catch (Exception e) {
            return "";
        }
    }

    public void setMyName(String MyNameNew, int id) {
        MyName[id] = MyNameNew;
    }

    /**
     * Replaces only the current entry's account tables with new arrays of N_count null elements.
     * The caller must set each row before reading it, and NumAllAcc is not changed here.
     */
    public void ReNewArrays(int N_count) {
        N[NumCurrentSK] = new String[N_count];
        NSum[NumCurrentSK] = new String[N_count];
        NSumDate[NumCurrentSK] = new String[N_count];
        NOwner[NumCurrentSK] = new String[N_count];
        NAccOKPO[NumCurrentSK] = new String[N_count];
    }


    /**
     * Appends one entry to every per-entry array and makes it both the last and the current entry,
     * with NumberSK equal to the new length. The new entry's name is the key itself and its
     * addresses get the defaults. Its MyDir, Acc, Sub, NumAllAcc and Mask are empty, because the
     * key is stored directly without setSK.
     */
    public void addNewSK(String NewSK) {
        int i;
        String[] oldSKey = SKey;
        //   обновляем таблицу существующих номеров ключей  //
        SKey = new String[SKey.length + 1];
        for (i = 0; i < oldSKey.length; i++) {
            SKey[i] = oldSKey[i];
        }
        SKey[oldSKey.length] = NewSK;
        NumberSK = SKey.length;
        NumCurrentSK = SKey.length - 1;

        String[] strMyName = MyName;
        MyName = new String[MyName.length + 1];
        for (i = 0; i < strMyName.length; i++) {
            MyName[i] = strMyName[i];
        }
        MyName[strMyName.length] = NewSK;


        String[] oldIpHTTP = IpHTTP;
        IpHTTP = new String[IpHTTP.length + 1];
        for (i = 0; i < oldIpHTTP.length; i++) {
            IpHTTP[i] = oldIpHTTP[i];
        }
        IpHTTP[oldIpHTTP.length] = IpS;

        String[] oldPortHTTP = PortHTTP;
        PortHTTP = new String[PortHTTP.length + 1];
        for (i = 0; i < oldPortHTTP.length; i++) {
            PortHTTP[i] = oldPortHTTP[i];
        }
        PortHTTP[oldPortHTTP.length] = PortS;

        String[] oldAdditionalIpAddresses = additionalIpAddresses;
        additionalIpAddresses = new String[additionalIpAddresses.length + 1];
        System.arraycopy(oldAdditionalIpAddresses, 0, additionalIpAddresses, 0, oldAdditionalIpAddresses.length);
        additionalIpAddresses[additionalIpAddresses.length - 1] = defaultAdditionalIpAddress;


        String[] oldAdditionalPorts = additionalPorts;
        additionalPorts = new String[additionalPorts.length + 1];
        System.arraycopy(oldAdditionalPorts, 0, additionalPorts, 0, oldAdditionalPorts.length);
        additionalPorts[additionalPorts.length - 1] = defaultAdditionalPort;


        String[] oldAcc = Acc;
        Acc = new String[Acc.length + 1];
        for (i = 0; i < oldAcc.length; i++) {
            Acc[i] = oldAcc[i];
        }
        Acc[oldAcc.length] = "";


        String[] oldSub = Sub;
        Sub = new String[Sub.length + 1];
        for (i = 0; i < oldSub.length; i++) {
            Sub[i] = oldSub[i];
        }
        Sub[oldSub.length] = "";


        String[] oldMyDir = MyDir;
        MyDir = new String[MyDir.length + 1];
        for (i = 0; i < oldMyDir.length; i++) {
            MyDir[i] = oldMyDir[i];
        }
        MyDir[oldMyDir.length] = "";


        String[] oldNumAllAcc = NumAllAcc;
        NumAllAcc = new String[NumAllAcc.length + 1];
        for (i = 0; i < oldNumAllAcc.length; i++) {
            NumAllAcc[i] = oldNumAllAcc[i];
        }
        NumAllAcc[oldNumAllAcc.length] = "";

        String[] oldMask = Mask;
        Mask = new String[Mask.length + 1];
        for (i = 0; i < oldMask.length; i++) {
            Mask[i] = oldMask[i];
        }
        Mask[oldMask.length] = "";

        String[] oldLevels = levels;
        levels = new String[levels.length + 1];
        for (i = 0; i < oldLevels.length; i++) {
            levels[i] = oldLevels[i];
        }
        levels[oldLevels.length] = "000";


        String[][] strN = N;
        // The outer array is grown with empty rows, and the existing rows are shared, not copied,
        // so earlier entries keep their account data. The new entry gets a single empty account
        // row.
        N = new String[N.length + 1][];
        for (i = 0; i < strN.length; i++) {
            N[i] = strN[i];
        }
        N[strN.length] = new String[1];
        N[strN.length][0] = "";

        String[][] strNSum = NSum;
        NSum = new String[NSum.length + 1][];
        for (i = 0; i < strNSum.length; i++) {
            NSum[i] = strNSum[i];
        }
        NSum[strNSum.length] = new String[1];
        NSum[strNSum.length][0] = "";


        String[][] strNSumDate = NSumDate;
        NSumDate = new String[NSumDate.length + 1][];
        for (i = 0; i < strNSumDate.length; i++) {
            NSumDate[i] = strNSumDate[i];
        }
        NSumDate[strNSumDate.length] = new String[1];
        NSumDate[strNSumDate.length][0] = "";


        String[][] strNOwner = NOwner;
        NOwner = new String[NOwner.length + 1][];
        for (i = 0; i < strNOwner.length; i++) {
            NOwner[i] = strNOwner[i];
        }
        NOwner[strNOwner.length] = new String[1];
        NOwner[strNOwner.length][0] = "";


        String[][] strNAccOKPO = NAccOKPO;
        NAccOKPO = new String[NAccOKPO.length + 1][];
        for (i = 0; i < strNAccOKPO.length; i++) {
            NAccOKPO[i] = strNAccOKPO[i];
        }
        NAccOKPO[strNAccOKPO.length] = new String[1];
        NAccOKPO[strNAccOKPO.length][0] = "";
    }

    /**
     * Get additional IP-address of the given key entry
     * @param idSK index of the key entry
     * @return additional IP-address of HTTP server
     */
    public String getAdditionalIpAddressById(int idSK) {
        return additionalIpAddresses[idSK];
    }


    /**
     * Get additional port of the given key entry
     * @param idSK index of the key entry
     * @return additional port of HTTP server
     */
    public String getAdditionalPortById(int idSK) {
        return additionalPorts[idSK];
    }

    /**
     * Set additional IP-address of the given key entry
     * @param additionalIP additional IP-address
     * @param id index of the key entry
     */
    public void setAdditionalIpAddressById(String additionalIP, int id) {
        // Stores the value as given, with none of the empty-input handling that getConfig uses
        // through setAdditionalIp.
        additionalIpAddresses[id] = additionalIP;
    }


    /**
     * Set additional port of the given key entry
     * @param additionalPort additional port
     * @param ID index of the key entry
     */
    public void setAdditionalPortById(String additionalPort, int ID) {
        this.additionalPorts[ID] = additionalPort;
    }
}

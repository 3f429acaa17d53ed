/*
 * Template record of payment details, filled by field name from a parsed response object.
 */
package my.IxveRa;

public class Shablon {

    public String ShNameNew = "";
    public String ShName = "";
    public String Nazn = "";
    public String Okpo = "";
    public String Name = "";
    public String Mfo = "";
    public String Acc = "";
    public String Bank = "";
    public String N_shablon = "";
    private int LastModif;

    /**
     * Returns false if any lookup throws; fields read before the failure keep their new values,
     * and ShNameNew starts equal to ShName. Bank and N_shablon are not set here.
     */
    public boolean setData(AnsObject aj) {
        try {
            ShName = aj.GetString("ShName");
            ShNameNew = ShName;
            Acc = aj.GetString("Acc");
            Mfo = aj.GetString("Mfo");
            Name = aj.GetString("Name");
            Okpo = aj.GetString("Okpo");
            Nazn = aj.GetString("Nazn");
            LastModif = aj.GetInt("LastModif");
        } catch (Exception ee) {
            return false;
        }
        return true;
    }

}

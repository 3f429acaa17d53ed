/*
 * Models one regular payment: account, template, type, start date, amount in kopecks, card, pause
 * flag and four signature slots, filled either empty or from an AnsObject response.
 * _clearProperties sets sentinel -1 values and fresh signatures, and _initProperties starts from
 * it, so fields the response lacks keep those values. toRequest writes the fields and the four
 * signature blobs into a MakeReq. Sign serializes the fields with Save, signs them through Vsign
 * and stores the result in the slot chosen by the signing data; notSignedRP is set from
 * DocumentV.IsSignedBool(1, S).
 */
package my.lantefen;

import java.util.Arrays;
import java.util.Date;

import my.IxveRa.AnsObject;
import my.IxveRa.MakeReq;
import my.Vega.AccExt;
import my.Vega.DocumentV;
import my.Vega.Sign;
import my.Vega.TConv;
import my.Vega.Vega;
import my.Vega.Verr;
import my.Vega.Vsign;
import my.Vega.VtDt;
import my.Vega.VtTm;
import my.Vega._VDate;
import my.pack34.UT;


public class RegularPaymentDate {

	private int id; // код объекта в нашей БД
	private int templateId; // код перечисления из общей БД
	private int type;  // тип
	private boolean bDelay; // приостановлено
	private Date startdate; // дата старта
	private Date createdDate; // дата создания
	private Date modifiedDate; //дата модификации
	private AccExt accExt;  // счет
	protected Sign[] S; // подписи
	private int summa;  // сумма в копейках
	private int idCard;  // идентификатор карты
	private byte[] signedData;  // подписанные данные
	private int flag;   // флаг
	private String userId; // userId подписавшего
    public boolean notSignedRP;

    public String getSummaInS() {
		return String.valueOf(summa);
	} // сумма в строке

	public int getCardId() {
		return idCard;
	}

	public void setCardId(int id) {
		idCard = id;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public int getTemplateId() {
		return templateId;
	}
	public	void setTemplateId(int templateId) {
		this.templateId = templateId;
	}
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	public Date getStartDate() {
		return startdate;
	}

	public void setStartDate(Date startdate) {
		this.startdate = startdate;
	}

	public boolean isDelay() {
		return bDelay;
	}
	public void setDelay(boolean isDelay) {
		this.bDelay = isDelay;
	}
	
	/**
	 * Creates an empty AccExt on first use, so callers may write its Acc, Sub and Val directly;
	 * this also makes isEmpty false afterwards.
	 */
	public AccExt getAccountInfo() {
		if (accExt == null) accExt =  new AccExt ();  // а то упадёт
		return accExt;
	}
	public void setAccountInfo(AccExt accExt) {
		this.accExt = accExt;
	}
	
	public Date getCreated() { return createdDate; }
	public void setCreated(Date cdCreated) { this.createdDate = cdCreated; }

	public Date getModified() {
		return modifiedDate;
	}
	public void setModified(Date dtModified) throws Exception {
		if (dtModified == null)
			throw new Exception("'Modified' is null");
		this.modifiedDate = dtModified;
	}

	public int getFlag() {		return flag;	}
	public void setFlag(int flag) {		this.flag = flag;	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public RegularPaymentDate() {
		_clearProperties();
	}

	public RegularPaymentDate(AnsObject ansObject) throws Exception { // на входе ansobject
		try {
			_initProperties(ansObject);  // проинициализируем
		} catch (Exception e) {
		    _clearProperties();
			throw new Exception("aItem not init :"+e.toString());
		}
		
	}
	
	/**
	 * True only for the state _clearProperties leaves, and only while getAccountInfo has not yet
	 * created an AccExt.
	 */
	public boolean isEmpty() {
		return          id == -1
				     && templateId == -1
				     && type == -1  
				     && startdate == null
				     && !bDelay
				     && accExt == null 
				     && createdDate == null
				     && modifiedDate == null
				     && idCard == -1
				     && flag ==  0;
	}
    /**
     * Joins rubles L and kopecks R, with R passed through UT.AllignToMaxLeft to two places and an
     * empty L read as 0, then parses the result as kopecks.
     */
    public void setSumma(String L, String R) { // рубли и копейки
        setSumma((L.isEmpty() ? "0" : L) + UT.AllignToMaxLeft(R, 2, '0'));
    }
	public int getSumma() {
		return summa;
	}
	/**
	 * Trimmed text is parsed as a whole number of kopecks; null or non-integer text such as
	 * '12.50' sets 0 instead of throwing.
	 */
	public void setSumma(String Sum) {
		try {
			summa = Integer.valueOf(Sum.trim());
		} catch (Exception e) {
			summa = 0;
		}
	}

	public MakeReq toRequest(MakeReq l) {
		// Ids above zero are sent as is; the cleared -1 and 0 both go as 0.
		if(getId() > 0) {
			l.AddInt("PttExId", getId());	
		} else {
			
			l.AddInt("PttExId", 0);	
		}
		l.AddStr("Acc", getAccountInfo().Acc);
		l.AddStr("Sub", getAccountInfo().Sub);
		l.AddStr("Val", getAccountInfo().Val);
		l.AddInt("Stopped", isDelay()?1:0);
		l.AddInt("Flag",flag);
		l.AddInt("Dt", new VtDt(new _VDate(getStartDate())).D);
		l.AddInt("PttId",getTemplateId());
		l.AddInt("RPType",getType());
		l.AddStr("Sum",String.valueOf(getSumma()));
		l.AddInt("cardId",getCardId());
        l.AddStr("UserId",getUserId());
        // The buffer is sized by slot 0 and refilled from offset 0 for each slot in turn before
        // being added.
        byte[] b = new byte[S[0].Size()];
        S[0].Save(b,0);
        l.AddBin("S0",b);
        S[1].Save(b,0);
        l.AddBin("S1",b);
        S[2].Save(b,0);
        l.AddBin("S2",b);
        S[3].Save(b,0);
        l.AddBin("S3",b);

		return l;
	}

	private void _initProperties(AnsObject item) throws Exception {
		try {
		// Clearing first gives fresh signature slots and sentinel values for anything the response
		// does not supply.
		_clearProperties();
		getAccountInfo().Acc = item.GetString("Acc");
		getAccountInfo().Sub =item.GetString("Sub");
		getAccountInfo().Val = item.GetString("Val");
			
		setCreated(new VtDt (item.GetInt("Created")).toVDate().cal.getTime());
		setDelay(item.GetInt("Stopped") != 0);
		setFlag(item.GetInt("Flag"));
		setId(item.GetInt("Id"));
		setModified(new VtDt (item.GetInt("Modified")).toVDate().cal.getTime());
		setStartDate(new VtDt (item.GetInt("Dt")).toVDate().cal.getTime());
		setTemplateId(item.GetInt("PttId"));
		setType(item.GetInt("RPType"));
		setSumma(item.GetString("Sum"));
		// cardId is optional; when missing the card stays at -1.
		try {
		setCardId(item.GetInt("cardId"));
		} catch (Exception e)  {
			
		}
        // Signatures are optional; a failed load stops the sequence, keeping the new Sign in that
        // slot and the cleared ones after it.
        try {
            S[0] = new Sign();
            S[0].Load(item.GetByteA("S0"),0);
            S[1] = new Sign();
            S[1].Load(item.GetByteA("S1"),0);
            S[2] = new Sign();
            S[2].Load(item.GetByteA("S2"),0);
            S[3] = new Sign();
            S[3].Load(item.GetByteA("S3"),0);
        } catch (Exception e) {
            // подписи могут отсутствовать
        }
			setNotSignedRP();

		} catch (Exception e) {
			throw new Exception("Init error: "+e.toString());
		}
	}

    /**
     * Exceptions from the check are swallowed, leaving notSignedRP unchanged.
     */
    public void setNotSignedRP() {
		try {
			if (!DocumentV.IsSignedBool(1, S)) {
				notSignedRP = true;
			} else {
				notSignedRP = false;
			}
		} catch (Exception e) {
		}
	}
	public void setNotSignedRP(boolean notSigned) {
		notSignedRP = notSigned;
	}

	/**
	 * Four fresh Sign slots are made so toRequest and Sign can index 0 to 3; slot 3 is then loaded
	 * from a 90-byte zeroed buffer.
	 */
	private void _clearProperties() {
		id = -1;
		templateId = -1; 
		type = -1;  
		startdate = null;
		bDelay = false;
		accExt = null;
		createdDate = null;
		modifiedDate = null;
		flag = 0;
		summa = 0;
		idCard = -1;
		S = new Sign[4];
		for (int i=0; i<4; i++) S[i] = new Sign();
        byte [] b = new byte[90];
        Arrays.fill(b,(byte)0);
        S[3].Load(b,0);
        notSignedRP = false;
	}

	public byte[] getSignedData() {
		return signedData;
	}

	public void setSignedData(byte[] signedData) {
		this.signedData = signedData;
	}
    /**
     * The byte sdata[7] minus 49 picks the slot: a result below zero returns an empty string,
     * while 50, for example, gives slot 1, and signer number 2 is then passed to
     * DocumentV.IsSigned, whose text is returned. The payment is first written by Save into Size()
     * bytes and signed with vega.CSid.
     */
    public String Sign(byte[] sdata, Vega vega, int Seq) throws Verr  { // подписать платёж
		if ((sdata[7]-49) < 0) return "";
		vega.ProtInfo(userId+" TId "+String.valueOf(templateId)
				+" IdP "+String.valueOf(id));
        byte[] b = new byte[Size()];
        Save(b);
        Sign ss =  new Vsign(vega).Ensign(b,0,Size(),vega.CSid,sdata);
		S[sdata[7]-49].Copy(ss);
		DocumentV.IsSigned(sdata[7]-49+1,S);
		return DocumentV.IsSigned(sdata[7]-49+1,S);
	}
 
/**
 * Accepts signer numbers 1 to 4; returns null outside that range or when the VtTm built from that
 * slot's UId has T equal to 0, else its text.
 */
public String IsSigned(int nom)  {
	String ss = null;
	if (nom < 1 || nom > 4) return null;
		VtTm vt = new VtTm(S[nom-1].UId);
		if (vt.T != 0) ss = vt.toString();
	return ss;
}

	/**
	 * Layout: templateId at 0, type at 4, start date at 8, pause flag at 10, account from 11, then
	 * summa, card id 4 bytes later and the user id after that; userId and accExt must be non-null.
	 */
	private void Save(byte[] b) {
		TConv.I2B(b,0,this.templateId);
		TConv.I2B(b,4,this.type);
		TConv.I2B(b,4,this.type);
		new VtDt (new _VDate(startdate)).Save(b,8);
		b[10] = bDelay ? (byte) 1 : (byte) 0;
		accExt.Save(b,11);
		int l = 11 + accExt.Size();
		TConv.I2B(b,l,summa);
		l=l + 4;
		TConv.I2B(b,l,idCard);
		TConv.Str2BLsp(b,l + 4, userId, userId.length());

    }

	public int Size() {
		return 100;
	}


	/**
	 * Builds a text image: Acc in 14 bytes, Sub in 11, Val in 3, the start date text, one type
	 * digit (1 to 5, any other type as 0), the amount in 16 bytes via Str2BR, card id and user id,
	 * then spaces up to the array's end.
	 */
	private void saveDataToArray(byte[] dataToSign) {
		TConv.Str2BLsp(dataToSign,0, getAccountInfo().Acc, 14);
		TConv.Str2BLsp(dataToSign,14, getAccountInfo().Sub, 11);
		TConv.Str2BLsp(dataToSign,14+11, getAccountInfo().Val, 3);
		String ss = new VtDt(new _VDate(startdate)).toString();
		TConv.Str2BLsp(dataToSign, 14 + 11 + 3, ss, ss.length());
		int l = 14 + 11 + 3 + ss.length();
		switch (this.getType()) {
			case 1:
				TConv.Str2BLsp(dataToSign,l, "1", 1); l=l+1;
				break;
			case 2:
				TConv.Str2BLsp(dataToSign,l, "2", 1); l=l+1;
				break;
			case 3:
				TConv.Str2BLsp(dataToSign,l, "3", 1); l=l+1;
				break;
			case 4:
				TConv.Str2BLsp(dataToSign,l, "4", 1); l=l+1;
				break;
			case 5:
				TConv.Str2BLsp(dataToSign,l, "5", 1); l=l+1;
				break;
			default:
				TConv.Str2BLsp(dataToSign,l, "0", 1); l=l+1;
		}
		TConv.Str2BR(dataToSign,l,String.valueOf(this.getSumma()), 16);  l=l+16;

		String s = String.valueOf(this.getCardId());

		TConv.Str2BLsp(dataToSign,l,s, s.length());  l=l+s.length();
		TConv.Str2BLsp(dataToSign,l, userId, userId.length());  l=l+userId.length();
		while (l < dataToSign.length) {
			TConv.Str2BLsp(dataToSign, l, " ", 1); l++;
		}
	}



}

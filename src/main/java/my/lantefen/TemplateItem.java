/*
 * Holds one payment template: a CategoryItem marked as not a category, carrying account, MFO,
 * name, OKPO, IBAN, details and IdDOP strings plus a list of regular payment dates. The AnsObject
 * constructor reads these from named string properties, then walks the object's children into the
 * regular payment list. Equality and hash code depend on the name alone, and clone gives the copy
 * its own list that holds the same entries.
 */
package my.lantefen;

import my.IxveRa.AnsObject;

public class TemplateItem extends CategoryItem implements Cloneable
{
	public TemplateItem()
	{
		init();
		setIsCategory(false);
	}

	public TemplateItem(AnsObject prop) throws Exception
	{
		super(prop);
		// Every string field starts as "" so a property whose read is skipped, such as IdDOP
		// below, still has a value.
		init();
		setIsCategory(false);
		_rcpAccount = prop.GetString("CorAcc");
		MFO = prop.GetString("CorMfo");
		_rcpName = prop.GetString("CorName");
		_rcpOKPO = prop.GetString("CorOkpo");
		_pmntDetails = prop.GetString("Nazn");
		// Trimmed here the same way setRcpIban trims, so both paths store the IBAN without
		// surrounding spaces.
		_rcpIban = prop.GetString("CorIban").trim();	
		// IdDOP is optional: if reading it throws, the empty value set by init is kept and
		// construction goes on.
		try
		{
			IdDOP = prop.GetString("IdDOP");
		}
		catch(Exception e)
		{
		}
		_initRegularPayments(prop);
	}
	
	@Override
	public TemplateItem clone()
	{
		try
		{
			TemplateItem t = (TemplateItem)super.clone();
			// The copy gets a new list but the same RegularPaymentDate objects, so adding or
			// removing in one template does not affect the other, while changes to a shared entry
			// show in both.
			if (_rpl != null)
			{
				t._rpl = new RegularPaymentList();
				t._rpl.getList().addAll(_rpl.getList());
			}
			return t;
		}
		catch (final CloneNotSupportedException e)
		{
			System.out.println("TemplateItem e="+e);
			// On failure the original object is returned, so callers can receive the same instance
			// rather than a copy.
			return this;
		}
		catch (final Exception e)
		{
			System.out.println("TemplateItem e1="+e);
			return this;
		}
	}	

	private void init()
	{
		_rcpIban = "";
 		IdDOP = "";
		_pmntDetails = "";
		_rcpOKPO = "";
		_rcpName = "";
		MFO = "";
		_rcpAccount = "";
	}

	
	public String getRcpAccount()
	{
		return _rcpAccount;
	}

	public void setRcpAccount(String rcpAccount)
	{
		_rcpAccount = rcpAccount;
	}

	public String getMFO()
	{
		return MFO;
	}

	public void setMFO(String tmplMFO)
	{
		MFO = tmplMFO;
	}

	@Override
	public String getName()
	{
		return _name;
	}

	public String getRcpName()
	{
		return _rcpName;
	}

	public void setRcpName(String rcpName)
	{
		_rcpName = rcpName;
	}

	public String getRcpOKPO()
	{
		return _rcpOKPO;
	}

	public void setRcpOKPO(String rcpOKPO)
	{
		_rcpOKPO = rcpOKPO;
	}

	public String getPaymentDetails()
	{
		return _pmntDetails;
	}

	public void setPaymentDetails(String pmntDetails)
	{
		_pmntDetails = pmntDetails;
	}

	public String getRcpIban()
	{
		return _rcpIban;
	}

	public void setRcpIban(String iban)
	{
		_rcpIban = iban.trim();
	}

	public RegularPaymentList getRegularPayments()
	{
		// The list is created on first use, so this getter never returns null.
		if (_rpl == null)
		{
			_rpl = new RegularPaymentList();
		}

		return _rpl;
	}
	
	private void _initRegularPayments(AnsObject prop) throws Exception
	{
		try
		{
			// Children are read with GetFirst and GetNext until null, and each one becomes a
			// RegularPaymentDate stamped with this template's user id.
			for (AnsObject rp = prop.GetFirst(); rp!=null; rp = prop.GetNext())
			{
				RegularPaymentDate rpd = new RegularPaymentDate(rp);
				rpd.setUserId(getUserId());
				getRegularPayments().addRegularPaymentDay(rpd);
			}
		}
		catch (Exception e)
		{
			// Any failure is rethrown with an "RP Init error" prefix, so the AnsObject constructor
			// fails as a whole.
			throw new Exception("RP Init error: "+e.toString());
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof TemplateItem)) return false;
		TemplateItem other = (TemplateItem) obj;

		// Only the name is compared, case-sensitively, so two templates with the same name are
		// equal even if every other field differs.
		if (!_name.equals(other._name)) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		return _name.hashCode();
	}
	
	private RegularPaymentList _rpl;
	private String _pmntDetails;
	private String _rcpOKPO;
	private String _rcpName;
	private String MFO;
	private String _rcpAccount;
	private String _rcpIban;
	private String IdDOP;
}

/*
 * Holds one list entry's id, parent id, owner, name, description, picture fields and timestamps,
 * either reset to defaults or filled from an AnsObject response. The AnsObject constructor runs
 * _initProperties, which pushes each field through the validating setters, so the limits on name,
 * description and user id apply to server data too. Any failure there resets every field and
 * rethrows. An optional DopDoc is built afterwards from a form number and a byte block, and its
 * absence never fails construction.
 */
package my.lantefen;

import java.util.Date;

import my.IxveRa.AnsObject;
import my.Vega.DopDoc;
import my.Vega.DopForm;
import my.Vega.VtTm;
import my.pack34.Resources;


public class IItem {
    private DopDoc DD;
    private int NForm;
	private int _id;
	private int _parentId;
	public int _picHash;
	private int _picId;
	protected String _name;
	private String _userId;
	private String _description;
	private boolean _isCategory;
	private Date _created;
	private Date _modified;

	public IItem() {
		_clearProperties();
	}

	/**
	 * On failure the fields are reset first, and the message nests both wrappers, e.g. 'aItem not
	 * init :java.lang.Exception: Init error: ...'.
	 */
	public IItem(AnsObject ansObject) throws Exception {
		try {
			_initProperties(ansObject);
		} catch (Exception e) {
		    _clearProperties();
			throw new Exception("aItem not init :"+e.toString());
		}
	}

	public void setPicHash(int h) {
		_picHash = h;
	}

	public void setCreated(Date time) { _created = time; }

	public Date created() {
		return _created;
	}

	public Date modified() {
		return _modified;
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		_id = id;
	}

	public String getUserId() {
		return _userId;
	}

	public void setUserId(String userId) {
		this._userId = userId;
	}

	public int getParentId() {
		return _parentId;
	}

	public void setParentId(int parentId) {
		_parentId = parentId;
	}

	public String getName() {
		return _name;
	}

	/**
	 * Trims and keeps at most 60 characters: a 75-character name keeps its first 60 after
	 * trimming. Null is ignored, leaving the previous name.
	 */
	public void setName(String name) {
		if (name != null) {
			if (name.trim().length() > 60) {
				_name = name.trim().substring(0, 60);
			} else {
				_name = name.trim();
			}
		}
	}

	public String getDescription() {
		return _description;
	}

	/**
	 * The 160 limit is checked before trimming, so trailing spaces count toward it.
	 */
	public void setDescription(String description) throws Exception {
		if (description == null)
			throw new NullPointerException("'Description' is null");
		if (description.length() > 160) throw new Exception("'Description' length > 160");
		_description = description.trim();
	}

	public void setIsCategory(boolean isCategory) {
		_isCategory = isCategory;
	}

	public int getPicId() {
		return _picId;
	}

	/**
	 * Negative ids are ignored and the previous value stays.
	 */
	public void setPicId(int picId) {
		if (picId >= 0)
		    _picId = picId;
	}

	public boolean isCategory() {
		return _isCategory;
	}

	/**
	 * _name and _description are never null here: they start as empty strings, setName skips null
	 * and setDescription throws on it.
	 */
	public boolean isEmpty() {
		return _id == 0
				&& _name.isEmpty()
				&& _description.isEmpty()
				&& _picId == 0;
	}

	public int compareTo(IItem aItem) {
		if (_id < aItem._id)
			return -1;
		else if (_id > aItem._id)
			return 1;
		return 0;
	}

	protected void _setCreated(Date created) throws Exception {
		if (created == null)
			throw new Exception("'Created' is null");
		_created = created;
	}

	protected void _setModified(Date modified) throws Exception {
		if (modified == null)
			throw new Exception("'Modified' is null");
		_modified = modified;
	}

	protected void _setUserId(String userId) throws Exception {
		if (userId == null)
			throw new Exception("'UserId' is null");
		if (userId.length() > 8)
			throw new Exception("'UserId' length > 8");
		this._userId = userId.trim();
	}

	private void _initProperties(AnsObject item) throws Exception {
		try {
		    setId(item.GetInt("Id"));
		    setParentId(item.GetInt("ParentId"));
		    _setUserId(item.GetString("UserId"));
		    setName(item.GetString("Name"));
		    setDescription(item.GetString("Description"));
		    setPicId(item.GetInt("PicId"));
		    _picHash = item.GetInt("PicHash");

		    // Created and Modified arrive as integers and go through VtTm to a Date; the setters
		    // reject a null result.
		    _setCreated(new VtTm(item.GetInt("Created")).toDate().cal.getTime());

		    _setModified(new VtTm(item.GetInt("Modified")).toDate().cal.getTime());
		} catch (Exception e) {
			throw new Exception("Init error: "+e.toString());
		}
        // The form block is optional: an NForm above zero looks up the form and decodes the Dop
        // bytes, and any failure leaves NForm and DD as they were.
        try {
            NForm = item.GetInt("NForm");
            if (NForm > 0) {
                DopForm form = Resources.UI.DF.FindForm(NForm);
                byte[] dop = item.GetByteA("Dop");
                DD = new DopDoc(form, dop, 0);
            }
        } catch (Exception e) {
            // дополнительная форма необязательна
        }
	}
    public DopDoc getDopDoc() {
        return DD;
    }
    public void setDopDoc(DopDoc dd) {
        DD = dd;
    }

	/**
	 * Timestamps reset to now and NForm to -1, whereas the AnsObject path leaves NForm at 0 when
	 * it cannot be read.
	 */
	private void _clearProperties() {
		_id = 0;
		_parentId = 0;
		_name = "";
		_userId = "";
		_description = "";
		_picId = 0;
		_created = new Date();
		_modified = new Date();
        NForm = -1;
        DD = null;
	}

}

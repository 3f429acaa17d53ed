/*
 * Keeps the user's and the bank's templates and categories in four public lists, and offers
 * lookups, replacement or removal by id, and picture bookkeeping. The static getPicIdMas reads the
 * shared instance at Resources.UI.TL, not the receiver, and gathers each distinct picture id with
 * its hash; getPicIdMasForUpdate compares those hashes with files in a directory and returns the
 * ids whose file is missing or differs. getPicIdFromName and get_i_npattern_id parse a numeric id
 * from names carrying the i_npattern_ prefix, and getBackPic checks that three base picture files
 * exist, handing the directory to UT.deleteDir otherwise.
 */
package my.lantefen;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import my.pack34.Resources;
import my.pack34.UT;

public class TemplatesList
{
	 
    public ArrayList<TemplateItem> TemplItemUser= new  ArrayList<TemplateItem>();
    /**
     * A HashSet of TemplateItem relies on its name-based equals and hashCode, so two templates
     * with the same name are kept once.
     */
    public Set<TemplateItem> TemplItemsUserSet= new HashSet<TemplateItem>();
    
	public ArrayList<CategoryItem> CatItemUser= new  ArrayList<CategoryItem>();
	public ArrayList<TemplateItem> TemplItemBank= new  ArrayList<TemplateItem>();
	public ArrayList<CategoryItem> CatItemBank= new  ArrayList<CategoryItem>();

	public ArrayList<Integer> iTemplItemL= new  ArrayList<Integer>();
	public ArrayList<Integer> iCatItemL= new  ArrayList<Integer>();
	public ArrayList<Integer> iTemplItemR= new  ArrayList<Integer>();
	public ArrayList<Integer> iCatItemR= new  ArrayList<Integer>();
	
	public int selIdL;
	public int selIdR; 


	// Collects distinct picture ids (row 0) with their hashes (row 1)
	public static Integer[][] getPicIdMas()
	{
		  // Ids and hashes are kept in parallel lists: index i in both refers to the same item.
		  ArrayList<Integer> pic_id_mas = new  ArrayList<Integer>();
		  ArrayList<Integer> pic_hash_mas = new  ArrayList<Integer>();
		
		 	// Sources are scanned in order user categories, bank categories, user templates, bank
		 	// templates, and the first item with an id supplies its hash. Example: a user category
		 	// with picture 5 and hash 100, then a bank template with picture 5 and hash 200, gives
		 	// picture 5 with hash 100.
		 	for (int i=0; i<Resources.UI.TL.CatItemUser.size(); i++)
		 		{
		 			boolean isAlr=false;
		 			for (int j=0; j<pic_id_mas.size(); j++)
		 			{
			 			if (pic_id_mas.get(j).intValue()==Resources.UI.TL.CatItemUser.get(i).getPicId())
			 			{
		 					isAlr=true;
		 					break;
		 				}
		 			}
		 			if (!isAlr)
	 				{	 			
		 				pic_id_mas.add(Resources.UI.TL.CatItemUser.get(i).getPicId());
		 				pic_hash_mas.add(Resources.UI.TL.CatItemUser.get(i)._picHash);
		 			}
		 		}


		 	for (int i=0; i<Resources.UI.TL.CatItemBank.size(); i++)
	 		{
	 			boolean isAlr=false;
	 			for (int j=0; j<pic_id_mas.size(); j++)
	 			{
		 			if (pic_id_mas.get(j).intValue()==Resources.UI.TL.CatItemBank.get(i).getPicId())
		 			{
	 					isAlr=true;
	 					break;
	 				}
	 			}
	 			if (!isAlr)
 				{	 			
	 				pic_id_mas.add(Resources.UI.TL.CatItemBank.get(i).getPicId());
	 				pic_hash_mas.add(Resources.UI.TL.CatItemBank.get(i)._picHash);
	 			}
	 		}		 	
		 	
		 	
		 	for (int i=0; i<Resources.UI.TL.TemplItemUser.size(); i++)
		 		{
		 			boolean isAlr=false;
		 			for (int j=0; j<pic_id_mas.size(); j++)
		 			{
			 			if (pic_id_mas.get(j).intValue()==Resources.UI.TL.TemplItemUser.get(i).getPicId())
			 			{
		 					isAlr=true;
		 					break;
		 				}
		 			}
		 			if (!isAlr)
	 				{	 			
		 				pic_id_mas.add(Resources.UI.TL.TemplItemUser.get(i).getPicId());
		 				pic_hash_mas.add(Resources.UI.TL.TemplItemUser.get(i)._picHash);
		 			}
		 		}


		 	for (int i=0; i<Resources.UI.TL.TemplItemBank.size(); i++)
	 		{
	 			boolean isAlr=false;
	 			for (int j=0; j<pic_id_mas.size(); j++)
	 			{
		 			if (pic_id_mas.get(j).intValue()==Resources.UI.TL.TemplItemBank.get(i).getPicId())
		 			{
	 					isAlr=true;
	 					break;
	 				}
	 			}
	 			if (!isAlr)
 				{	 			
	 				pic_id_mas.add(Resources.UI.TL.TemplItemBank.get(i).getPicId());
	 				pic_hash_mas.add(Resources.UI.TL.TemplItemBank.get(i)._picHash);
	 			}
	 		}		 	
		 	
		 	// With no items at all, null is returned rather than an empty array, so callers must
		 	// check for it.
		 	if (pic_id_mas.isEmpty())
		 	{
		 		return null;
		 	}
		 	else
		 	{
		 		// Row 0 holds the picture ids and row 1 the matching hashes, each of the same
		 		// length.
		 		Integer[][] pic_id_mas_a = new Integer[2][pic_id_mas.size()];
		 		for (int i=0; i<pic_id_mas.size(); i++)
		 		{
		 			pic_id_mas_a[0][i]=pic_id_mas.get(i);
		 			pic_id_mas_a[1][i]=pic_hash_mas.get(i);
		 			
		 		}
		 		return pic_id_mas_a;
		 	}
		
	}	

	public static int getPicIdFromName(String pname)
	{
		try
		{
			// 11 is the length of "i_npattern_". Example: "i_npattern_12" gives starti 0 and stopi
			// 11, then 12; a name without the prefix is parsed whole, and any text that is not a
			// number, or a null name, ends in the catch and gives -1.
			int starti = pname.indexOf("i_npattern_");
			if (starti != -1)
				{
					int stopi = starti + 11;
					return Integer.valueOf(pname.substring(stopi));
	   			}
			else
				return Integer.valueOf(pname);
		}
			catch(Exception e)
		{
			return -1;
		}
	}
	
	public static int get_i_npattern_id(String picdir)
	{
		try
		{
			// File.list returns null when the path is not a readable directory, which falls
			// through to -1.
			String[] list = new File(picdir).list();
			if (list != null && list.length > 0)
			{
				// The first entry in listing order that contains the prefix decides the result; if
				// its suffix is not numeric the exception gives -1 and later entries are not
				// tried.
				for (int i=0; i< list.length; i++)
				{
					int starti = list[i].indexOf("i_npattern_");
					if (starti != -1)
						{
							int stopi = starti + 11;
							return Integer.valueOf(list[i].substring(stopi));
	    	 			}
				}
			}
			return -1;
		}
		catch(Exception e)
		{
			return -1;
		}
	}
	
	
	public boolean isEmpty()
	{
	    return CatItemBank.isEmpty() && CatItemUser.isEmpty() && TemplItemBank.isEmpty() && TemplItemUser.isEmpty() ;
	}

	/**
	 * User templates are searched before user categories, and only the first id match is replaced
	 * or removed before returning; bank lists are never touched. When a template is replaced, ci
	 * must be a TemplateItem or the cast throws.
	 */
	public void updateUserTICI(CategoryItem ci, boolean editreplace)
	{
		for (int i=0; i<TemplItemUser.size(); i++)
		{
			if (ci.getId()==TemplItemUser.get(i).getId())
			{
				if (editreplace)
				{
					TemplItemUser.set(i, (TemplateItem)ci);
				}
				else
					TemplItemUser.remove(i);
				return;
			}
		}	
		
		for (int i=0; i<CatItemUser.size(); i++)
		{
			if (ci.getId()==CatItemUser.get(i).getId())
			{
				if (editreplace)
				{
					CatItemUser.set(i, ci);
				}
				else
					CatItemUser.remove(i);
				return;
			}
		}	
	}

	/**
	 * User categories take precedence over bank categories with the same id; null when neither has
	 * it.
	 */
	public CategoryItem getCategoryItemById(int id)
	{
		for (int i=0; i<CatItemUser.size(); i++)
		{
			if (CatItemUser.get(i).getId() == id)
			{
				return CatItemUser.get(i);
			}
		}	
		for (int i=0; i<CatItemBank.size(); i++)
		{
			if (CatItemBank.get(i).getId() == id)
			{
				return CatItemBank.get(i);
			}
		}	
		return null;
	}

	public TemplateItem getTemplateItemUserByName(String name)
	{
		for (int i=0; i<TemplItemUser.size(); i++)
		{
			// Names match case-insensitively here, unlike TemplateItem.equals, which is
			// case-sensitive.
			if (TemplItemUser.get(i).getName().equalsIgnoreCase(name))
			{
				return TemplItemUser.get(i);
			}
		}	
		return null;
	}
	
	
	public TemplateItem getTemplateItemById(int id)
	{
		for (int i=0; i<TemplItemUser.size(); i++)
		{
			if (TemplItemUser.get(i).getId() == id)
			{
				return TemplItemUser.get(i);
			}
		}	
		for (int i=0; i<TemplItemBank.size(); i++)
		{
			if (TemplItemBank.get(i).getId() == id)
			{
				return TemplItemBank.get(i);
			}
		}	
		return null;
	}

	public boolean getBackPic(String dirname)
	{
		boolean res=false;
 		// The names are appended directly, so dirname must end with a path separator. The result
 		// is true only when all three files exist.
 		if ((new File(dirname + "i_empty").exists()) && (new File(dirname + "i_folder").exists()) && (new File(dirname + "i_pattern").exists()))
		{
 			res=true;
		}
 		else
 		{
 			UT.deleteDir(new File(dirname), false);
 		}
 		return res;
	}
	
	public int[] getPicIdMasForUpdate(Integer[][] picid_t_mas, String dir)
	{
		  ArrayList<Integer> tm_id = new  ArrayList<Integer>();
		 	// Expects the two-row layout from getPicIdMas; since that method returns null when it
		 	// finds nothing, that case must be handled before calling. Example: ids [3, 7] with
		 	// hashes [10, 20], where file 3 hashes to 10 and file 7 is missing, give [7].
		 	for (int i=0; i<picid_t_mas[0].length; i++)
		 		{
		 			// An id is listed when UT.getHashFromFile returns null for its file or when
		 			// the first hash value differs from the expected one.
		 			int[] hi =UT.getHashFromFile(dir+picid_t_mas[0][i], null);
		 			if (hi==null)
		 			{
		 				tm_id.add(picid_t_mas[0][i]);
		 			}
		 			else if (hi[0]!=picid_t_mas[1][i].intValue())
		 			{
		 				tm_id.add(picid_t_mas[0][i]);
		 			}
		 		}
	 	// Null rather than an empty array signals that no picture needs updating.
	 	if (tm_id.isEmpty())
	 	{
	 		return null;
	 	}
	 	else
	 	{
	  		int[] tm_id_mas_a = new int[tm_id.size()];
	 		for (int i=0; i<tm_id.size(); i++)
	 		{
	 			tm_id_mas_a[i]=tm_id.get(i);
	 		}
	 		return tm_id_mas_a;
	 	}
	}

	
}

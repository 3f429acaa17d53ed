/*
 * Keeps the user and client names tied to a key in a properties file named after the key's first
 * eight characters under Resources.WDir, and only for key names starting with "ip" in any case.
 * checkKeyInfFile either stamps the current user and account client name into that file or, in
 * read mode, loads it into keyProperties. The two public getters first call getPropertiesForSK so
 * that the file is reread only when the key at the given index differs from the cached keyName.
 */
package my.pack34;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class KeyOwnerInfo{
	private Properties keyProperties = new Properties();
	private String keyName;

	public KeyOwnerInfo(){
		keyProperties.clear();
		keyName="";
	}
	
	protected void checkKeyInfFile(String _keyName, boolean read_info) {
		keyProperties.clear();
		keyName= _keyName;
		if("".equals(keyName)) return;
		if(keyName.toLowerCase().charAt(0)=='i' && keyName.toLowerCase().charAt(1)=='p'){
			try{
				boolean mustWrite=true;
				if(!read_info && Resources.UI!=null){
					keyProperties.put("UsrName", Resources.UI.UsrName);
					keyProperties.put("CliName", Resources.UI.A[Resources.cfg.getNumCurrentAcc()].CliName);
				}
				// A name shorter than eight characters makes substring throw, which the catch
				// turns into an empty keyName and cleared properties.
				File info = new File(Resources.WDir+keyName.substring(0, 8) + ".inf");
				if(info.exists()){
					Properties fileProperties = new Properties();
					try {
							FileInputStream fis = new FileInputStream(info);
							fileProperties.load(fis);
							fis.close();
					} catch (Exception e) { }
                    // In write mode a differing file keeps mustWrite true and is overwritten; in
                    // read mode the file contents replace keyProperties. In read mode with no
                    // file, the empty properties are stored to a new file.
                    if(fileProperties.equals(keyProperties)){
						mustWrite=false;
					}else{
						if(!read_info) info.createNewFile();
						else {
							keyProperties=fileProperties;
							mustWrite=false;
						}
                    }
				}
				if(mustWrite){
					FileOutputStream fos = new FileOutputStream(info);
					keyProperties.store(fos, keyName);
					fos.close();
				}
			}catch(Exception e){
				keyName="";
				keyProperties.clear();
				System.out.println("checkKeyInfFile e="+e);
			}
		}
	}
	
	private void getPropertiesForSK(int index){
		try{
			String tempKeyName = Resources.cfg.getSK(index);
			// The comparison ignores case, so "IP01..." and "ip01..." count as the same cached
			// key.
			if(!tempKeyName.equalsIgnoreCase(keyName)){
				checkKeyInfFile(tempKeyName, true);
			}
		}catch(Exception e){
			keyName="";
			keyProperties.clear();
		}
	}
	
	public String getAccOwner(int index){
		getPropertiesForSK(index);
		try{
			return keyProperties.getProperty("UsrName", "");
		}catch(Exception e){
			return "";
		}
	}
	
	public String getClientName(int index){
		getPropertiesForSK(index);
		try{
			return keyProperties.getProperty("CliName", "");
		}catch(Exception e){
			return "";
		}
	}
}

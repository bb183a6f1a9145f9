/*
 * Saves a username, password and save flag to one app-private file as a colon-joined string, and
 * reads that file back into a map.
 */
package com.fenvenex.xxyysngt.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class FileService {
    private Context context;

    public FileService(Context context) {
        this.context = context;
    }

    public boolean saveUserToRom(String username,String password,String ifSave,String fileName) throws Exception {
        // MODE_PRIVATE replaces any earlier contents of the file.
        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        String resStr = username+":"+password+":"+ifSave;
        // The bytes use the platform default charset, which is also the charset new String(bt)
        // uses when the file is read back.
        byte[] buffer = resStr.getBytes();
        fos.write(buffer);
        fos.flush();
        fos.close();
        return true;
    }

    public Map<String,String> getUserInfo(String fileName) throws Exception {
        // openFileInput throws FileNotFoundException if the file is missing. So null comes back
        // only when StreamTools gives no bytes.
        FileInputStream fis= context.openFileInput(fileName);
        if(fis!=null) {
            byte[] bt= StreamTools.getBytes(fis);
            if(bt!=null) {
                String userInfo= new String(bt);
                // The split uses the first and last colon, so the password may contain colons. For
                // example, "ann:a:b:1" gives username ann, password a:b and if_save 1. If the text
                // has no colon, substring(0, -1) throws.
                int firstSep=userInfo.indexOf(':');
                int lastSep=userInfo.lastIndexOf(':');
                String[] userInfo_array={userInfo.substring(0,firstSep),userInfo.substring(firstSep+1,lastSep),userInfo.substring(lastSep+1)};
                Map<String,String> userMap=new HashMap<String, String>();
                userMap.put("username",userInfo_array[0]);
                userMap.put("password",userInfo_array[1]);
                userMap.put("if_save",userInfo_array[2]);
                return userMap;
            }
        }
        return null;
    }
}

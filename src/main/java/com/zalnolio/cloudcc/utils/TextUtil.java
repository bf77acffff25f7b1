/*
 * Treats a string as empty when it is null, contains only whitespace, or trims to the literal text
 * "null".
 */
package com.zalnolio.cloudcc.utils;

public class TextUtil {

    //判断是否为空
    public static boolean isEmpty(String text){
        if(text != null){
            String content = text.trim();
            if(content.length() == 0 || content.equals("null"))
                return true;
            return false;
        }else{
            return true;
        }
    }
}

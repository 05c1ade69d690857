/*
 * Maps native initialization status codes to fixed English messages, with unknown error for any
 * code not listed.
 */
package com.peltanex;

import android.content.Context;

public class ErrorMessages {
    public static String getMessage(Context context, int errorCode) {
        String errorMsg="";
        // Codes 2 and 3 name the two model files that MiriZo copies from assets.
        switch (errorCode){

            case 0:
                errorMsg="Success";
                break;
            case 1:
                errorMsg="The template path passed in is empty";
                break;
            case 2:
                errorMsg="fd_2_00.dat file does not exist";
                break;
            case 3:
                errorMsg="pd_2_00_pts5.dat file does not exist";
                break;
            case -1:
                errorMsg="Device is not authorized";
                break;
            default:errorMsg="unknown error";
        }
        return errorMsg;
    }

}

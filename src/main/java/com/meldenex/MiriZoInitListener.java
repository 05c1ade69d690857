/*
 * Callback for the init status code and its ErrorMessages text.
 */
package com.meldenex;

/**
 * 功能：初始化结果回调接口
 */

public interface MiriZoInitListener {

    void onInit(int code, String message);
}

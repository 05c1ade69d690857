/*
 * Plain data holder for one detected face: its box, angles, landmarks and feature vector.
 */
package com.serenegiant.cdpids;

public class CMIdsFace {
    public int left;    //人脸坐标
    public int right;
    public int top;
    public int bottom;
    public float roll_angle;    //人脸角度
    public float pitch_angle;
    public float yaw_angle;
    public int[] landmarks = new int[10];
    public float[] features = new float[2048];  //人脸特征

}

/*
 * Wraps a native liveness-detection library and a TensorFlow classifier behind one facade that
 * works on paired RGB and near-infrared frames. The constructor copies two model files from the
 * APK assets into internal storage whenever they are absent or have the wrong size, so the native
 * init can later read them from mFaceModelDir. init_In must run before any detection, face or
 * level call: it builds the AliveDInterFace, starts USB authorization, and in that callback
 * initializes the native side and reports the status to the listener. The float-based checks chain
 * a native step with ImageClassifier, and two helpers crop face regions out of a bitmap.
 */
package com.MiriZo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.meldenex.MiriZoInitListener;
import com.serenegiant.cdpids.CMIdsFace;
import com.peltanex.AliveDInterFace;
import com.peltanex.ErrorMessages;
import com.peltanex.ImageClassifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MiriZo {


    private Context mContext;
    /**
     * Holds the result for whichever model file authen checked last, because each check overwrites
     * it.
     */
    private Boolean mModelFileExist =false;
    /**
     * Internal files directory where the model files are copied; it is handed to the native
     * init_In.
     */
    private String mFaceModelDir;
    /**
     * Created in init_In, so it stays null until then, and every detection, face and level method
     * relies on init_In having run.
     */
    private AliveDInterFace aliveDInterFace;
    private ImageClassifier imageClassifier;
    /**
     * May stay null; the init callback checks it when it fires, so it must be set before USB
     * authorization completes to receive the status.
     */
    private MiriZoInitListener miriZoInitListener;


    public MiriZo(Context context) {
        mContext = context;
        //对应com.AliveDetect下的模型文件存放目录，存放的是android内部存储路径，非SD路径。
        mFaceModelDir = mContext.getFilesDir().getAbsolutePath();
        //TF活体检测
        imageClassifier = new ImageClassifier(context);
        //各物理检测模型校验及复制
        authen();
    }

    /**
     * 功能：各物理检测模型校验及复制
     */
    public void authen(){
            //判断模型文件是否存在
            String modelFile = mFaceModelDir + File.separator + "fd_2_00.dat";
            // fileIsExists deletes a file whose size is wrong, so a truncated copy is replaced
            // here rather than kept.
            mModelFileExist=fileIsExists(modelFile);
            if(!mModelFileExist){
                try {
                    copyAssetToFile("fd_2_00.dat", modelFile);
                    mModelFileExist=true;
                } catch (Exception e) {
                    // A failed copy is only printed, and the constructor still completes normally.
                    e.printStackTrace();
                }
            }
            modelFile = mFaceModelDir + File.separator + "pd_2_00_pts5.dat";
           mModelFileExist=fileIsExists(modelFile);
            if(!mModelFileExist){
                try {
                    copyAssetToFile("pd_2_00_pts5.dat", modelFile);
                    mModelFileExist=true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

    }
    /**
     * Streams the asset into outFile in 1024-byte chunks, truncating any existing file, until read
     * returns 0 or -1. The output opens first, so a missing asset leaves an empty file; the catch
     * deletes it, or any partial copy, and rethrows so authen sees the failure.
     */
    private void copyAssetToFile(String assetName, String outFile) throws IOException {
        try (OutputStream myOutput = new FileOutputStream(outFile);
             InputStream myInput = mContext.getAssets().open(assetName)) {
            byte[] buffer = new byte[1024];
            int length = myInput.read(buffer);
            while (length > 0) {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }

            myOutput.flush();
        } catch (IOException e) {
            //复制失败时删除不完整的文件
            new File(outFile).delete();
            throw e;
        }
    }
    /**
     * Returns true only when the file exists and, for the two model names, has exactly the listed
     * byte length. A size mismatch deletes the file and returns false, so authen copies it again.
     * Other names only need to exist, and any exception, such as a SecurityException from the file
     * system, counts as missing.
     */
    private boolean fileIsExists(String strFile){
        try{
            File f=new File(strFile);
            if(!f.exists()){
                return false;
            }else if((strFile.contains("fd_2_00.dat"))&&(f.length()!=1738167)){
                f.delete();
                return false;
            }else if((strFile.contains("pd_2_00_pts5.dat"))&&((f.length()!=415572))){
                f.delete();
                return false;
            }

        }catch (Exception e) {
            return false;
        }
        return true;
    }
    /**
     * 功能：初始化
     */
    public void init_In() {

        // Each call builds a new instance, and each instance listens on its own permission action
        // derived from its hashCode.
        aliveDInterFace = new AliveDInterFace(mContext);
        aliveDInterFace.setUsbAuthResultListener(new AliveDInterFace.UsbAuthResultListener() {
            // Runs after the USB step: either directly inside requestPermission when permission
            // already exists, or from the broadcast receiver after the user answers. Native init
            // runs whatever isSuccess says, and only its status code, turned into text by
            // ErrorMessages, is reported.
            @Override
            public void onResult(boolean isSuccess) {

                //初始化结果 0：成功  -1：设备未授权
                int initStatus = aliveDInterFace.init_In(mFaceModelDir);
                if (miriZoInitListener != null) {
                    miriZoInitListener.onInit(initStatus,ErrorMessages.getMessage(mContext, initStatus));
                }

            }
        });
        // If no attached camera has a supported product ID, no permission is requested and the
        // listener is never called.
        aliveDInterFace.getLiscence();

    }

    public boolean miriZo(Bitmap rgb, Bitmap nir) {

        // A missing frame returns false without reaching native code; otherwise the native boolean
        // is the result.
        if (rgb == null || nir == null) {
            return false;
        }

        return aliveDInterFace.AliveDetects(rgb, nir);
    }

    /**
     * 功能：物理活检测，不走TF
     * @param rgb  RGB图
     * @param nir  NIR图
     * @return 分析结果  0: 校验成功 其它：校验失败
     */
    public int miriZo_In(Bitmap rgb, Bitmap nir) {

        if (rgb == null || nir == null) {
            // -2 marks a null frame and is decided here, before the native call.
            return -2;
        }

        return aliveDInterFace.AliveDetects_In(rgb, nir);
    }

    /**
     * 功能：包含物理活检测，TF活检测
     * @param rgb  RGB图
     * @param nir  NIR图
     * @param result 结果
     * @return 分析结果  0: 校验成功 其它：校验失败
     */
    public int miriZo_InFloat(Bitmap rgb, Bitmap nir, float[] result) {
        Log.d("zdh","miriZo_InFloat");

        // -20 marks a null frame. result is later read by ImageClassifier.classify as a
        // 1x150x150x4 tensor, so it needs 90000 floats.
        if (rgb == null || nir == null) {
            return -20;
        }

        //物理活检测
        int flag = aliveDInterFace.AliveDetects_InFloat(rgb, nir, result);
        Log.d("zdh","miriZo_InFloat："+flag);
        //物理活检测成功
        if (flag == 0) {
            //TF活检测
            flag=imageClassifier.classify(result);
            Log.d("zdh","miriZo_InFloat1："+flag);

            // Returns the classifier's code: 0 when it accepts the frame, -10 otherwise.
            return flag;
        }else {

            // Any nonzero native status becomes -30, so callers never see the native code itself,
            // and the classifier is skipped.
            return -30;
        }

    }

    /**
     * 功能:包含物理活检测（带人脸位置），TF活检测
     * @param rgb  RGB图
     * @param nir  NIR图
     * @param faces 人脸位置
     * @param result 结果
     * @return 分析结果  0: 校验成功 其它：校验失败
     */
    public int miriZo_InFloatWithPosition(Bitmap rgb, Bitmap nir, CMIdsFace[] faces, float[] result) {
        Log.d("zdh", "miriZo_InFloat");

        // Same codes as miriZo_InFloat: -20 for a null frame, -30 when the native step fails,
        // otherwise the classifier's 0 or -10. faces is passed through without a check.
        if (rgb == null || nir == null) {
            return -20;
        }

        //物理活检测
        int flag = aliveDInterFace.AliveDetects_InFloatWithPosition(rgb, nir, faces, result);
        Log.d("zdh", "miriZo_InFloat：" + flag);
        //物理活检测成功
        if (flag == 0) {
            //TF活体检测
            flag = imageClassifier.classify(result);
            Log.d("zdh", "miriZo_InFloat1：" + flag);

            return flag;
        } else {

            return -30;
        }

    }

    /**
     * 功能:检测人脸
     * @param rgb
     * @param nir
     * @return
     */
    public CMIdsFace[] detectFace(Bitmap rgb, Bitmap nir) {

        // Delegates directly; unlike the detection methods, null frames are not filtered here.
        return aliveDInterFace.FaceDetect(rgb, nir);
    }

    public void setMiriZoInitListener(MiriZoInitListener miriZoInitListener) {
        this.miriZoInitListener = miriZoInitListener;
    }


    /**
     * 功能:设置检测等级
     * @param level
     */
    public void setDetectLevel(int level) {
        // The native boolean result is dropped.
        aliveDInterFace.setDetectLevel(level);

    }

    /**
     * 功能：截取人脸

     * @param rgb  RGB图
     * @param face 脸部区域
     * @return 截取的人脸图
     */
    public Bitmap crop(Bitmap rgb, CMIdsFace face) {

        // createBitmap throws IllegalArgumentException when the box reaches outside rgb or has
        // zero or negative width or height.
        int w = face.right - face.left;
        int h = face.bottom - face.top;
        return Bitmap.createBitmap(rgb, face.left, face.top, w, h, null,false);
    }

    /**
     * 功能：截取人一寸证件体准照片

     * @param rgb  RGB图
     * @param face 脸部区域
     * @return 截取的一寸照片
     */
    public Bitmap cropInchPhoto(Bitmap rgb, CMIdsFace face) {
        //在副本上调整，不改动调用者的人脸框
        CMIdsFace card = new CMIdsFace();
        // Only the four box fields are copied, which is all the cropping below needs.
        card.left = face.left; card.top = face.top; card.right = face.right; card.bottom = face.bottom;
        int rgbW = rgb.getWidth();
        int rgbH = rgb.getHeight();
        int w = card.right - card.left;
        int h = card.bottom - card.top;
        // 优化截图（证件标准照）
        int zW = 295, zH = 413;
        // A narrow box is widened to 295 pixels around its center and then moved back inside the
        // frame. Example: left=10, right=110 in a 640-wide frame gives offset (295-100)/2=97, so
        // left=-87 and right=208; the left<0 branch then shifts this to left=0 and right=295.
        if(w < zW) {
            int offRgbW = (zW - w) / 2;
            card.left -= offRgbW;
            card.right = card.left + zW;
            if(card.left < 0) {
                card.right += Math.abs(card.left);
                card.left = 0;
            }
            // If the right edge overflows, left moves back by the overflow but not below 0, so in
            // a frame narrower than 295 pixels the width becomes the full frame width.
            if(card.right > rgbW) {
                card.left = Math.max(0, card.left - Math.abs(rgbW - card.right));
                card.right = rgbW;
            }
            w = card.right - card.left;
        }
        // Height gets the same treatment, with a minimum of 413 pixels.
        if(h < zH) {
            int offRgbH = (zH - h) / 2;
            card.top -= offRgbH;
            card.bottom = card.top + zH;
            if(card.top < 0) {
                card.bottom += Math.abs(card.top);
                card.top = 0;
            }
            if(card.bottom > rgbH) {
                card.top = Math.max(0, card.top - Math.abs(rgbH - card.bottom));
                card.bottom = rgbH;
            }
            h = card.bottom - card.top;
        }
        // A side that already meets its minimum keeps the face box's value, so that side must
        // still lie inside rgb.
        return Bitmap.createBitmap(rgb, card.left, card.top, w, h, null,false);
    }


}

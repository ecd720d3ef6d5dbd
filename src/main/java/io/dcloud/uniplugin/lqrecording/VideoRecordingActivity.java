/*
 * A uni-app native component that shows a Camera2 preview in a SurfaceView and, through
 * JS-callable methods, records MP4 video with MediaRecorder and saves JPEG photos through an
 * ImageReader. Creating the surface calls openCamera, which checks permissions, picks a camera id,
 * opens the device through a callback and configures the recorder; the device's onOpened then
 * calls startPreview, which builds a capture session whose outputs depend on isRecording and
 * mImageReader. start, pause, resume and stop drive the recorder through the isRecording and
 * isPaused flags. Every result is sent to JS by backData as an event that also carries the shared
 * savePath and mImageFilePath. Props such as frameRate, bitRate, sizeLevel, isFrontDevice and
 * isLandscape are read only when openCamera next runs.
 */
package io.dcloud.uniplugin.lqrecording;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Size;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the preview layout and receives SurfaceHolder callbacks, so the surface lifecycle starts
 * and ends the camera work.
 */
public class VideoRecordingActivity extends UniComponent<RelativeLayout> implements SurfaceHolder.Callback {
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private MediaRecorder mMediaRecorder;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private RelativeLayout frameLayout;

    // 最终选择的尺寸大小
    private Size bestSize;

    //权限框的请求码100
    private static final int PERMISSION_REQUEST_CODE = 100;
    //是否正在录制中
    private boolean isRecording = false;
    //是否暂停中
    private boolean isPaused = false;

    //录制文件存放地址
    String savePath = "";
    /**
     * Set by createImageFile before the JPEG is written, so every event sent after that reports
     * the photo's path.
     */
    String mImageFilePath ="";
    //图片名称
    String imageName = "my_image";
    //视频名称
    String videoName ="my_video";

    //是否拍照中
    boolean isTakingPhoto = false;

    //是否横屏录制
    boolean isLandscape = false;
    //帧率
    int frameRate = 25;
    //位率
    int bitRate = 1;
    //尺寸级别
    int sizeLevel = 3;
    //是否前置摄像头
    int isFrontDevice = 0;
    //高宽
    int defaultHeight = 720;
    int defaultWidth=1280;
    //当前的摄像头ID
    String currentCameraId = "";

    /**
     * Asks for permissions as soon as the component is built and sets the default output to
     * my_video.mp4 in the app's external files directory.
     */
    public VideoRecordingActivity(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        UniLogUtils.e("插件状态执行顺序构造器");
        //监测与请求权限
        checkAndRequestPermissions();
        savePath = mUniSDKInstance.getContext().getExternalFilesDir(null).getAbsolutePath() + "/" + videoName + ".mp4";
    }

    @Override
    protected RelativeLayout initComponentHostView(@NonNull Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.main, null);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Both branches below make the surface's width the longer display side: a 1080x2340
        // portrait display gives width 2340 and height 1080, and a 2340x1080 landscape display
        // gives the same. For any other orientation value, these swapped defaults stay.
        int width = size.y;
        int height = size.x;
        if(mUniSDKInstance.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            //横屏
            width = size.x;
            height = size.y;
            UniLogUtils.e("插件 宽高当前是横屏 w="+width+"  h="+height);
        }else if(mUniSDKInstance.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            //竖屏：宽高交换
            width = size.y;
            height = size.x;
            UniLogUtils.e("插件 宽高当前是竖屏 w="+width+"  h="+height);
        }
        frameLayout = view.findViewById(R.id.mFrameLayout);
        mSurfaceView = view.findViewById(R.id.mSurfaceView);
        RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
        relParams.height = height;
        relParams.width = width;

        backData(2000,"RelativeLayout LayoutParams = 宽度："+ relParams.width+"  高度："+relParams.height +"  vw="+width+" vh="+height);

        mSurfaceHolder = mSurfaceView.getHolder();
        // Provisional buffer size; openCamera replaces it with bestSize once the recording size is
        // known.
        mSurfaceHolder.setFixedSize(relParams.width, relParams.height);
        // 增加surfaceView的监听
        mSurfaceHolder.addCallback(this);

        return frameLayout;
    }


    /**
     * 切换横竖屏
     * @param bool 1-横屏  0-竖屏
     */
    @UniJSMethod
    public void switchScreen(int bool){
        // Only stored; the video size and surface buffer size follow it on the next openCamera.
        isLandscape = bool == 1;
    }

    @UniJSMethod
    public void takePhoto(String imageName) {
        // A blank or null name keeps the previous image name, so a repeated photo overwrites the
        // same file.
        if(imageName != null && !"".equals(imageName.trim())){
            this.imageName = imageName ;
        }
        backData(1100,"开始拍照");
        // bestSize is set by openCamera; before that there is no camera to take the photo.
        if (bestSize == null) {
            backData(1104, "图片保存失败：相机未就绪");
            return;
        }
        this.isTakingPhoto = true;
        // With maxImages 1 the reader holds a single frame, which must be closed before another
        // can be acquired. The reader of an earlier photo is closed first.
        if (mImageReader != null) {
            mImageReader.close();
        }
        // The reader gives JPEG frames at bestSize, which comes from the SurfaceTexture size list
        // rather than a JPEG-specific list.
        mImageReader = ImageReader.newInstance(bestSize.getWidth(),bestSize.getHeight(), ImageFormat.JPEG, 1);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                UniLogUtils.e("执行了onImageAvailable");
                // Only the first frame after the call is saved. Later frames stay unread until
                // saveImage restarts the preview without the reader.
                if(isTakingPhoto){
                    isTakingPhoto = false ;
                    backData(1101,"拍照成功");
                    //保存图片
                    saveImage(imageReader.acquireNextImage());
                }
            }
        }, null);
        //重新开启预览
        startPreview(false);
    }
    //保存照片
    private void saveImage(Image image) {
        // Save the image to the storage
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        // Plane 0 of a JPEG image holds the whole compressed file, so its remaining bytes are
        // written out unchanged.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        FileOutputStream output = null;
        try {
            // Throws IOException for a name that resolves outside the pictures directory, which is
            // reported as code 1104 below.
            File file = createImageFile();
            output = new FileOutputStream(file);
            output.write(bytes);
            backData(1103,"图片保存成功，路径："+ file.getAbsolutePath());
            // Restarts the preview without the reader surface so no more frames are queued into
            // it.
            startPreview(true);
        } catch (IOException e) {
            backData(1104,"图片保存失败："+ e.getMessage());
        } finally {
            // Closing the image frees the reader's only slot; this runs on both success and
            // failure.
            image.close();
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 点击开始录制
     */
    @SuppressLint("MissingPermission")
    @UniJSMethod
    public void start(String videoName) {
        // A call made while paused counts as already recording; stop must be called first.
        if (!isRecording && !isPaused) {
            //设置保存名称
            if(videoName != null && !"".equals(videoName.trim())){
                File baseDir = mUniSDKInstance.getContext().getExternalFilesDir(null);
                // The name is resolved to its canonical path first, so a name such as "../x" that
                // leaves the files directory is rejected and savePath stays unchanged.
                if (!isInsideDir(baseDir, new File(baseDir, videoName + ".mp4"))) {
                    backData(2000, "视频名称无效：" + videoName);
                    return;
                }
                this.videoName = videoName ;
                savePath = baseDir.getAbsolutePath() + "/" + videoName + ".mp4";
            }
            UniLogUtils.e("插件->开始录制");
            //需要动态获取权限
            if(checkAndRequestPermissions()){
                // Any existing recorder, session or device is released, so both are null
                // afterwards and every accepted start reopens the camera with a freshly configured
                // recorder.
                if (mMediaRecorder != null || mCameraDevice != null || mCaptureSession != null) {
                    releaseMediaRecorder();
                    releaseCameraAndPreview();
                }
                //每次进来都初始化，不清楚为什么，再次进来mMediaRecorder不为null，但是又有问题，所以初始化
                if (mMediaRecorder == null || mCameraDevice == null) {
                    openCamera();
                }
                // Set before the device finishes opening, so startPreview called from onOpened
                // adds the recorder's surface to the session.
                isRecording = true;
                try {
                    // openCamera has already run prepare; if prepare failed or no recorder was
                    // built, start throws and the flag is cleared again.
                    mMediaRecorder.start();
                    backData(1000, "开始录制");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    isRecording = false;
                    backData(2000, "录制异常：" + e.toString());
                }
            }
        } else {
            backData(2000, "已经在录制中");
        }
    }

    @UniJSMethod
    public void pause() {
        // Only a running recording can be paused; the flags move together so exactly one of them
        // is true while a recording is open.
        if (isRecording) {
            isRecording = false;
            isPaused = true;
            // 只有在 >= android 7 才能正确工作
            mMediaRecorder.pause();
            backData(1001, "暂停录制");
        } else {
            backData(2000, "当前未在录制");
        }
    }

    @UniJSMethod
    public void resume() {
        LogUtils.e("点击了继续");
        // Resuming needs the paused flag; a call while recording or idle only reports the current
        // state.
        if (isPaused) {
            // >= android 7 才能正确工作
            mMediaRecorder.resume();
            isPaused = false;
            isRecording = true;
            backData(1002, "恢复录制");
        } else {
            backData(2000, isRecording ? "已在录制中" : "当前未在录制");
        }
    }

    /**
     * 点击停止录制，之后重新开始预览
     */
    @UniJSMethod
    public void stop() {
        LogUtils.e("点击了停止");
        UniLogUtils.e("插件->停止录制2" + (mMediaRecorder == null));
        if (isRecording || isPaused) {
            // stop finalizes the file at savePath; reset returns the recorder to its idle state,
            // so it needs a new openCamera before it can record again, though startPreview still
            // accepts it because it is not null.
            mMediaRecorder.stop();
            mMediaRecorder.reset();
            // The flags are cleared before startPreview so the new session leaves out the recorder
            // surface.
            isRecording = false;
            isPaused = false;
            backData(1003, "停止录制");
            backData(1004, "保存成功");
            //在文件保存后，重新开始预览
            startPreview(true);
        } else {
            backData(2000, "当前未在录制");
        }
    }

    /**
     * 切换至前置摄像头
     */
    @UniJSMethod
    public void openFront() {
        backData(2000, "准备开启前置摄像头");
        //重置切换摄像头
        switchCamera(CameraCharacteristics.LENS_FACING_FRONT);
        backData(2000, "已经开启前置摄像头");
    }

    /**
     * 切换至后置摄像头
     */
    @UniJSMethod
    public void openBack() {
        switchCamera(CameraCharacteristics.LENS_FACING_BACK);
    }

    /**
     * 页面销毁会执行这个
     */
    @UniJSMethod
    public void destroyPlugin() {
        try {
            // Stopping first lets the file be finalized before the recorder is released.
            if (isRecording || isPaused) {
                //销毁时，能停止的就停止
                stop();
            }
            if (mMediaRecorder != null || mCameraDevice != null || mCaptureSession != null) {
                //释放所有资源
                releaseMediaRecorder();
                releaseCameraAndPreview();
            }
        } catch (Exception e) {
        }
    }

    // 设置帧频的接口
    @UniComponentProp(name = "frameRate")
    public void frameRate(int s) {
        // Used for the recorder's frame rate on the next openCamera.
        frameRate = s;
    }

    //是否前置摄像头
    @UniComponentProp(name = "isFrontDevice")
    public void isFrontDevice(int bool) {
        isFrontDevice = bool;
    }

    @UniComponentProp(name = "isLandscape")
    public void isLandscape(int bool) {
        isLandscape = bool == 1;
    }

    @UniComponentProp(name = "bitRate")
    public void bitRate(int s) {
        bitRate = s;
    }

    @UniComponentProp(name = "sizeLevel")
    public void sizeLevel(int s) {
        sizeLevel = s;
    }

    /**
     * 释放 MediaRecorder
     */
    private void releaseMediaRecorder() {
        // Release is allowed in any recorder state, so this also cleans up a recorder that was
        // never stopped.
        if (mMediaRecorder != null) {
            mMediaRecorder.release(); // 如果之前没有停止，这里就释放掉
            mMediaRecorder = null;
        }
    }

    /**
     * 重置 会话 和 相机
     */
    private void releaseCameraAndPreview() {
        // The session is closed before the device it belongs to; the image reader is dropped too,
        // so the next takePhoto builds a new one.
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    /**
     * 获得录制的文件地址
     *
     * @param callback
     */
    @UniJSMethod
    public void getFilePath(UniJSCallback callback) {
        if (callback != null) {
            // Returns the planned output path, which is set even if nothing has been recorded
            // there yet.
            callback.invokeAndKeepAlive(savePath);
        }
    }

    /**
     * 开启预览
     * @param previewOnly true 只显示预览  false 未录制时同时输出到 ImageReader 用于拍照
     */
    @UniJSMethod
    public void startPreview(boolean previewOnly) {
        // Both the recorder and the device must exist; before openCamera and onOpened have both
        // completed, the call only logs and returns.
        if (mMediaRecorder == null || mCameraDevice == null) {
            UniLogUtils.e("mMediaRecorder 或 mCameraDevice 为空，无法开启预览");
            return;
        }
        //多输出流：SurfaceView、 MediaRecorder、 ImageReader
        Surface userSurface = mSurfaceView.getHolder().getSurface();
        List<Surface> outputSurfaceList = new ArrayList<Surface>();
        outputSurfaceList.add(userSurface);
        UniLogUtils.e("插件->开始录制3"+(mCameraDevice == null));
        try {
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // 将预览的surface作为CaptureRequest.Builder的目标
            mPreviewRequestBuilder.addTarget(userSurface);
            UniLogUtils.e("插件->开始录制4"+(mMediaRecorder == null));
            // Only isRecording is checked, so while paused the session is built without the
            // recorder's surface and a photo request can add the reader instead.
            if(isRecording) {
                UniLogUtils.e("插件->开始录制5");
                Surface recorderSurface = mMediaRecorder.getSurface();
                mPreviewRequestBuilder.addTarget(recorderSurface);
                outputSurfaceList.add(recorderSurface);
            }else if( mImageReader != null && !previewOnly){
                //不是视频录制状态 且 拍照的时候
                Surface imageReaderSurface = mImageReader.getSurface() ;
                mPreviewRequestBuilder.addTarget(imageReaderSurface);
                // Rotation for the saved JPEG, computed from the display rotation and the sensor
                // orientation.
                mPreviewRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation());
                outputSurfaceList.add(imageReaderSurface);
            }


            // Every surface the request targets must also be in this list; creating a new session
            // closes the device's previous one.
            mCameraDevice.createCaptureSession(outputSurfaceList, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    mCaptureSession = cameraCaptureSession;
                    // 设置连续自动对焦
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    CaptureRequest previewRequest = mPreviewRequestBuilder.build();
                    try {
                        // The repeating request keeps sending frames to every target until the
                        // session is closed or replaced.
                        mCaptureSession.setRepeatingRequest(previewRequest, null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    UniLogUtils.e("视频录制：onConfigureFailed");
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            UniLogUtils.e("这里捕获异常" + e.toString());
        }
    }

    // 检查权限
    private boolean checkAndRequestPermissions() {
        UniLogUtils.e("插件状态 插件授权状态");
        Context context = mUniSDKInstance.getContext();

        int cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        int audioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        int storagePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Returns true only when camera, microphone and storage are all granted; otherwise it asks
        // for all three again and returns false, and the answer arrives in
        // onRequestPermissionsResult with request code 100.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED || audioPermission != PackageManager.PERMISSION_GRANTED || storagePermission != PackageManager.PERMISSION_GRANTED) {
            // The component's context must be an Activity here, otherwise the cast throws.
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(),
                    new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
            UniLogUtils.e("插件状态 未授权");
            return false ;
        }else {
            UniLogUtils.e("插件状态 授权完毕");
            //授权完毕，返回数据
            backData(1010, "授权完毕");
        }
        return true ;
    }

    // 权限请求结果处理
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array counts as denied; otherwise every entry must be granted, e.g.
            // [granted, granted, denied] gives false and the camera stays closed.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                // 三个权限都授予后才打开相机，拒绝任何一个都不再请求
                UniLogUtils.e("权限已经全部赋予");
                //授权完毕，返回数据
                backData(1009, "授权完毕");
                openCamera();
            }
        }
    }

    // 关闭 相机
    private void closeCamera() {
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    // 获得相机ID
    @SuppressLint("MissingPermission")
    private String getCameraId() {
        try {
            // 遍历所有摄像头
            String[] cameraIdList = getCameraManager().getCameraIdList();
            // These backData calls report each step of the camera search to JS under separate
            // codes.
            backData(9007, "当前相机 1=======" + cameraIdList.length);
            for (String cameraId : cameraIdList) {
                backData(9006, "当前相机=======" + cameraId);
                CameraCharacteristics characteristics = getCameraManager().getCameraCharacteristics(cameraId);
                backData(9009, "当前相机=======" + cameraId);
                // 默认打开后置摄像头 - 切换前后摄像头
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                backData(9010, "当前相机=======" + facing);
                // Returns the first camera whose lens faces the wanted way: front when
                // isFrontDevice is 1, back for any other value.
                if (isFrontDevice == 1 && facing != null && facing == CameraMetadata.LENS_FACING_FRONT) {
                    // 打开前摄像头
                    backData(9011, "当前相机=======" + facing);
                    return cameraId;
                } else if (isFrontDevice != 1 && facing != null && facing == CameraMetadata.LENS_FACING_BACK) {
                    // 打开后摄像头
                    backData(9012, "当前相机=======" + cameraId);
                    return cameraId;
                }
            }

        } catch (CameraAccessException e) {
            e.printStackTrace();
            backData(9013, "当前相机=======");
            // null is returned when the list cannot be read or no camera faces the wanted way.
            return null;
        }
        backData(9014, "当前相机=======");
        return null;
    }

    CameraManager manager;

    /**
     * Created lazily and cached for every later camera query.
     */
    CameraManager getCameraManager() {
        if (manager == null) {
            manager = (CameraManager) mUniSDKInstance.getContext().getSystemService(Context.CAMERA_SERVICE);
        }
        return manager;
    }

    // 现在只要传前置或后置即可 CameraCharacteristics.LENS_FACING_FRONT / CameraCharacteristics.LENS_FACING_BACK
    private void switchCamera(int facing) {

        try {
            // Only the first camera with the requested facing is considered; if it is already
            // current, nothing is reopened.
            for (String cameraId : getCameraManager().getCameraIdList()) {
                CameraCharacteristics characteristics = getCameraManager().getCameraCharacteristics(cameraId);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    // 找到对应的摄像头
                    if (!cameraId.equals(currentCameraId)) {
                        // The old device is closed before the new id is opened; the recorder and
                        // session are left for openCamera to replace.
                        closeCamera();
                        // 切换到新的摄像头
                        currentCameraId = cameraId;
                        backData(2000, "找到对应摄像头：" + cameraId);
                        // 重新打开相机并设置新的预览
                        openCamera();
                    }
                    return;
                }

            }
        } catch (CameraAccessException e) {
            backData(2000, "开启前置摄像头失败：" + e.toString());
            e.printStackTrace();
        }
    }

    // 打开相机
    @SuppressLint("ClickableViewAccessibility")
    private void openCamera() {
        // Without every permission the method returns early, leaving the recorder and device
        // unchanged.
        if (!checkAndRequestPermissions()) {
            return;
        }
        backData(9001, "横屏=======" + isFrontDevice);
        try {
            backData(9002, "当前相机=======" + currentCameraId);
            // 未指定摄像头时按 isFrontDevice 选择
            if(currentCameraId == null || currentCameraId.equals("")){
                backData(9005, "当前相机=======" + currentCameraId);
                currentCameraId = getCameraId();
            }
            CameraCharacteristics characteristics = getCameraManager().getCameraCharacteristics(currentCameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                throw new RuntimeException("Cannot get available preview/video sizes");
            }

            UniLogUtils.e("打开摄像头");
            // The device arrives in onOpened, which starts the preview; the recorder configured
            // later in this method is the one startPreview attaches.
            getCameraManager().openCamera(currentCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice cameraDevice) {
                    mCameraDevice = cameraDevice;
                    UniLogUtils.e("打开摄像头：获取到设备" + (mCameraDevice == null));
                    // 打开相机后开启预览
                    startPreview(true);
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice cameraDevice) {
                    // The device is closed here, but mCameraDevice keeps its reference.
                    cameraDevice.close();
                }

                @Override
                public void onError(@NonNull CameraDevice cameraDevice, int error) {
                    UniLogUtils.e("打开摄像头：未能获取到设备");
                    // 获取异常，未获取到设备
                    if (cameraDevice != null) {
                        cameraDevice.close();
                    }
                    mCameraDevice = null;
                }
            }, null);

            // 配置 MediaRecorder：音视频源、格式、编码器、位率、帧率、尺寸与输出文件
            // A recorder from an earlier open is stopped if it still records, then released.
            if (isRecording || isPaused) {
                stop();
            }
            releaseMediaRecorder();
            mMediaRecorder = new MediaRecorder();
            // Sources are set before the output format and the encoders after it, as MediaRecorder
            // requires; setOutputFile and prepare come last.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if(lensFacing != null && lensFacing == CameraMetadata.LENS_FACING_FRONT){
                // Only front cameras get an orientation hint; back-camera video carries none.
                mMediaRecorder.setOrientationHint(270);
            }
            bestSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),sizeLevel);
            // The local value shadows the field: with bitRate 1 and a 1920x1080 size the encoder
            // gets 2073600.
            int bitRate = this.bitRate * bestSize.getWidth() * bestSize.getHeight();
            mMediaRecorder.setVideoEncodingBitRate(bitRate); // 设置比特率
            mMediaRecorder.setVideoFrameRate(frameRate);
            LogUtils.e("插件设置帧率：" + frameRate +" : "+this.bitRate+"  横竖屏：" + isLandscape);
            //横屏时交换视频宽高
            if (isLandscape) {
                mMediaRecorder.setVideoSize(bestSize.getHeight(), bestSize.getWidth());
            } else {
                mMediaRecorder.setVideoSize(bestSize.getWidth(), bestSize.getHeight());
            }
            mMediaRecorder.setOutputFile(savePath);
            try {
                // A prepare failure is reported and the recorder stays unprepared, so start fails.
                mMediaRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                backData(2000, "录制准备失败：" + e.getMessage());
            }
            // Matches the preview buffer to the recording size so the preview and the recording
            // share one size.
            if (isLandscape) {
                mSurfaceHolder.setFixedSize(bestSize.getHeight(), bestSize.getWidth());
            } else {
                mSurfaceHolder.setFixedSize(bestSize.getWidth(), bestSize.getHeight());
            }
            backData(2000,"setFixedSize宽度："+bestSize.getWidth() + "  高度："+bestSize.getHeight());

        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    // 选择最佳的尺寸大小
    private Size chooseOptimalSize(Size[] choices, int level) {
        // 指定一个目标尺寸大小  - > 720p
        int targetWidth = defaultWidth;
        int targetHeight = defaultHeight;
        //指定最优尺寸，灵活设置
        if (level == 1) {
            targetWidth = 640;
            targetHeight = 360;
        } else if (level == 2) {
            targetWidth = 960;
            targetHeight = 540;
        } else if (level == 3) {
            targetWidth = 1280;
            targetHeight = 720;
        } else if (level == 4) {
            targetWidth = 1920;
            targetHeight = 1080;
        }


        // 选择与目标尺寸一致的尺寸，否则选择长宽都不小于目标的最小尺寸
        Size bestSize = null;
        int minHeight = Integer.MAX_VALUE;
        int minWidth = Integer.MAX_VALUE;

        for (Size choice : choices) {
            // An exact match with the target returns at once; otherwise the size is kept as a
            // candidate only if it covers the target and is smaller on both sides than the current
            // minimum.
            UniLogUtils.e("所有尺寸："+choice.getWidth()+":"+choice.getHeight()+"  "+choice.getWidth()/choice.getHeight());
            if (choice.getWidth() == targetWidth && choice.getHeight() == targetHeight) {
                bestSize = choice;
                UniLogUtils.e("1最佳尺寸"+minWidth+":"+minHeight);
                return bestSize;
            }else{
                // Example with target 1280x720 and choices 1920x1080, 1440x1080, 1600x900:
                // 1920x1080 is taken, 1440x1080 is skipped because its height is not below 1080,
                // and 1600x900 replaces it, giving 1600x900.
                if(choice.getWidth() >= targetWidth && choice.getHeight() >= targetHeight  && choice.getWidth() < minWidth  && choice.getHeight() < minHeight){
                    minHeight = choice.getHeight();
                    minWidth = choice.getWidth();
                }
            }
        }
        UniLogUtils.e("2最佳尺寸"+minWidth+":"+minHeight);
        // 没有不小于目标的尺寸时，选择最接近目标的尺寸
        bestSize = minWidth == Integer.MAX_VALUE ? VideoRecorderHelper.getBestPreviewSize(choices, targetWidth, targetHeight) : new Size(minWidth,minHeight);


        return bestSize;
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        UniLogUtils.e("视频录像周期：surfaceCreated");
        // Each time the surface is created the camera and recorder are set up again.
        openCamera();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        UniLogUtils.e("视频录像周期：surfaceChanged  宽高："+width+":"+height);
        backData(2000,"surfaceChanged = 宽度："+width+"  高度："+height);
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        UniLogUtils.e("视频录像周期：surfaceDestroyed");
        // Losing the surface stops any recording and releases the recorder, session, reader and
        // device.
        destroyPlugin();
    }

    /**
     * Safe to call from any thread, because the event is posted to the UI thread; savePath and
     * mImageFilePath are read when the posted task runs, not when backData is called.
     */
    public void backData(int statusChangeCode, final String message) {
        if (mUniSDKInstance.getContext() == null) {
            return;
        }
        Activity activity = (Activity) mUniSDKInstance.getContext();
        if (activity == null) {
            return;
        }
        // 在主线程中回调事件
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                Map<String, Object> res = new HashMap<>();
                res.put("code", statusChangeCode);
                res.put("message", message);
                res.put("videoPath", savePath);
                res.put("imagePath", mImageFilePath );
                res.put("timestamp", System.currentTimeMillis());
                res.put("describe", "示例公司-视频录制插件");
                params.put("detail", res);

                // The same payload is sent under both event names, so listeners of either name
                // receive every status.
                fireEvent("statusChange", params);
                fireEvent("status-change", params);
                UniLogUtils.e("数据打印：" + params);
            }
        });
    }

    // 获取JPEG图像的旋转角度
    private int getJpegOrientation() {
        // 获取设备方向
        int rotation =((Activity) mUniSDKInstance.getContext()).getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // 获取摄像头传感器方向
        try {
            CameraCharacteristics characteristics = getCameraManager().getCameraCharacteristics(mCameraDevice.getId());
            int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            // 计算最终的旋转角度
            return (sensorOrientation - degrees + 360) % 360;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            backData(2000, "无法获取JPEG旋转角度：" + e.getMessage());
            return 0;
        }
    }

    /**
     * Made by takePhoto and closed by the next takePhoto or by releaseCameraAndPreview;
     * startPreview adds its surface only when it exists and previewOnly is false.
     */
    ImageReader mImageReader;
    private File createImageFile() throws IOException {
        File storageDir = mUniSDKInstance.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, imageName +".jpg");
        // A name such as "../x" resolves outside the pictures directory and is rejected before any
        // path is recorded.
        if (!isInsideDir(storageDir, image)) {
            throw new IOException("图片名称无效：" + imageName);
        }
        mImageFilePath = image.getAbsolutePath() ;
        return image;
    }

    // 判断文件是否位于指定目录之内
    private boolean isInsideDir(File dir, File file) {
        try {
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            // The separator is appended so a sibling such as /data/files2/x does not match a base
            // of /data/files, and the directory itself is never counted as inside; a null dir is
            // replaced by the current directory, and any resolution error counts as outside.
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}

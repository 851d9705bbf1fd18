/*
 * Hosts a WebView that loads a page URL from the fragment arguments and answers the page's
 * requests through WebViewListener callbacks: URL interception, file choosing, camera and media
 * permission prompts, JS alerts and confirms, and progress and title updates. File uploads start
 * in onOpenFile, which stores the WebView's pending callback and then shows either a
 * camera/gallery chooser or a video recorder. onActivityResult then hands a Uri, or null, back to
 * the page and clears the callback. Every permission request goes through doRequestPermissions and
 * comes back as onPermissionsGranted or onPermissionsDenied, keyed by request code. The dialog
 * built in creatOptions must exist before a file chooser or permission result arrives, since those
 * paths use alertDialog without a null check.
 */
package com.telnorio.doctor.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telnorio.doctor.R;
import com.telnorio.doctor.VideoPlayManeger;
import com.telnorio.doctor.bean.StoreInfoBean;
import com.telnorio.doctor.net.NetWork;
import com.telnorio.doctor.permission.PermissionSupport;
import com.telnorio.doctor.permission.PermissionsContract;
import com.telnorio.doctor.utils.Escape;
import com.telnorio.doctor.utils.FileUtils;
import com.telnorio.doctor.utils.ImageUtils;
import com.telnorio.doctor.utils.MacUtil;
import com.telnorio.doctor.utils.SharedUtil;
import com.telnorio.doctor.utils.Utils;
import com.telnorio.doctor.webview.WebViewListener;
import com.telnorio.doctor.webview.WebViewSetup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.app.Activity.RESULT_OK;

public class WebViewFragment extends PermissionSupport implements WebViewListener, PermissionsContract.PermissionListener {

    /**
     * Pending file-chooser callback for the single-Uri form, set by onOpenFile when
     * isFileUploadForAndroid5 is false; every path that answers it sets it back to null so the
     * page is answered at most once.
     */
    private ValueCallback<Uri> valueCallback;
    /**
     * Pending file-chooser callback for the Uri-array form, with the same lifecycle as
     * valueCallback.
     */
    private ValueCallback<Uri[]> valueCallback2;

    /**
     * Camera/gallery chooser built once in creatOptions; its cancel listener answers any pending
     * callback with null.
     */
    private AlertDialog alertDialog;

    /**
     * Target file for the camera capture started under request code 1, read again in
     * onActivityResult to build the Uri returned to the page.
     */
    private File takeImageFile;
    /**
     * Request code for the storage permission asked before fetching store info in setCookie.
     */
    private static final int DOWNLOAN_CODE = 10;
    /**
     * Set true when an external activity was started for a URL or a download, and reset in
     * onResume.
     */
    private boolean isOpen;
    /**
     * Records whether the last intercepted URL was handed to another app (true) or loaded in the
     * WebView (false).
     */
    private boolean isOther;
    /**
     * Turned on when an intercepted URL contains the open-camera address; nothing here clears it,
     * so from then on every file chooser records video instead of showing the dialog.
     */
    private boolean videoFlag = false;
    private String callUrl;//拨打电话地址
    private TitleListener titleListener;
    private InterceptListener interceptListener;
    private ProgressListener progressListener;
    List<String> Urlpath = new ArrayList<>();

    /**
     * WebView media permission request awaiting the runtime permission result; it is granted or
     * denied in the H5_FACE_PERMISSION_QUEST_CAMERA branches.
     */
    PermissionRequest permissionRequest = null;
    PermissionRequest canceledPermissionRequest = null;

    /**
     * Request code for the runtime permissions asked on behalf of a page's PermissionRequest.
     */
    private static final int H5_FACE_PERMISSION_QUEST_CAMERA = 1025;
    /**
     * Stores the URL under the "loadUrl" argument key, which onActivityCreated reads to load the
     * first page; arguments survive fragment re-creation.
     */
    public static WebViewFragment newInstance(String url){
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("loadUrl",url);
        fragment.setArguments(bundle);

        return fragment;
    }
    /**
     * Creates the fragment with no arguments, so onActivityCreated loads no initial page.
     */
    public static WebViewFragment newInstance(){
        return new WebViewFragment();
    }


    /**
     * Dismisses the chooser dialog, then continues the action that asked for the permission: code
     * 1 opens the camera, 2 dials, DOWNLOAN_CODE fetches store info with the saved id and token,
     * and the page-permission code grants the WebView's pending request.
     */
    @Override
    public void onPermissionsGranted(int requestCode) {
        if (alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        switch (requestCode){
            case 1:
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent

                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Prefers DCIM/camera on external storage when present and falls back to the
                    // data directory; Utils.createFile then makes an IMG_-prefixed .jpg file
                    // inside it.
                    if (Utils.existSDCard())
                        takeImageFile = new File(Environment.getExternalStorageDirectory(), "/DCIM/camera/");
                    else
                        takeImageFile = Environment.getDataDirectory();
                    takeImageFile = Utils.createFile(takeImageFile, "IMG_", ".jpg");
                    // If no file could be created, the camera still starts, but without
                    // EXTRA_OUTPUT.
                    if (takeImageFile != null) {
                        Uri uri;
                        // Continue only if the File was successfully created
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                            uri = Uri.fromFile(takeImageFile);
                        } else {
                            /**
                             * 7.0 调用系统相机拍照不再允许使用Uri方式，应该替换为FileProvider
                             */
                            uri = FileProvider.getUriForFile(getContext(), Utils.getFileProviderName(getActivity()), takeImageFile);
                            //加入uri权限
                            List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    }
                    // The result returns to onActivityResult under code 1; when no camera app
                    // resolves, the cancel listener runs directly so the page's callback gets null
                    // instead of waiting.
                    startActivityForResult(takePictureIntent, 1);
                } else new ReOnCancelListener().onCancel(alertDialog);
                break;
            case 2:
                callPhone(callUrl);
                break;
            case DOWNLOAN_CODE:
                // Reads the id and token that setCookie saved; the defaults 0 and empty apply if
                // setCookie has not stored them.
                int storeId = SharedUtil.getInt(getActivity(), "storeId", 0);
                String token = SharedUtil.getString(getActivity(), "storeToken", "");
                NetWork.getPingBaoInfo(getActivity(), token, storeId);

                break;
            case H5_FACE_PERMISSION_QUEST_CAMERA:
            {
                /**
                 * 权限获取成功
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // Grants every resource the page asked for, not a subset.
                    permissionRequest.grant(permissionRequest.getResources());
                }

                break;
            }


        }
    }

    /**
     * Listeners are optional; each callback below checks for null before forwarding.
     */
    public void setTitleListener(TitleListener titleListener) {
        this.titleListener = titleListener;
    }

    public void setInterceptListener( InterceptListener interceptListener) {
        this.interceptListener = interceptListener;
    }

    public void setProgressListener( ProgressListener progressListener) {
        this.progressListener = progressListener;
    }


    /**
     * Any denial, whatever its code, also answers both pending file callbacks with null, so a page
     * waiting on a chooser is released.
     */
    @Override
    public void onPermissionsDenied(int requestCode) {
        if (alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        if (valueCallback2 != null) {
            valueCallback2.onReceiveValue(null);
            valueCallback2 = null;
        }
        if (valueCallback != null) {
            valueCallback.onReceiveValue(null);
            valueCallback = null;
        }
        switch (requestCode){
            case 1:
                Toast.makeText(getContext(),"您拒绝了打开相机权限",Toast.LENGTH_SHORT).show();
                //打开相机失败
                break;
            case 2:

                break;
            case DOWNLOAN_CODE:

                Toast.makeText(getContext(),"您拒绝了存储权限",Toast.LENGTH_SHORT).show();
                break;
            case H5_FACE_PERMISSION_QUEST_CAMERA:
            {
                // Refuses the page's pending request so it does not stay waiting; below Lollipop
                // the request is left untouched.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    permissionRequest.deny();
                Toast.makeText(getContext(),"您拒绝了认证所需的权限",Toast.LENGTH_SHORT).show();
                break;
            }

        }
    }

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = view.findViewById(R.id.webView);
        // Remote debugging of web contents is enabled only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        // Marks the view as live so getWebView returns it; cleared in onDestroyView.
        isViewInit = true;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Private app directory used as the geolocation database path.
        String path = getContext().getDir("database", Context.MODE_PRIVATE).getPath();
        // Registers this fragment as the listener for the WebView's callbacks and turns caching
        // off, so every page load goes to the network.
        WebViewSetup.builder()
                .setWebViewClient(this)
                .setLocationDbPath(path)
                .setCacheMode(WebSettings.LOAD_NO_CACHE)
                .build()
                .setupWebView(webView);
        // The chooser dialog must be built here, before any onOpenFile or permission result
        // touches alertDialog.
        creatOptions();
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key yields an empty string, which is still passed to loadUrl.
            String url = arguments.getString("loadUrl", "");
            webView.loadUrl(url);
        }
        // Exposes an object to page scripts under the name "demo": startPlay opens the video
        // player screen and getMacAddress returns the value from MacUtil. These methods are called
        // on a WebView background thread, not the UI thread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface     //要注意定义出来的方法必须加上@JavascriptInterface注解，方法在JS代码中调用的时候才可以被识别
            public void startPlay() {
                VideoPlayManeger.goPlayActivity();
            }

            @JavascriptInterface
            public String getMacAddress(){
                return MacUtil.getMac(getContext());
            }
        }, "demo");
    }

    /**
     * Item 0 (camera) asks for camera and storage permissions under code 1 and continues in
     * onPermissionsGranted; item 1 (album) opens the gallery picker under code 2. Cancelling the
     * dialog answers pending callbacks with null.
     */
    public void creatOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setOnCancelListener(new ReOnCancelListener());
        builder.setTitle("选择");
        builder.setItems(new String[]{"相机", "相册"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    doRequestPermissions(new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },1, WebViewFragment.this);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 2);
                }
            }
        });
        alertDialog = builder.create();
    }

    /**
     * Dispatches on request code: 2 is a gallery pick, 3 a video recording and 1 a camera photo.
     * Each branch hands one Uri to whichever callback is pending, preferring the array form, and
     * nulls that callback afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                Uri result = null;
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    result = uri;
                    if (uri != null) {
                        // A gallery content Uri is resolved to a file and replaced by the file Uri
                        // of its compressed copy; if no file can be resolved, the original content
                        // Uri is returned.
                        File fileFromMediaUri = ImageUtils.getFileFromMediaUri(getContext(), uri);
                        if (fileFromMediaUri != null){
                            result = Uri.fromFile(ImageUtils.compressTakePhone2File(fileFromMediaUri.getAbsolutePath()));
                        }
                    }
                }
                // A cancelled or empty pick answers nothing here; onResume, which runs after this
                // method, later releases the waiting callback with null.
                if (valueCallback2 != null && result != null) {
                    valueCallback2.onReceiveValue(new Uri[]{result});
                    valueCallback2 = null;
                }else if (valueCallback != null && result != null) {
                    valueCallback.onReceiveValue(result);
                    valueCallback = null;
                }
            }

        } else if (requestCode == 3) {
            // Nothing is waiting, so the recording result is dropped.
            if (valueCallback == null && valueCallback2 == null) {
                return;
            }
            Uri result = null;
            if (data != null && resultCode == RESULT_OK) {
                result = data.getData();
            }
            // With no Uri, one pending callback (the array form first) is answered with null and
            // cleared, so the blocks below reach only a callback that is still set.
            if (result == null) {
                if (valueCallback2 != null) {
                    valueCallback2.onReceiveValue(null);
                    valueCallback2 = null;
                } else {
                    valueCallback.onReceiveValue(null);
                    valueCallback = null;
                }
            }
            if (valueCallback2 != null) {
                if (resultCode == RESULT_OK) {
                    valueCallback2.onReceiveValue(new Uri[]{result});
                } else {
                    valueCallback2.onReceiveValue(null);
                }
                valueCallback2 = null;
            } else if (valueCallback != null) {
                if (resultCode == RESULT_OK) {
                    valueCallback.onReceiveValue(result);
                } else {
                    // On a non-OK result the single-Uri form gets Uri.EMPTY rather than null.
                    valueCallback.onReceiveValue(Uri.EMPTY);
                }
                valueCallback = null;
            }
        } else if (requestCode == 1) {
            // Uses the compressed copy when compression yields a file, else the original capture.
            // The media scanner broadcast makes the new file visible to the gallery before its Uri
            // goes to the page.
            if (resultCode == RESULT_OK && takeImageFile != null) {
                String path = takeImageFile.getAbsolutePath();
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = null;
                if(ImageUtils.compressTakePhone2File(path) == null)
                {
                    uri = Uri.fromFile(takeImageFile);
                }else {
                    uri = Uri.fromFile(ImageUtils.compressTakePhone2File(path));
                }

                intent.setData(uri);
                getContext().sendBroadcast(intent);
                if (valueCallback2 != null && uri != null) {
                    valueCallback2.onReceiveValue(new Uri[]{uri});
                    valueCallback2 = null;
                } else if (valueCallback != null && uri != null) {
                    valueCallback.onReceiveValue(uri);
                    valueCallback = null;
                }
            }
        }
    }
    @Override
    public void onResume() {
        // Runs after onActivityResult when returning from another activity, so a callback still
        // pending here was not answered and is released with null. On Lollipop and later only the
        // array form is checked, below it only the single form. Also resets isOpen.
        webView.onResume();
        super.onResume();
        isOpen = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if (valueCallback2 != null){
                valueCallback2.onReceiveValue(null);
                valueCallback2 = null;
            }
        }else {
            if (valueCallback != null) {
                valueCallback.onReceiveValue(null);
                valueCallback = null;
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    /**
     * Answers both callbacks with null so the page's file input is not left waiting;
     * onPermissionsGranted also invokes it directly when no camera app exists.
     */
    private class ReOnCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            if (valueCallback != null) {
                valueCallback.onReceiveValue(null);
                valueCallback = null;
            }
            if (valueCallback2 != null) {
                valueCallback2.onReceiveValue(null);
                valueCallback2 = null;
            }
        }
    }
    /**
     * True between onCreateView and onDestroyView, and gates getWebView.
     */
    private boolean isViewInit;

    @Override
    public void onDestroyView() {
        isViewInit = false;
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches both clients, loads an empty page and clears history before destroy, then drops
        // the reference so the null check skips a second teardown.
        if (webView != null) {
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.loadDataWithBaseURL(null, "","text/html", "utf-8",null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void setTitleView(String title) {
        // Only non-null titles are forwarded.
        if (titleListener != null && title != null) {
            titleListener.onLoadTitle(title);
        }
    }

    @Override
    public void loadUrl( WebView view , boolean isOnApp, String scheme, String originalUrl) {
        Log.i("result","拦截loadUrl: "+originalUrl);
        if (interceptListener != null) {
            interceptListener.interceptUrl(originalUrl);
        }
        // Appends platform and version parameters, e.g. ".../index.html?x=1" becomes
        // ".../index.html?x=1&plat=2&appversion=" plus the app version; setCookie then reads the
        // cookies stored for that extended URL.
        if (originalUrl.contains("index.html")){
             originalUrl = originalUrl +"&plat=2"+"&appversion="+ Utils.getAPPVersion(getContext());
             setCookie(originalUrl);
        }
        // Any URL containing the open-camera address switches file choosing to video recording.
        if (originalUrl.contains("https://www.doctoryan.cn/openCamera")) {
            videoFlag = true;
        }
        if (!isOnApp){
            isOther = true;
            Uri uri = Uri.parse(originalUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
                isOpen = true;
            } catch (ActivityNotFoundException e) {
                isOpen = false;
            }
        }else
        {
            isOther = false;
            view.loadUrl(originalUrl);
        }


    }

    @Override
    public void onDownload(String url) {
        Uri uri = Uri.parse(url);
        Intent load = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(load);
        isOpen = true;
    }

    /**
     * Opens the dialer with the number prefilled; ACTION_DIAL needs no call permission and does
     * not place the call.
     */
    private void callPhone(String phoneNum) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNum));
        startActivity(intent);
    }

    @Override
    public void onOpenFile(boolean isFileUploadForAndroid5, ValueCallback<Uri[]> filePathCallback, ValueCallback<Uri> uploadMsg) {
        if (isFileUploadForAndroid5){
            this.valueCallback2 = filePathCallback;
        }else {
            this.valueCallback = uploadMsg;
        }
        if (videoFlag) {
            recordVideo();
        } else {
            alertDialog.show();
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        this.permissionRequest = request;
        doRequestPermissions(
                new String[]{ Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO
                },
                H5_FACE_PERMISSION_QUEST_CAMERA,
                this);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        this.canceledPermissionRequest = request;
    }

    @Override
    public void onJsConfirm(String url, String message, final JsResult result) {
        // 构建一个Builder来显示网页中的对话框
        new android.app.AlertDialog.Builder(getContext()).setTitle("Confirm 对话框").setMessage(message)
                // 确定按钮的监听事件
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                // 取消按钮的监听事件
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setCancelable(false).show();
    }

    @Override
    public void onJsAlert(String url, String message, final JsResult result) {
        // 构建一个Builder来显示网页中的对话框
        new android.app.AlertDialog.Builder(getContext()).setTitle("JsAlert对话框").setMessage(message)
                // 确定按钮的监听事件
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setCancelable(false).show();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Forwarded only when a progress listener is set.
        if (progressListener != null) {
            progressListener.onProgressChanged(view,newProgress);
        }
    }


    /**
     * Reads the WebView cookie string for the URL, saves it under "cookies", then looks up
     * storeInfo and storeToken. When both exist, storeInfo is unescaped; "0" stops here, otherwise
     * it is parsed as JSON for the store id. The id and token are saved, then store info is
     * fetched; on M and later that waits for storage permission and continues under DOWNLOAN_CODE.
     * A missing storeInfo or token marks the user logged out.
     */
    public void setCookie(String url) {
        if(!TextUtils.isEmpty(url)){
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url);
            if (cookie != null && cookie.length() > 0){
                if (getActivity() != null)
                    SharedUtil.setString(getActivity(),"cookies",cookie);
            }
            // parseCookies returns an empty map for null, so a URL without cookies lands in the
            // logged-out branch.
            Map<String, String> cookies = parseCookies(cookie);
            String storeInfo = cookies.get("storeInfo");
            String storeToken = cookies.get("storeToken");
            if (storeInfo != null && storeInfo.length() > 0 && storeToken != null){
                String storeInfoJson = Escape.unescape(storeInfo).trim();
                Log.i("result","解码: "+storeInfoJson);
                if (storeInfoJson.equals("0")){
                    return;
                }
                Gson gson = new Gson();
                StoreInfoBean storeInfoBean = gson.fromJson(storeInfoJson, StoreInfoBean.class);
                int storeId = storeInfoBean.getStoreId();
                String token = Escape.unescape(storeToken).trim();
                SharedUtil.setInt(getActivity(),"storeId",storeId);
                SharedUtil.setString(getActivity(),"storeToken",token);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    doRequestPermissions(
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            }, DOWNLOAN_CODE, this);
                }else{
                    NetWork.getPingBaoInfo(getActivity(),token,storeId);
                }
            }else {
                SharedUtil.setBoolean(getActivity(),"isLogin",false);
            }
        }
    }


    /**
     * Splits on "; " and then on "="; a pair that does not give exactly two parts is dropped, so a
     * value containing "=" is lost. Example: "a=1; b=x=y; c" gives {a=1}. For duplicate names the
     * last value wins.
     */
    private Map<String, String> parseCookies(String cookie) {
        Map<String, String> map = new HashMap<>();
        // no cookies stored for the url yet
        if (cookie == null) {
            return map;
        }
        String[] pairs = cookie.split("; ");
        for (String pair : pairs) {
            String[] keyValue = pair.split("=");
            if (keyValue.length == 2) {
                map.put(keyValue[0], keyValue[1]);
            }
        }
        return map;
    }

    /**
     * Launches the video recorder with quality 1 and a front-camera extra; the output Uri follows
     * the same M cut-off as photos. The result returns under request code 3.
     */
    private void recordVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        Uri uri = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            uri = Uri.fromFile(FileUtils.getOutputMediaFile());
        } else {
            //注意此处 别掉了这行
            uri = FileProvider.getUriForFile(getContext(), Utils.getFileProviderName(getActivity()), FileUtils.getOutputMediaFile());
        }
        if (uri != null) {
            //设置录像文件保存路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
        startActivityForResult(intent, 3);
    }


    /**
     * Returns null once the view is destroyed, so callers must check for it.
     */
    public WebView getWebView() {
        return isViewInit ? webView : null;
    }
}

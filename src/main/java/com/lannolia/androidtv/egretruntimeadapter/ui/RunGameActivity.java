/*
 * Hosts the game engine in an activity: it lays a loading view over the content root, registers
 * named callbacks that the game script calls through externalInterface, and calls back into the
 * script with ad data, home-key events and payment results. MyHandler runs the splash sequence:
 * 1500 ms after creation the splash image gives way to the loading layout, and after the game
 * calls android_begin the overlay is removed no sooner than 5000 ms (splash build) or 3500 ms
 * (otherwise) after onCreate. Music state in bgMusicOn and bgMediaPlayer lets onPause stop the
 * music and onResume restart it. The home receiver is registered in onResume and unregistered in
 * onPause, and key events go to controlUtil with the playModel that the game sets.
 */
package com.lannolia.androidtv.egretruntimeadapter.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.lannolia.androidtv.egretruntimeadapter.BuildConfig;
import com.lannolia.androidtv.egretruntimeadapter.R;
import com.lannolia.androidtv.egretruntimeadapter.base.RuntimeBaseActivity;
import com.lannolia.androidtv.egretruntimeadapter.download.DownloadTask;
import com.lannolia.androidtv.egretruntimeadapter.download.Mission;
import com.lannolia.androidtv.egretruntimeadapter.download.exception.NormalError;
import com.lannolia.androidtv.egretruntimeadapter.entity.GameMessage;
import com.lannolia.androidtv.egretruntimeadapter.utils.ControlUtil;
import com.lannolia.androidtv.egretruntimeadapter.utils.Logger;
import com.lannolia.androidtv.egretruntimeadapter.utils.MetaDataUtils;
import com.lannolia.androidtv.egretruntimeadapter.utils.NetworkRequestsUtils;
import com.lannolia.androidtv.egretruntimeadapter.utils.PackageUtils;
import com.lannolia.androidtv.egretruntimeadapter.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.egret.egretframeworknative.engine.IGameExternalInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * externalInterface and engineStop are not declared here, so they come from RuntimeBaseActivity;
 * every callback below depends on them.
 */
public class RunGameActivity extends RuntimeBaseActivity {

    public static final String TAG = RunGameActivity.class.getSimpleName();
    private final static String PACKAGE_NAME = "RunGameActivity";
    /**广播*/
    private final static IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

    /**loadingview*/
    private ImageView loadingImageView;
    private View loadingView;
    private ViewGroup rootView;
    private ViewGroup.LayoutParams layoutParam;
    private MyHandler myHandler;
    private RelativeLayout myLoadingLayout;
    /**
     * Static, so all instances share one value, and each onCreate overwrites it; the android_begin
     * callback subtracts it from the current time to work out how much of the minimum loading time
     * is left.
     */
    private static long createLoadingTime = 0;
    private Context mContext;
    private ControlUtil controlUtil;

    /**渠道 以及广告数据*/
    private final String PARAMS_CHANNEL = "channel";
    /**
     * Serves both as the script callback name for ad data and as the preferences key under which
     * the last ad response is cached.
     */
    private final String AD_MESSAGE_ID = "advert";
    /**
     * Filled once in onCreate with the channel value and sent as the query parameters of every ad
     * request.
     */
    private Map<String,String> requestParams;

    /**游戏下载*/
    private GameMessage gameMessage;
    /**
     * Holds only the most recent download; each android_download call replaces it.
     */
    private DownloadTask downloadTask;

    /**游戏声音*/
    private MediaPlayer bgMediaPlayer;
    /**游戏是否打开了背景音乐*/
    private boolean bgMusicOn;

    /**游戏模式 1.单人 2.双人*/
    private int playModel = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mContext = this;
        // The loading view is added after super.onCreate, so it becomes the last child of the
        // content frame and draws above whatever is already there.
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Inflated with a null parent, so its size comes from layoutParam at addView, which
        // matches the parent in both directions.
        loadingView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.loading_ui,null);

        /**当贝图标与加载布局*/
        loadingImageView = loadingView.findViewById(R.id.loading_dangbei_img);
        myLoadingLayout = loadingView.findViewById(R.id.loading_layout);
        rootView.addView(loadingView,layoutParam);

        // Created on the main thread, so messages and posted runnables run on the main looper;
        // sendADData relies on this to reach the script from network callbacks.
        myHandler = new MyHandler(this);

        requestParams = new HashMap<>();
        // The channel is read from the application's manifest meta-data under the UMENG_CHANNEL
        // key.
        requestParams.put(PARAMS_CHANNEL, MetaDataUtils.getApplicationData(this,"UMENG_CHANNEL"));
        // With the splash enabled, the image shows first and the loading layout stays hidden until
        // ADVERTISE_STOP fires 1500 ms later; without it, the visibilities from the layout file
        // stand.
        if (BuildConfig.IS_NEED_SPLASH){
            loadingImageView.setVisibility(View.VISIBLE);
            myLoadingLayout.setVisibility(View.GONE);
            myHandler.sendEmptyMessageDelayed(MyHandler.ADVERTISE_STOP,1500);
        }
        createLoadingTime = System.currentTimeMillis();

        UMGameAgent.setDebugMode(true);
        UMGameAgent.init(mContext);

        // ControlUtil gets externalInterface so that key handling can call into the game script.
        controlUtil = new ControlUtil(externalInterface,this);

        externalInterface.addCallBack("android_openSound", new IGameExternalInterface.IGameExternalInterfaceCallBack() {
            /**
             * 播放声音
             */
            @Override
            public void callBack(String params) {
                Logger.d(TAG,"open music name ==> " + params );
                // Params come as "name,extra", and only the text before the first comma is
                // compared; for example "bgm,1" becomes "bgm". Setting bgMusicOn lets onResume
                // restore the music later.
                params = params.substring(0 ,params.indexOf(","));
                if(params.equals("bgm")){
                    bgMusicOn = true;
                    playBgMusic();
                }
            }
        });
        externalInterface.addCallBack("android_closeSound", new IGameExternalInterface.IGameExternalInterfaceCallBack() {
            /**
             * 关闭声音
             */
            @Override
            public void callBack(String params) {
                Logger.d(TAG,"close music name ==> " + params );
                // Unlike the open callback, the whole string is compared here, so only the exact
                // value "bgm" stops the music and clears bgMusicOn.
                if(params.equals("bgm")){
                    bgMusicOn = false;
                    stopBgMusic();
                }
            }
        });
        externalInterface.addCallBack("android_begin", new IGameExternalInterface.IGameExternalInterfaceCallBack() {
            @Override
            public void callBack(String params) {
                // Ad data is requested each time the game reports it has begun, before the overlay
                // timing is worked out.
                sendADData();
                if (BuildConfig.IS_NEED_SPLASH){
                    // Keeps the overlay up for at least 5000 ms after onCreate; for example, if
                    // the game begins 2000 ms after creation, START_LOADING is delayed by 5000 -
                    // 2000 = 3000 ms, and if more than 5000 ms have passed it is sent at once.
                    if (System.currentTimeMillis() - createLoadingTime > 5000){
                        myHandler.sendEmptyMessage(MyHandler.START_LOADING);
                    }else {
                        long intervalTime = System.currentTimeMillis() - createLoadingTime;
                        myHandler.sendEmptyMessageDelayed(MyHandler.START_LOADING,5000 - intervalTime);
                    }
                }else {
                    // Same rule with a 3500 ms minimum; a begin at 2000 ms waits another 1500 ms.
                    if (System.currentTimeMillis() - createLoadingTime > 3500){
                        myHandler.sendEmptyMessage(MyHandler.START_LOADING);
                    }else {
                        long intervalTime = System.currentTimeMillis() - createLoadingTime;
                        myHandler.sendEmptyMessageDelayed(MyHandler.START_LOADING,3500 - intervalTime);
                    }
                }
            }
        });

        externalInterface.addCallBack("android_download", new IGameExternalInterface.IGameExternalInterfaceCallBack() {
            /**
             * 下载
             */
            @Override
            public void callBack(String params) {
                Logger.d(TAG,"android_download ==> " + params);
                try {
                    // The params must be a JSON object with "url" and "packageName"; a missing key
                    // or bad JSON throws JSONException, which is only printed, and nothing is
                    // downloaded.
                    JSONObject jsonObject = new JSONObject(params);
                    gameMessage = new GameMessage();
                    gameMessage.setUrl(jsonObject.getString("url"));
                    gameMessage.setPackageName(jsonObject.getString("packageName"));

                    /**url是合法的*/
                    if(StringUtils.formatUrl(gameMessage.getUrl()) != null){
                        downloadAPK(gameMessage.getUrl(),gameMessage.getPackageName());
                    }else {
                        Toast toast = Toast.makeText(mContext, "应用下载URL不合法", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        externalInterface.addCallBack("android_quit", new IGameExternalInterface.IGameExternalInterfaceCallBack() {
            /**
             * 退出游戏
             */
            @Override
            public void callBack(String params) {
                // The engine is stopped before the activity finishes.
                engineStop();
                finish();
                Logger.d(TAG, "activity finish");
                onDestroy();
                Logger.d(TAG,"onDestory");
            }
        });
        /**
         * 游戏运行调试输出
         */
        externalInterface.addCallBack("android_game_debug", new IGameExternalInterface.IGameExternalInterfaceCallBack() {
            /**
             * 调试信息
             */
            @Override
            public void callBack(String params) {
                Logger.d(TAG, "debug message ==> " +params);
            }
        });

        externalInterface.addCallBack("level_analyze", new IGameExternalInterface.IGameExternalInterfaceCallBack() {
            /**
             * 统计关卡开始 失败 结束
             */
            @Override
            public void callBack(String params) {
                Logger.d(TAG,"umeng_level_analyze_msg ==> " + params);
                // Params are "level,status" split at the first comma; for example "3,finish" gives
                // level "3" and status "finish". A status other than finish, fail or start is
                // ignored.
                String levelStatus = params.substring(params.indexOf(",") + 1,params.length());
                String level = params.substring(0,params.indexOf(","));

                if(levelStatus.equals("finish")){
                    UMGameAgent.finishLevel(level);
                }else if(levelStatus.equals("fail")){
                    UMGameAgent.failLevel(level);
                }else if(levelStatus.equals("start")){
                    UMGameAgent.startLevel(level);
                }
            }
        });
        /**外部广告统计*/
        externalInterface.addCallBack("advertise_statists", new IGameExternalInterface.IGameExternalInterfaceCallBack() {
            @Override
            public void callBack(String params) {
                Logger.d(TAG,"advertise_statists ==> " + params);
                // Same first-comma split; for example "banner,show" records the action "show"
                // under the banner event. Models other than banner and recommend send no event.
                String advetiseModel = params.substring(0 ,params.indexOf(","));
                String controlAction = params.substring(params.indexOf(",") + 1,params.length());

                Map<String,String> eventMap = new HashMap<>();

                if(advetiseModel.equals("banner")){
                    /**底部广告统计*/
                    eventMap.put("banner_advertise_control", controlAction);
                    MobclickAgent.onEvent(mContext, "game_advertise_statists_banner", eventMap);
                }else if (advetiseModel.equals("recommend")){
                    /**推荐广告统计*/
                    eventMap.put("recommend_advertise_control", controlAction);
                    MobclickAgent.onEvent(mContext, "game_advertise_statists_recommend", eventMap);
                }
            }
        });

        externalInterface.addCallBack("game_analyze", new IGameExternalInterface.IGameExternalInterfaceCallBack() {
            @Override
            public void callBack(String params) {
                Logger.d(TAG,"umeng_game_analyze_msg ==> " + params);
                Map<String,String > eventMap = new HashMap<>();
                // A value that matches no case still sends the game_control_analyze event, but
                // with an empty map.
                switch (params){
                    case "game_start":// 游戏开始统计
                        eventMap.put("game_start","game_start");
                        break;
                    case "again_game_button_click_single": //结束界面 再来一局
                        eventMap.put("again_game_button_click", "single_condition");
                        break;
                    case "again_game_button_click_double": //结束界面 再来一局
                        eventMap.put("again_game_button_click", "double_condition");
                        break;
                    case "single_model_button_click": // 点击单机按钮
                        eventMap.put("game_model_button_click","single");
                        break;
                    case "double_model_button_click": // 点击双机按钮
                        eventMap.put("game_model_button_click","double");
                        break;
                    case "double_assist_model_button_click": // 右上角双击
                        eventMap.put("double_assist_model_button_click", "assist_model_button_click");
                        break;
                    case "p2_button_click": // 2号接管
                        eventMap.put("p2_button_click","p2_button_click");
                        break;
                }
                MobclickAgent.onEvent(mContext, "game_control_analyze", eventMap);
            }
        });

        externalInterface.addCallBack("game_play_model", new IGameExternalInterface.IGameExternalInterfaceCallBack() {
            @Override
            public void callBack(String params) {
                // Any value other than "double" counts as single play; playModel then changes how
                // onKeyDown and onKeyUp are handled.
                if(params.equals("double")){
                    Map<String,String> map = new HashMap<>();
                    map.put("play_model_value","double");
                    MobclickAgent.onEvent(mContext, "game_play_model", map);
                    playModel = 2;
                }else {
                    Map<String,String> map = new HashMap<>();
                    map.put("play_model_value","single");
                    MobclickAgent.onEvent(mContext,"game_play_model",map);
                    Logger.d(TAG,"play_single");
                    playModel = 1;
                }
            }
        });

        externalInterface.addCallBack("pay_operation_game", new IGameExternalInterface.IGameExternalInterfaceCallBack() {
            @Override
            public void callBack(String params) {
               // The event is recorded without details before the pay screen opens; the outcome is
               // reported separately in onActivityResult.
               UMGameAgent.onEvent(mContext,"pay_result_detail");

               payOperate();
            }
        });
    }

    /**
     * 广告数据请求 统计数据
     */
    private void sendADData(){
        NetworkRequestsUtils.sendGETRequest("http://adserver.example/advert", requestParams,
                new NetworkRequestsUtils.CallBack() {
                    @Override
                    public void onSuccessed(final String result) {
                        // The script call is posted through myHandler so it runs on the main
                        // looper, whatever thread the network callback arrives on.
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                externalInterface.call(AD_MESSAGE_ID,result);
                            }
                        });
                        /**将数据缓存*/
                        getPreferences(MODE_PRIVATE).edit().putString(AD_MESSAGE_ID,result).commit();
                    }

                    @Override
                    public void onFailured(int code) {
                        /**使用本地最新的缓存数据*/
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the script gets the last cached response, or an empty
                                // string if no request has ever succeeded.
                                externalInterface.call(AD_MESSAGE_ID,getPreferences(MODE_PRIVATE).getString(AD_MESSAGE_ID,""));
                            }
                        });
                    }
                });
    }

    /**建立游戏背景音乐*/
    private void playBgMusic(){
        // A stopped player cannot simply start again, so an existing player is reset to the idle
        // state, which allows setDataSource again; otherwise a new player is created.
        if(bgMediaPlayer!= null){
            bgMediaPlayer.reset();
        }else{
            bgMediaPlayer = new MediaPlayer();
        }

        AssetManager assetManager = getAssets();
        try {
            // openFd works only for assets stored uncompressed in the package; if it fails, the
            // IOException catch is reached and no music plays.
            AssetFileDescriptor assetFileDescriptor = assetManager.openFd("bgm.mp3");
            try {
                // The descriptor points into the package file, so the asset's offset and length
                // are passed. Closing it in the finally block is allowed once setDataSource has
                // returned.
                bgMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),assetFileDescriptor.getStartOffset(),assetFileDescriptor.getLength());
            } finally {
                assetFileDescriptor.close();
            }
            /**准备播放*/
            bgMediaPlayer.prepare();
            /**设置音量 左右各一半*/
            bgMediaPlayer.setVolume(0.5f,0.5f);
            /**开始播放*/
            bgMediaPlayer.start();
            /**循环播放*/
            bgMediaPlayer.setLooping(true);
        } catch (IOException e) {
            // A failure here leaves bgMusicOn as it was, so onResume will try playBgMusic again.
            e.printStackTrace();
        }
    }

    /**停止播放*/
    private void stopBgMusic(){
        // Stops only a playing player; the next playBgMusic resets it and prepares it again.
        if(bgMediaPlayer!=null && bgMediaPlayer.isPlaying()){
            bgMediaPlayer.stop();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Paired with the registration in onResume, so the receiver is registered only while the
        // activity is in the foreground.
        unregisterReceiver(homeWatcherReceiver);
        UMGameAgent.onPause(this);
        stopBgMusic();
    }

    @Override
    public void onResume(){
        super.onResume();
        /**home键广播接收*/
        registerReceiver(homeWatcherReceiver,homeFilter);
        UMGameAgent.onResume(this);
        // Music restarts only if the game turned it on and a player exists. It goes through
        // playBgMusic because a stopped player has to be prepared again.
        if(bgMusicOn && bgMediaPlayer!=null && !bgMediaPlayer.isPlaying()){
            playBgMusic();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release frees the native player, and clearing the field makes the null checks elsewhere
        // treat it as gone.
        if(bgMediaPlayer!=null){
            bgMediaPlayer.release();
            bgMediaPlayer = null;
        }
    }

    /**
     * Holds a direct reference to the activity and touches its views, so messages must be handled
     * on the main thread, where it was created.
     */
    private static class MyHandler extends Handler{

        public static final int ADVERTISE_STOP = 1;
        public static final int START_LOADING = 2;
        private RunGameActivity mContext;

        public MyHandler(RunGameActivity cotext){
            mContext = cotext;
        }

        @Override
        public void handleMessage(Message msg) {
            // ADVERTISE_STOP swaps the splash image for the loading layout, and START_LOADING
            // removes the whole overlay.
            switch (msg.what){
                case ADVERTISE_STOP:
                    mContext.loadingImageView.setVisibility(View.GONE);
                    mContext.myLoadingLayout.setVisibility(View.VISIBLE);
                    break;
                case START_LOADING:
                    mContext.removeLoadingView();
                    break;
            }
        }
    }

    private void removeLoadingView(){
        // The view is hidden first so it disappears at once, even before the layout pass.
        loadingView.setVisibility(View.INVISIBLE);
        // removeViewInLayout does not request a layout by itself, so the invalidate and
        // requestLayout calls below force the redraw and the new layout.
        rootView.removeViewInLayout(loadingView);
        rootView.invalidate();
        rootView.requestLayout();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Down and up events both go to the same method, which reads the action from the event; its
       // return value tells the system whether the key was consumed.
       return controlUtil.playControl(event,playModel);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
         return controlUtil.playControl(event,playModel);
    }

    private BroadcastReceiver homeWatcherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The system sends this broadcast with a "reason" extra; the home and recent-apps
            // reasons both send the same call to the script, and any other reason is ignored.
            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
                String reason = intent.getStringExtra("reason");
                if("homekey".equals(reason)){
                    /**点击home键*/
                    Logger.d("Pay", "home --> ");
                    externalInterface.call("key_code_home_down","1");
                }else if("recentapps".equals(reason)){
                    /**按了最近应用键*/
                    externalInterface.call("key_code_home_down","1");
                }
            }
        }
    };

    /**下载并安装apk*/
    private void downloadAPK(String url,String packageName){
        // If the package is already installed it is opened directly; otherwise the APK is
        // downloaded into the external cache directory.
        if(PackageUtils.whetherApkInstall(getApplicationContext(),packageName)){
            /**应用已经安装过 直接运行*/
            PackageUtils.openApp(getApplicationContext(),packageName);
        }else {
            downloadTask = new DownloadTask();
            /**下载应用并存储在外部缓存目录*/
            downloadTask.execute(new Mission(url, this.getExternalCacheDir(), new Mission.DownloadListener() {
                @Override
                public void onError(NormalError errorCause) {
                    Logger.d(TAG,"download_apk_onError ==> " + errorCause.toString());
                }

                @Override
                public void onPrepared(int size) {
                    Logger.d(TAG, "download_apk_onPrepared ==> " + size);
                }

                @Override
                public void onProgress(File todoFile, int totleSize, int downSize) {
                    Logger.d(TAG, "download_apk_onPregress ==> " + totleSize + "//" + downSize);
                    // Installation starts when a progress report's downloaded size equals the
                    // total size, which means the file is complete.
                    if(totleSize == downSize){
                        PackageUtils.installNormal(getApplicationContext(), todoFile.toString());
                    }
                }
            }));
        }
    }

    /**--------------------------------pay--------------------------------*/
    private void payOperate(){
        Intent intent = new Intent();
        // Request code 0 in startActivityForResult matches the check in onActivityResult; the pay
        // activity receives the "PID" extra.
        intent.setClass(this, DangBeiPayActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtra("PID","362");
        intent.putExtras(bundle);
        startActivityForResult(intent,0);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the pay request is handled. Bundle.getInt returns 0 for a missing
        // key, so a result without "back" matches neither case and nothing is sent.
        if (requestCode == 0){//0 是支付请求
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                Logger.d("Pay", "onActivityResult -->");
                Logger.d("Pay", "back --> " + bundle.getInt("back"));
                Logger.d("Pay", "Out_trade_no --> " + bundle.getInt("Out_trade_no"));

                // A value of 1 reports success and 2 reports failure, both to analytics and to the
                // script as a JSON string that starts with a tab; any other value does nothing.
                switch (bundle.getInt("back")) {
                    case 1:
                        Map<String,String> map_success = new HashMap<>();
                        map_success.put("isPay","true");
                        UMGameAgent.onEvent(mContext,"pay_result_detail",map_success);
                        externalInterface.call("pay_operation_android","\t{\"isPay\":\"true\"}");
                        break;
                    case 2:
                        Map<String, String> map_fail = new HashMap<>();
                        map_fail.put("isPay", "false");
                        UMGameAgent.onEvent(mContext, "pay_result_detail", map_fail);
                        externalInterface.call("pay_operation_android", "\t{\"isPay\":\"false\"}");
                        break;
                }
            }
        }
    }
}

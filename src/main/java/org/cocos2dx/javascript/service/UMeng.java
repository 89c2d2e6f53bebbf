/*
 * Forwards game analytics events to Umeng's MobclickAgent from static methods. init stores the
 * host context, both as the instance field returned by getContext and, cast to AppActivity, in the
 * static app field that every sender passes to MobclickAgent. The named game helpers first check
 * UMConfigure.isInit, then print a trace line and send a fixed event id, often with a one-entry
 * map. The generic onEvent, onEventObject, onEventValue and profile wrappers forward straight to
 * MobclickAgent without that check. The activity lifecycle overrides do nothing.
 */
package org.cocos2dx.javascript.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;

public class UMeng extends SDKClass {
    /**
     * Overwritten by each init call, so it refers to the most recently initialised instance.
     */
    static UMeng Instance;
    /**
     * Static and shared by every sender, so init must run before any event is sent; until then the
     * senders pass null as the context.
     */
    private static AppActivity app;
    final String UM_Channel = "Umeng";
    /**
     * Holds the same context as app but keeps its declared Context type, for getContext.
     */
    private Context mainActive = null;

    /**
     * Formats the array as "[a, b]", so {"a","b"} gives "[a, b]" and an empty array gives "[]". A
     * null array throws on args.length.
     */
    public static String arrayToString(String[] args) {
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        for (int i = 0; i < args.length; i++) {
            if (i == (args.length - 1)) {
                sb.append(args[i]);
            } else {
                sb.append(args[i]).append(", ");
            }
        }
        sb.append(']');
        return sb.toString();
    }


    static void enterGame(){
        // Returning early drops the event silently when the Umeng SDK has not finished
        // initialising, rather than sending it to an unready agent.
        boolean canRun = UMeng.isInit();
        if(!canRun) { return; }

        System.out.println("enterGame");
        MobclickAgent.onEvent(app, "enterGame");
    }

    static void failLevel(String lv){
        boolean canRun = UMeng.isInit();
        if(!canRun) { return; }

        System.out.println("failLevel");
        // All level events share the id "level" and differ only in the map key, so the key encodes
        // the phase; failLevel("3") sends {"lvFail": "3"}.
        HashMap<String, String> map=new HashMap<>();
        map.put("lvFail", lv);
        MobclickAgent.onEvent(app, "level", map);
    }

    static void finishLevel(String lv){
        boolean canRun = UMeng.isInit();
        if(!canRun) { return; }

        System.out.println("finishLevel");
        HashMap<String, String> map=new HashMap<>();
        map.put("lvEnd", lv);
        MobclickAgent.onEvent(app, "level", map);
    }

    static void finishTutorialLevel(String lv){
        boolean canRun = UMeng.isInit();
        if(!canRun) { return; }

        System.out.println("finishTutorialLevel");
        HashMap<String, String> map=new HashMap<>();
        map.put("tutorialLvEnd", lv);
        MobclickAgent.onEvent(app, "level", map);
    }

    /**
     * Returns a two-slot array of device id then MAC address; with a null context, or if either
     * lookup throws, the unfilled slots stay null rather than failing the call.
     */
    public static String[] getTestDeviceInfo(Context context){
        String[] devInfo = new String[2];
        if(context != null){
            try{
                String  device_id = DeviceConfig.getDeviceIdForGeneral(context);
                String  mac = DeviceConfig.getMac(context);
                devInfo[0] = device_id;
                devInfo[1] = mac;
            }catch (Exception e){

            }
        }
        return devInfo;
    }

    static void getvideoreward(){
        boolean canRun = UMeng.isInit();
        if(!canRun) { return; }

        System.out.println("getvideoreward");
        MobclickAgent.onEvent(app, "getVideoReward");
    }

    static void goldX3(){
        boolean canRun = UMeng.isInit();
        if(!canRun) { return; }

        System.out.println("goldX3");
        MobclickAgent.onEvent(app, "goldX3");
    }

    public static void initSDK() {
    }

    /**
     * Reads the SDK's static flag directly, so the result reflects Umeng's own initialisation
     * state, not anything set in this class.
     */
    public static Boolean isInit() {
        return UMConfigure.isInit;
    }

    static void itmes_use(String type, int num, float reduceNum){
        boolean canRun = UMeng.isInit();
        if(!canRun) { return; }

        System.out.println("itmes_use");
        // The map carries just the type string under the key "type", sent under the event id
        // "itmeUse".
        HashMap<String, String> map=new HashMap<>();
        map.put("type", type);
        MobclickAgent.onEvent(app, "itmeUse", map);
    }

    static void levels_replay(String lv){
        boolean canRun = UMeng.isInit();
        if(!canRun) { return; }

        // Unlike the level-start and level-end helpers, the trace line includes the level, for
        // example "levels_replay5" for lv "5".
        System.out.println("levels_replay" + lv);
        HashMap<String, String> map=new HashMap<>();
        map.put("lvReplay", lv);
        MobclickAgent.onEvent(app, "level", map);
    }

    static void levels_skip(String lv){
        boolean canRun = UMeng.isInit();
        if(!canRun) { return; }

        System.out.println("levels_skip" + lv);
        HashMap<String, String> map=new HashMap<>();
        map.put("lvSkip", lv);
        MobclickAgent.onEvent(app, "level", map);
    }

    /**
     * These generic wrappers skip the isInit gate, so callers must check readiness themselves
     * before using them.
     */
    public static void onEvent(String eventID) {
        MobclickAgent.onEvent(app, eventID);
    }

    public static void onEvent(String eventID, String label) {
        MobclickAgent.onEvent(app, eventID, label);
    }

    public static void onEvent(String eventID, HashMap map) {
        MobclickAgent.onEvent(app, eventID, map);
    }

    public static void onEventObject(String eventID, Map map) {
        MobclickAgent.onEventObject(app, eventID, map);
    }

    /**
     * du is forwarded as the event's numeric value alongside the attribute map.
     */
    public static void onEventValue(String eventID, HashMap map, int du) {
        MobclickAgent.onEventValue(app, eventID, map, du);
    }

    public static void onProfileSignIn(String ID) {
        MobclickAgent.onProfileSignIn(ID);
    }

    /**
     * The two-argument form passes both strings through to MobclickAgent unchanged, in the same
     * order.
     */
    public static void onProfileSignIn(String userID, String ID) {
        MobclickAgent.onProfileSignIn(userID, ID);
    }

    public static void onProfileSignOff() {
        MobclickAgent.onProfileSignOff();
    }

    static void skin_unlock(){
        boolean canRun = UMeng.isInit();
        if(!canRun) { return; }

        System.out.println("skin_unlock");
        MobclickAgent.onEvent(app, "skinUnlock");
    }

    static void startLevel(String lv){
        boolean canRun = UMeng.isInit();
        if(!canRun) { return; }

        System.out.println("startLevel");
        HashMap<String, String> map=new HashMap<>();
        // Paired with finishLevel and failLevel through the shared "level" id, with lvBegin
        // marking the start.
        map.put("lvBegin", lv);
        MobclickAgent.onEvent(app, "level", map);
    }

    static void startTutorialLevel(String lv){
        boolean canRun = UMeng.isInit();
        if(!canRun) { return; }
        
        System.out.println("startTutorialLevel");
        HashMap<String, String> map=new HashMap<>();
        map.put("tutorialLvBegin", lv);
        MobclickAgent.onEvent(app, "level", map);
    }

    @Override
    public Context getContext() {
        return mainActive;
    }

    @Override
    public void init(Context context){
        mainActive = context;
        // The cast throws ClassCastException if the host context is not an AppActivity; in that
        // case mainActive is already set but app and Instance are not.
        app = (AppActivity) context;
        Instance = this;
    }

    /**
     * The host lifecycle callbacks below are empty, so pausing, resuming or destroying the
     * activity sends nothing to Umeng from this class.
     */
    @Override
    public void setGLSurfaceView(GLSurfaceView glSurfaceView) {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }
}

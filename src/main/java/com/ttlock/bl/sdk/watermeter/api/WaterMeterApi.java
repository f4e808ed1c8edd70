/*
 * Runs each water meter operation as a loop between a command server and the Bluetooth device. A
 * public operation stores a ConnectParam in the connect manager singleton, sets commandUsage and a
 * first command of GET_RANDOM_KEY, then calls executeRequest, which posts the built parameters on
 * a pool thread and handles the reply on the main thread. A reply with a command string is written
 * to the device, and onDataReceived stores the device's answer and asks the server again with the
 * next command it named. The loop ends when a reply is finished, which fires the success callback,
 * or when any step fails. Only one exchange is tracked: starting another operation overwrites the
 * shared command fields.
 */
package com.ttlock.bl.sdk.watermeter.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ttlock.bl.sdk.base.BaseSDKApi;
import com.ttlock.bl.sdk.base.BaseScanManager;
import com.ttlock.bl.sdk.electricmeter.model.ElectricMeterRequestResult;
import com.ttlock.bl.sdk.entity.FirmwareInfo;
import com.ttlock.bl.sdk.net.OkHttpRequest;
import com.ttlock.bl.sdk.service.ThreadPool;
import com.ttlock.bl.sdk.util.DigitUtil;
import com.ttlock.bl.sdk.util.GsonUtil;
import com.ttlock.bl.sdk.watermeter.callback.AddCallback;
import com.ttlock.bl.sdk.watermeter.callback.ClearRemainingWaterCallback;
import com.ttlock.bl.sdk.watermeter.callback.DeleteCallback;
import com.ttlock.bl.sdk.watermeter.callback.EnterUpgradeModeCallback;
import com.ttlock.bl.sdk.watermeter.callback.GetFeatureValueCallback;
import com.ttlock.bl.sdk.watermeter.callback.ReadDataCallback;
import com.ttlock.bl.sdk.watermeter.callback.RechargeCallback;
import com.ttlock.bl.sdk.watermeter.callback.ScanWaterMeterCallback;
import com.ttlock.bl.sdk.watermeter.callback.SetRemainingWaterCallback;
import com.ttlock.bl.sdk.watermeter.callback.SetTotalUsageCallback;
import com.ttlock.bl.sdk.watermeter.callback.SetWaterOnOffCallback;
import com.ttlock.bl.sdk.watermeter.callback.SetWorkModeCallback;
import com.ttlock.bl.sdk.watermeter.callback.WaterMeterCallback;
import com.ttlock.bl.sdk.watermeter.model.ConnectParam;
import com.ttlock.bl.sdk.watermeter.model.WaterMeterError;

import java.util.HashMap;
import java.util.Map;

class WaterMeterApi extends BaseSDKApi {

    private String clientId;
    private String accessToken;
    private String executeCommandUrl;
    /**
     * Every server reply is handled through this main-looper handler, so callbacks and the state
     * changes that follow run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Latest hex replies from the device, forwarded to the server on the next request of the same
     * exchange and cleared when the exchange ends.
     */
    private String randomResponse;
    /**
     * Holds the device's reply to any command other than GET_RANDOM_KEY, sent to the server as
     * executeResponse.
     */
    private String executeResponse;
    /**
     * Last server reply that asked for a device command; sendCommand reads its command string and
     * onDataReceived reads the next command and usage from it, so it must be set before the device
     * answers.
     */
    private ElectricMeterRequestResult requestResult;

    /**
     * Picks which extra fields buildRequestParams adds; it must be non-null when a request is
     * built, since a switch on a null String throws NullPointerException.
     */
    private String commandUsage;
    private String command;

    WaterMeterApi() {
        // Default endpoint, replaced by setRequestConfig.
        executeCommandUrl = "https://servlet.meter-service.example/waterMeterCommand/executeCommand";
    }

    /**
     * clientId and accessToken stay null until this is called, and are put into every request as
     * they stand.
     */
    public void setRequestConfig(String url, String clientId, String accessToken) {
        this.executeCommandUrl = url;
        this.clientId = clientId;
        this.accessToken = accessToken;
    }

    public void startScan(ScanWaterMeterCallback scanWaterMeterCallback) {

        // Hands a fixed service UUID to the shared scan manager, which reports found devices to
        // the given callback.
        BaseScanManager.getInstance().startScan("00001411-0000-1000-8000-00805f9b34fb", scanWaterMeterCallback);
    }

    public void stopScan() {
        BaseScanManager.getInstance().stopScan();
    }

    /**
     * The whole map is kept and later merged into the bind request; mac is copied out only when it
     * is a non-empty string, and a non-CharSequence value for mac makes the cast throw
     * ClassCastException.
     */
    public void batchBind(Map params) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setParams(params);
        if (params != null && !TextUtils.isEmpty((CharSequence) params.get("mac"))) {
            connectParam.setMac((String) params.get("mac"));
        }
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);

        commandUsage = "BATCH_BIND";
        command = "GET_RANDOM_KEY";
        executeRequest();
    }

    /**
     * Leaves the raw params map null, so buildRequestParams takes the branch that sends name as
     * number and derives price from payMode.
     */
    public void batchBindWithPayMode(String name, String mac, int payMode, double price) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setName(name);
        connectParam.setMac(mac);
        connectParam.setPayMode(payMode);
        connectParam.setPrice(price);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);

        commandUsage = "BATCH_BIND";
        command = "GET_RANDOM_KEY";
        executeRequest();
    }

    /**
     * Only payMode 1 sends a price: payMode 1 with price 2.5 sends payMode "1" and price "2.5",
     * while payMode 0 sends payMode "0" alone.
     */
    public void updatePayMode(String mac, int payMode, double price) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setPayMode(payMode);
        connectParam.setPrice(price);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);

        commandUsage = "UPDATE_PAY_MODE";
        command = "GET_RANDOM_KEY";
        executeRequest();
    }

    public void queryState(String mac) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);

        commandUsage = "QUERY_STATE";
        command = "GET_RANDOM_KEY";
        executeRequest();
    }

    public void startUpgradeMeter(String mac) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);

        commandUsage = "UPGRADE_METER";
        command = "GET_RANDOM_KEY";
        executeRequest();
    }

    /**
     * The value goes out as totalM3 in Java's double text form, so 12 becomes "12.0".
     */
    public void setTotalUsage(String mac, double totalUsage) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setTotalUsage(totalUsage);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);

        commandUsage = "SET_TOTAL_M3";
        command = "GET_RANDOM_KEY";
        executeRequest();
    }

    public void setPowerOn(String mac, boolean isPowerOn) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setPowerOn(isPowerOn);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);

        commandUsage = "SET_ON_OFF";
        command = "GET_RANDOM_KEY";
        executeRequest();
    }

    /**
     * The string is passed to the server as remainderM3 without conversion.
     */
    public void setRemainderM3(String mac, String remainderM3) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setRemainderM3(remainderM3);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);

        commandUsage = "SET_REMAINDER_M3";
        command = "GET_RANDOM_KEY";
        executeRequest();
    }

    public void queryFeatureValue(String mac) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);

        commandUsage = "QUERY_FEATURE_VALUE";
        command = "GET_RANDOM_KEY";
        executeRequest();
    }

    public void clearMeter(String mac) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);

        commandUsage = "CLEAR_METER";
        command = "GET_RANDOM_KEY";
        executeRequest();
    }

    /**
     * rechargeM3 is always sent, while rechargeAmount is dropped when DigitUtil.isZero reports it
     * as zero.
     */
    public void recharge(String mac, double rechargeAmount, double rechargeM3) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setChargeAmount(rechargeAmount);
        connectParam.setRechargeM3(rechargeM3);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);

        commandUsage = "RECHARGE";
        command = "GET_RANDOM_KEY";
        executeRequest();
    }

    /**
     * Sends only the common fields, since BATCH_UN_BIND has no case in buildRequestParams.
     */
    public void batchUnbind(String mac) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);

        commandUsage = "BATCH_UN_BIND";
        command = "GET_RANDOM_KEY";
        executeRequest();
    }

    /**
     * Runs on the pool thread for every step, so each request reflects the current command, usage
     * and stored device replies.
     */
    private Map buildRequestParams() {
        Map<String, String> params = new HashMap();
        // Current epoch milliseconds, taken fresh for each step.
        params.put("date", String.valueOf(System.currentTimeMillis()));
        params.put("clientId", clientId);
        params.put("accessToken", accessToken);
        params.put("mac", WaterMeterConnectManager.getInstance().getConnectParam().getMac());
        params.put("command", command);
        params.put("commandUsage", commandUsage);
        // Device replies from earlier steps of the same exchange ride along until clearResponses
        // empties them.
        if (!TextUtils.isEmpty(randomResponse)) {
            params.put("randomResponse", randomResponse);
        }
        if (!TextUtils.isEmpty(executeResponse)) {
            params.put("executeResponse", executeResponse);
        }
        switch (commandUsage) {
            case "BATCH_BIND":
                if (WaterMeterConnectManager.getInstance().getConnectParam().getParams() != null) {
                    // putAll runs after the common keys, so a caller's map entry named mac,
                    // command or date replaces the value set above.
                    params.putAll(WaterMeterConnectManager.getInstance().getConnectParam().getParams());
                } else {
                    String number = WaterMeterConnectManager.getInstance().getConnectParam().getName();
                    if (!TextUtils.isEmpty(number)) {
                        params.put("number", number);
                    }
                    int payMode = WaterMeterConnectManager.getInstance().getConnectParam().getPayMode();
                    if (payMode == 1) {
                        params.put("price", String.valueOf(WaterMeterConnectManager.getInstance().getConnectParam().getPrice()));
                    }
                    params.put("payMode", String.valueOf(payMode));
                }

                // Firmware details are sent only when the GATT helper already holds them when this
                // step is built.
                FirmwareInfo firmwareInfo = WaterGattCallbackHelper.getInstance().getFirmwareInfo();
                if (firmwareInfo != null) {
                    params.put("modelNum", firmwareInfo.getModelNum());
                    params.put("hardwareRevision", firmwareInfo.getHardwareRevision());
                    params.put("firmwareRevision", firmwareInfo.getFirmwareRevision());
                }
                params.put("timezoneRawOffSet", String.valueOf(DigitUtil.getTimezoneOffset()));
                break;

            case "UPDATE_PAY_MODE":
                int payMode = WaterMeterConnectManager.getInstance().getConnectParam().getPayMode();
                if (payMode == 1) {
                    params.put("price", String.valueOf(WaterMeterConnectManager.getInstance().getConnectParam().getPrice()));
                }
                params.put("payMode", String.valueOf(payMode));
                break;

            case "SET_REMAINDER_M3":
                params.put("remainderM3", WaterMeterConnectManager.getInstance().getConnectParam().getRemainderM3());
                break;
            case "SET_ON_OFF":
                params.put("onOff", String.valueOf(WaterMeterConnectManager.getInstance().getConnectParam().isPowerOn() ? 1 : 0));
                break;
            case "SET_TOTAL_M3":
                params.put("totalM3", String.valueOf(WaterMeterConnectManager.getInstance().getConnectParam().getTotalUsage()));
                break;

            case "RECHARGE":
                double chargeAmount = WaterMeterConnectManager.getInstance().getConnectParam().getChargeAmount();
                // A zero amount leaves rechargeAmount out of the request rather than sending
                // "0.0".
                if (!DigitUtil.isZero(chargeAmount)) {
                    params.put("rechargeAmount", String.valueOf(chargeAmount));
                }
                params.put("rechargeM3", String.valueOf(WaterMeterConnectManager.getInstance().getConnectParam().getRechargeM3()));
                break;
        }

        return params;
    }

    public String sendRequest(Map params) {
        // Returns the response body; executeRequest treats a null or empty result as a network
        // error.
        return OkHttpRequest.sendPost(executeCommandUrl, params);
    }

    private void executeRequest() {
        // The network call stays off the main thread, and its result is handed back to the main
        // handler.
        ThreadPool.getThreadPool().execute(() -> {

            Map params = buildRequestParams();
            String response = sendRequest(params);

            mainHandler.post(() -> {

                // TextUtils.isEmpty covers both null and "", so either ends the exchange with
                // NET_ERROR.
                if (TextUtils.isEmpty(response)) {
                    notifyFail(WaterMeterError.NET_ERROR);
                    return;
                }

                // This local result only reaches the field when handleResult stores it.
                ElectricMeterRequestResult requestResult = GsonUtil.toObject(response, ElectricMeterRequestResult.class);
                WaterMeterError waterMeterError = WaterMeterError.REQUEST_ERROR;
                if (requestResult == null) {
                    // Subcode, message and description are set explicitly because the error comes
                    // from a static field and may still carry values from an earlier failure.
                    waterMeterError.setSubCode(0);
                    waterMeterError.setErrorMsg(null);
                    waterMeterError.setDescription(null);
                    notifyFail(waterMeterError);
                } else if (requestResult.isFinish()) {
                    onCommandSuccess();
                } else if (requestResult.isSuccess()) {
                    handleResult(requestResult);
                } else {
                    // Failure details come from the meter code, English message and detail info of
                    // the reply.
                    waterMeterError.setSubCode(requestResult.getMeterCode());
                    waterMeterError.setErrorMsg(requestResult.getMeterMsgEn());
                    waterMeterError.setDescription(requestResult.getMeterDetailInfo());
                    notifyFail(waterMeterError);
                }
            });
        });
    }

    /**
     * Stores the reply before sending, since sendCommand and onDataReceived both read the field.
     */
    private void handleResult(ElectricMeterRequestResult requestResult) {
        // Stores the reply before sending, since sendCommand and onDataReceived both read the
        // field.
        this.requestResult = requestResult;
        String mac = WaterMeterConnectManager.getInstance().getConnectParam().getMac();
        // When the meter is not connected and the callback manager says not to connect, nothing is
        // sent and no callback fires here.
        if (WaterMeterConnectManager.getInstance().isConnected(mac)) {
            sendCommand();
        } else {
            if (WaterMeterCallbackManager.getInstance().shouldConnect()) {
                WaterMeterConnectManager.getInstance().connect(mac);
            }
        }
    }


    public void sendCommand() {
        // Converts the server's hex command string to bytes; requestResult must already be set or
        // this throws NullPointerException.
        byte[] data = DigitUtil.hexString2ByteArray(requestResult.getCommandStr());
        WaterGattCallbackHelper.getInstance().sendCommand(data);
    }

    /**
     * Records the device's answer in the field that matches the command just sent, then moves to
     * the server's next step.
     */
    public void onDataReceived(byte[] receivedData) {
        // device response as hex, terminated with CRLF
        String responseHex = DigitUtil.byteArrayToUpperHexString(receivedData) + "0D0A";
        // Only the random-key step fills randomResponse; every other command's answer goes to
        // executeResponse and replaces the one before.
        switch (command) {
            case "GET_RANDOM_KEY":
                randomResponse = responseHex;
                break;

            default:
                executeResponse = responseHex;
                break;
        }

        // The server's earlier reply decides the next command and usage, so the loop runs until a
        // reply is finished or a step fails.
        command = requestResult.getNextCommand();
        commandUsage = requestResult.getNextCommandUsage();
        executeRequest();
    }

    private void onCommandSuccess() {
        // The action type selects which callback interface the stored callback is cast to; a
        // callback of another type throws ClassCastException.
        int actionType = WaterMeterCallbackManager.getInstance().getActionType();
        WaterMeterCallback callback = WaterMeterCallbackManager.getInstance().getCallback();
        switch (actionType) {
            // Only the add case passes data back, the firmware info read during the exchange.
            case 1:
                ((AddCallback) callback).onAddSuccess(WaterGattCallbackHelper.getInstance().getFirmwareInfo());
                break;
            case 2:
                ((DeleteCallback) callback).onDeleteSuccess();
                break;
            case 3:
                ((SetWorkModeCallback) callback).onSetWorkModeSuccess();
                break;
            case 4:
                ((SetTotalUsageCallback) callback).onSetSuccess();
                break;
            case 5:
                ((SetWaterOnOffCallback) callback).onSetSuccess();
                break;
            case 6:
                ((ClearRemainingWaterCallback) callback).onClearSuccess();
                break;
            case 7:
                ((ReadDataCallback) callback).onReadSuccess();
                break;
            case 8:
                ((EnterUpgradeModeCallback) callback).onEnterUpgradeModeSuccess();
                break;
            case 9:
                ((GetFeatureValueCallback) callback).onGetFeatureValueSuccess();
                break;
            case 10:
                ((RechargeCallback) callback).onRechargeSuccess();
                break;
            case 12:
                ((SetRemainingWaterCallback) callback).onSetSuccess();
                break;
        }

        clearResponses();
    }

    private void notifyFail(WaterMeterError error) {

        WaterMeterCallback callback = WaterMeterCallbackManager.getInstance().getCallback();
        // A null callback is skipped, and the stored replies are cleared either way.
        if (callback != null) callback.onFail(error);
        clearResponses();
    }

    private void clearResponses() {
        // Resets only the device replies; command, commandUsage and requestResult stay until the
        // next operation or step sets them.
        randomResponse = executeResponse = null;
    }
}

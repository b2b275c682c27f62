/*
 * Holds shared constants: a fixed log tag, two result keys, message codes for exchanges with the
 * client, and callback codes for card and wallet operations.
 */
package com.unionpay.blepayservice;

public class TConstant {

	/**
	 * A fixed tag, separate from the class-name tags that the service classes build for
	 * themselves.
	 */
	public static final String TAG = "BLETEST";

	/**
	 * result结果表示
	 */
	public static final String KEY_RESULT = "result";

	/**
	 * 错误码结果表示
	 */
	public static final String KEY_ERROR_CODE = "errorCode";

	/**
	 * 与客户端进行交互结果
	 */
	public final static int MSG_RESULT = 0x0000; // 返回结果

	/**
	 * Message codes run from 0 to 3 and callback codes from 1000 to 1029, so a single int can
	 * carry either kind without overlap.
	 */
	public final static int MSG_ERROR = 0x0001; // 错误信息

	/**
	 * Progress message code, value 2, between the error and dismiss codes.
	 */
	public final static int MSG_PROGRESS = 0x0002;

	public final static int MSG_DISMISS_DIALOG = 0x0003; // 取消DIALOG


	/**
	 * Callback codes run consecutively from 1000 to 1029 with no repeats, one for each operation
	 * named in its note.
	 */
	public final static int CALLBACK_INIT = 1000; // 初始化服务
	public final static int CALLBACK_GET_ASSOCIATEDAPP = 1001; //获取关联应用信息
	public final static int CALLBACK_GET_TRANSELEMENTS = 1002; // 获取交易要素
    public final static int CALLBACK_GET_SMSAUTHCODE = 1003; // 获取短信验证码
    public final static int CALLBACK_GET_ACCOUNTINFO = 1004; // 获取账户信息
    public final static int CALLBACK_GET_ACCOUNTBALANCE = 1005; // 获取账户余额
	public final static int CALLBACK_APP_DOWNLOADAPPLY = 1006; // 卡状态通知，申请下载卡APP
	public final static int CALLBACK_APP_DOWNLOAD = 1007; // 卡APP数据下载
    public final static int CALLBACK_APP_DELETE = 1008; // 卡状态通知下载APP删除
    public final static int CALLBACK_APP_LIST = 1009; // 获取卡上已发放的APP列表
	public final static int CALLBACK_APP_DETAIL = 1010; // 获取该安全片上某个安全域的应用详情
	public final static int CALLBACK_OPEN_CHANNEL = 1011; // 打开卡应用通道
	public final static int CALLBACK_SEND_APDU = 1012; // 发送卡指令
	public final static int CALLBACK_CLOSE_CHANNEL = 1013; // 关闭卡应用通道
	public final static int CALLBACK_GET_SEAPP_LIST = 1014; // 上送并返回充值应用列表名称信息与应用编号信息
	public final static int CALLBACK_GET_DEFAULT_CARD = 1015; // 获取设置的默认支付应用
	public final static int CALLBACK_SET_DEFAULT_CARD = 1016; // 设置默认支付应用
	public final static int CALLBACK_GET_TRANSRECORD = 1017; // 获取对应交易要素的应用在SE交易记录
	public final static int CALLBACK_ECASH_TOPUP = 1018; // 电子现金充值终端流程
	public final static int CALLBACK_GET_SE_ID = 1019; // 获取设备SEID
	public final static int CALLBACK_GET_PUBKEY = 1020; // 获取公钥
	/**
	 * 1021 is the session-key exchange with the SE, while 1027 below is the terminal's own
	 * key-exchange request.
	 */
	public final static int CALLBACK_EXCHANGE_KEY = 1021; // 与SE协商会话密钥
	public final static int CALLBACK_APP_DATA_UPDATE = 1022; // 卡APP数据更新
	public final static int CALLBACK_ENCRYPTDATA = 1023; // 加解密验签操作
	public final static int CALLBACK_GET_CARDINFO = 1024; // 获取卡信息
	public final static int CALLBACK_HIDE_APP_APPLY = 1025; // 卡隐藏通知
	public final static int CALLBACK_GET_APP_STATUS = 1026; // 获取卡APP状态
	public final static int CALLBACK_BLE_KEY_EXCHANGE = 1027; //终端申请密钥协商
	public final static int CALLBACK_OPEN_CARD_APPLY_ACTIVITY = 1028;  // 跳转领卡界面
	/**
	 * Last code in the run, so a new callback would take 1030 to keep the values unique.
	 */
	public final static int CALLBACK_OPEN_CARD_DETAIL_ACTIVITY = 1029; //跳转领卡领情信息
}

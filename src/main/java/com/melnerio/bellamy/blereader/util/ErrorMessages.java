/*
 * Turns a numeric error code into a readable Chinese description built from three lookup tables.
 * describe takes the part of the message before the first colon and slices it by position: five
 * digits for the result, one digit for the client, and the rest for the status. Each slice goes to
 * its own private switch lookup, and the three texts are joined with single spaces. A code that a
 * table does not know yields an empty string, so the output keeps both spaces but has a blank
 * part.
 */
package com.melnerio.bellamy.blereader.util;

public class ErrorMessages {

    /**
     * The code before the first colon must be at least six characters long; a shorter one,
     * including an empty message, makes substring throw StringIndexOutOfBoundsException.
     */
    public static String describe(String msg) {
        String descripError = "";
        // The regex "[:]" matches a literal colon; with no colon present the whole message is
        // taken as the code.
        String errorCode = msg.split("[:]")[0];
        // Worked example: for "1000210003:detail" the code is "1000210003", so "10002" gives
        // 获取公钥失败, "1" gives TSM客户端 and "0003" gives 没有权限, returned as those three joined by
        // spaces.
        descripError = descripError.concat(getResultMessage(errorCode.substring(0, 5))).concat(" ").concat(getClientName(errorCode.substring(5, 6))).concat(" ").concat(getStatusMessage(errorCode.substring(6)));
        return descripError;
    }

    //状态
    private static String getStatusMessage(String errorCode) {
        String descripError = "";
        // Matches the whole tail after the sixth character, so only an exact four-digit value hits
        // a case; a tail such as "003" or "00031" falls to the default and returns an empty
        // string.
        switch (errorCode) {
            case "0000":
                descripError = "默认错误";
                break;
            case "0001":
                descripError = "网络错误";
                break;
            case "0002":
                descripError = "主机未知";
                break;
            case "0003":
                descripError = "没有权限";
                break;
            case "0004":
                descripError = "不支持";
                break;
            case "0005":
                descripError = "SKMS没有安装";
                break;
            case "0006":
                descripError = "SKMS需要更新";
                break;
            case "0007":
                descripError = "SKMS必须更新";
                break;
            case "0008":
                descripError = "SKMS代理错误";
                break;
            case "0009":
                descripError = "NDC不支持";
                break;
            case "0010":
                descripError = "安全域服务连接";
                break;
            case "0011":
                descripError = "交换APDU";
                break;
            case "0012":
                descripError = "安全域繁忙";
                break;
            case "0013":
                descripError = "频道不合法";
                break;
            case "0014":
                descripError = "频道未获取";
                break;
            case "0015":
                descripError = "签名错误";
                break;
            // Returns the same text as 0000, so the description alone does not tell these two
            // status codes apart.
            case "0016":
                descripError = "默认错误";
                break;
            case "0017":
                descripError = "圈存失败";
                break;
            case "0018":
                descripError = "圈存取消";
                break;
            // Shares its text with result code 10031, so the same words can appear in both the
            // result and the status part.
            case "0019":
                descripError = "根据spay获取卡信息错误";
                break;
            case "0020":
                descripError = "取消spay获取卡信息";
                break;
            case "0021":
                descripError = "初始化spay空异常";
                break;
            case "0022":
                descripError = "初始化spay不支持异常";
                break;
            case "0023":
                descripError = "初始化spay失败";
                break;
            case "0024":
                descripError = "未设置默认卡";
                break;
            default:
                break;
        }
        return descripError;
    }

    //app标识
    private static String getClientName(String s) {
        String descripError = "";
        // Only a single "0" or "1" is recognized; any other character leaves the client part of
        // the description empty.
        switch (s) {
            case "0":
                descripError = "ADDON插件";
                break;
            case "1":
                descripError = "TSM客户端";
                break;
            default:
                break;
        }
        return descripError;
    }


    //结果
    private static String getResultMessage(String s) {
        String descripError = "";
        // Covers 10000 to 10032 one by one; the input is always exactly five characters because
        // describe slices it that way. Code 10000 maps to a success text, so a description can
        // read as success followed by a client and a status.
        switch (s) {
            case "10000":
                descripError = "成功";
                break;
            case "10001":
                descripError = "初始化失败";
                break;
            case "10002":
                descripError = "获取公钥失败";
                break;
            case "10003":
                descripError = "交换密钥失败";
                break;
            case "10004":
                descripError = "加密数据失败";
                break;
            case "10005":
                descripError = "获取安全域ID失败";
                break;
            case "10006":
                descripError = "获取支持应用失败";
                break;
            case "10007":
                descripError = "获取已经下载到安全域的应用列表失败";
                break;
            case "10008":
                descripError = "获取应用列表失败";
                break;
            case "10009":
                descripError = "获取应用状态失败";
                break;
            case "10010":
                descripError = "获取应用详情失败";
                break;
            case "10011":
                descripError = "获取交易要素失败";
                break;
            case "10012":
                descripError = "应用下载申请失败";
                break;
            case "10013":
                descripError = "应用下载失败";
                break;
            case "10014":
                descripError = "应用删除失败";
                break;
            case "10015":
                descripError = "应用数据更新失败";
                break;
            case "10016":
                descripError = "应用锁定失败";
                break;
            case "10017":
                descripError = "应用解锁失败";
                break;
            case "10018":
                descripError = "取消应用申请错误";
                break;
            case "10019":
                descripError = "获取短信验证码错误";
                break;
            case "10020":
                descripError = "圈存失败";
                break;
            case "10021":
                descripError = "获取交易记录错误";
                break;
            case "10022":
                descripError = "获取用户账户错误";
                break;
            case "10023":
                descripError = "获取用户余额错误";
                break;
            case "10024":
                descripError = "获取卡片信息错误";
                break;
            case "10025":
                descripError = "设置默认卡片错误";
                break;
            case "10026":
                descripError = "获取默认卡片错误";
                break;
            case "10027":
                descripError = "打开逻辑错误";
                break;
            case "10028":
                descripError = "发送APDU指令错误";
                break;
            case "10029":
                descripError = "关闭逻辑错误";
                break;
            case "10030":
                descripError = "执行cmd错误";
                break;
            case "10031":
                descripError = "根据spay获取卡信息错误";
                break;
            case "10032":
                descripError = "检查设备是否支持spay错误";
                break;
            default:
                break;
        }

        return descripError;
    }
}
